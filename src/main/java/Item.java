/**
 * A skill of skill.dat (GameMain.skillDefs).
 */
public class Item {
    String name;
    String description;
    // 0 self, 1 ally, 2 own side, 3 enemy, 4 column, 5 row, 6 cross, 7 all enemies, 8 ally incl. downed, 10 all
    byte targetType;
    byte icon;
    byte hitType;
    byte targetMode;
    byte effect;
    // 0 = passive
    byte usable;
    // groups of 4: slot, chance %, value, turns
    short[] buffData;
    short[] debuffData;
    // animation frame of each hit, and its % power
    byte[] hitFrames;
    /**
     * One entry per hitFrames entry.
     */
    short[] powers;
    byte animType;
    byte animation;
    short baseCost;
    byte growthType;
    byte growth;
    short costPerLevel;
    byte extra;
    // 0 physical, 1/2/3 elemental, 4 fixed damage, 5 heal by spirit, 6 item heal
    byte element;
}
