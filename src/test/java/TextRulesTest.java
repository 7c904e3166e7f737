/*
 * Checks the text helpers directly: splitting and parsing of data lines, and how colour codes and
 * wrapping turn a message into lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text rules that the data files and messages rest on. */
public class TextRulesTest {
    @Test
    public void splitCutsAtEverySeparatorTrimsCarriageReturnsAndDropsATrailingEmptyPiece() {
        // The empty piece between the two separators is kept, and only the one after the final
        // newline is dropped.
        assertArrayEquals(new String[] {"id 1", "", "name x"}, Callback.split("id 1\r\n\r\nname x\r\n", "\n"));
        assertArrayEquals(new String[] {"1", "", "3"}, Callback.split("1##3", "#"));
        // Only the first space cuts, so "0,32 64" stays whole, and its trailing carriage return is
        // trimmed.
        assertArrayEquals(new String[] {"attrib", "0,32 64"}, Callback.splitOnce("attrib 0,32 64\r", " "));
        assertTrue(Callback.parseBoolean("true\r"));
        assertEquals(-12, Callback.parseInt(" -12 "));
    }

    @Test
    public void colourCodesAreTakenOutAndColourTheCharsAfterThem() {
        char[][] line = new char[2][];
        GameCanvas.parseText("a#Bbc#Ad", line);
        assertEquals("abcd", new String(line[0]));
        // The 'a' comes before any code and gets A, 'b' and 'c' follow #B, and 'd' follows #A.
        assertEquals("ABBA", new String(line[1]));
        assertArrayEquals(new String[] {"abc", "de"}, GameCanvas.wrapText("abcde", 3));
        // Empty text still yields one empty line.
        assertArrayEquals(new String[] {""}, GameCanvas.wrapText("", 3));
    }
}
