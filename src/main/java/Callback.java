/**
 * Completion callback of the scene script (GameState implements it), with the
 * string helpers that CLDC lacks (no String.split, no Boolean.parseBoolean).
 */
public abstract class Callback {
    // true while a scene script runs
    static boolean busy;

    public abstract void onComplete(String tag);

    /**
     * Cuts text at every occurrence of sep and strips one trailing carriage return from each
     * piece. Empty pieces between adjacent separators are kept, but an empty tail is dropped
     * because the tail is added only while start < length: split("a,,b,", ",") gives {"a", "",
     * "b"}.
     */
    public static String[] split(String text, String sep) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(sep, start)) >= 0) {
            parts.addElement(trimCr(text.substring(start, end)));
            start = end + sep.length();
        }
        if (start < text.length()) {
            parts.addElement(trimCr(text.substring(start)));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits at the first sep only. Without a separator the whole CR-trimmed text comes back with
     * an empty second part, so index 1 is always present. Only the second part is CR-trimmed when
     * sep is found.
     */
    public static String[] splitOnce(String text, String sep) {
        int end = text.indexOf(sep);
        if (end < 0) {
            return new String[]{trimCr(text), ""};
        }
        return new String[]{text.substring(0, end), trimCr(text.substring(end + sep.length()))};
    }

    private static String trimCr(String s) {
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Surrounding whitespace is dropped first; non-numeric text still throws
     * NumberFormatException.
     */
    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Only the exact lowercase "true" after trimming gives true; "TRUE" or "yes" give false.
     */
    public static boolean parseBoolean(String s) {
        return "true".equals(s.trim());
    }
}
