/**
 * Static tables filled by GameMain's loaders: task texts, the frame data of
 * sprite.dat / fight.dat / effect.dat, and the fighters of fighter.dat.
 */
public class GameData {
    static String[][] taskTable;
    static String[][] task2Table;
    static String[][] task3Table;
    // sprite.dat: cells, frames, actions
    static byte[][][] spriteCells;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteBanks;
    // fight.dat
    static byte[][][] fightCells;
    static byte[][][] fightFrames;
    static byte[][][][] fightBanks;
    // effect.dat
    static byte[][][] effectCells;
    static byte[][][] effectFrames;
    static byte[][][][] effectBanks;
    // fighter.dat: heroes and enemies share one table
    static String[] fighterNames;
    static String[] fighterInfo;
    static String[] fighterTitles;
    static int[] fighterIds;
    static short[][] fighterStats;
    /**
     * An entry may be null for a fighter without a skill list, and Hero.load has to cope with
     * that.
     */
    static byte[][] fighterSkills;
    static byte[][] fighterItems;
}
