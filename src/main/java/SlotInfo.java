/**
 * Extends ItemInfo with an equip type byte, short fields for slot position, height and several
 * stat bonuses, a bonus byte, and eight slot kind constants numbered 0 through 7.
 */
public final class SlotInfo
extends ItemInfo {
    byte equipType;
    short slotX;
    short statBonus;
    short rateBonus;
    short slotHeight;
    short strengthBonus;
    short boneBonus;
    short spiritBonus;
    byte bonus;
    public static final byte slotKind0 = 0;
    public static final byte slotKind1 = 1;
    public static final byte slotKind2 = 2;
    public static final byte slotKind3 = 3;
    public static final byte slotKind4 = 4;
    public static final byte slotKind5 = 5;
    public static final byte slotKind6 = 6;
    public static final byte slotKind7 = 7;
}
