/**
 * Game event flags. Slot 2: the revive offer is available after a lost battle.
 */
public class EventFlags {
    byte[] flags = new byte[8];

    /**
     * Any nonzero value counts as set, not just 1.
     */
    public static boolean isSet(byte v) {
        return v != 0;
    }

    public byte get(int i) {
        return flags[i];
    }
}
