/*
 * Central game controller. It keeps the party, inventory, calendar, reputation and scene state in
 * static fields, and the instance built by the constructor drives the field map, the patrol
 * monsters and the frame-by-frame battle skill animations. A scene is entered in stages through
 * runStep: it clears state, loads the queued scene, places the player and starts the map,
 * returning false until its last stage reports completion. Each frame, updateGame runs the script,
 * moves patrol monsters and lets the camera follow the player, while paint queues HUD, map, NPC
 * and transition draw commands into SpritePool with depth values. Battles begin in enterBattle,
 * enterBattleGroup or enterScene, which fill enemySlots and switch screen; prepareBattle then
 * hands both teams to BattleScene, and drawBattleFrame schedules that battle's effects per
 * animation frame, while timed transitions report completion through the one-shot callback stored
 * by setFinish.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain {
    GameCanvas canvas;
    /**
     * Static so that static helpers such as setHelpFlag callers and the battle entry points can
     * reach the scene; it is created once by the constructor and reset by clearGameState.
     */
    static BattleScene battle;
    public static GameMain instance;
    /**
     * Definition tables indexed by item id, filled once by the load*Data methods from binary
     * resources. Inventory vectors hold only ids and counts and look names, stack limits and stats
     * up here, so an id outside a table's length throws when notified or stacked.
     */
    public static SlotInfo[] equipDefs;
    public static TradeInfo[] tradeDefs;
    public static PlayerInfo[] materialDefs;
    public static NpcInfo[] gongfuDefs;
    public static FabaoData[] fabaoDefs;
    static byte[] saveBuffer;
    /**
     * Inventory vectors of short[] entries. equipItems entries are eight shorts {id, equipType,
     * bonus tier, stat, rate, strength, bone, spirit} built by addEquipment; ownedItems,
     * materialItems and skillItems hold {id, count} pairs kept by addStack and removeStack;
     * skillLevels holds {id, level} pairs read by getSkillLevel.
     */
    public static Vector equipItems = new Vector();
    public static Vector ownedItems = new Vector();
    public static Vector materialItems = new Vector();
    public static Vector skillItems = new Vector();
    public static Vector skillLevels = new Vector();
    static Item[] skillDefs;
    static EffectManager effects;
    static Sprite[] npcs;
    public static MapRenderer mapRenderer;
    /**
     * Shared generator behind randomUpTo, randomBetween and the bar animation, so all random picks
     * in this class draw from one sequence.
     */
    static Random rng = new Random();
    /**
     * Index into npcs of the character the player controls; the camera, patrol monster chase,
     * pending placement, battle entry and the map-0 label in paint all read npcs[activeIndex], so
     * it must stay below npcs.length.
     */
    public static byte activeIndex;
    /**
     * Scene id that runStep loads at its scene-load stage when sceneLoadPending is set;
     * drawSlideIn also checks it to pick an alternate cover colour for scene 26.
     */
    static byte nextScene = 0;
    public static boolean battleMenuOpen = false;
    static boolean battleActive;
    static byte[] recruitList;
    public static int gold;
    public static short fame;
    /**
     * Five title counters. getTopTitleIndex reports the highest index holding a positive value,
     * and addReputation adds to that counter as well as to fame; index 0 is treated as "no title",
     * so a positive value there is never shown in the fame box.
     */
    public static byte[] titleLevels = new byte[5];
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    /**
     * Entry-id lists grown by appendByte and shrunk by removeByte; null means empty, because
     * removeByte returns null once nothing is left.
     */
    static byte[] diaryItems;
    static byte[] recordItems;
    public static final byte ANIM_6 = 6;
    public static final byte ANIM_65 = 65;
    /**
     * Active party built from teamSlots by setTeamSlot, in slot order; benchHeroes mirrors
     * reserveTeam. Many helpers index heroes directly, so it must be non-null once a game is
     * running.
     */
    public static Hero[] heroes;
    public static Hero[] benchHeroes;
    /**
     * Six role ids for the active party, -1 marking an empty slot. Role 0 starts in slot 0, and
     * setTeamSlot refuses to move role 0 out of its slot.
     */
    public static byte[] teamSlots = {0, -1, -1, -1, -1, -1};
    /**
     * Roles waiting outside the party. It is null rather than empty when no roles remain, which
     * setTeamSlot and rebuildBenchHeroes both check.
     */
    public static byte[] reserveTeam;
    /**
     * Six enemy ids for the next battle, -1 marking an empty slot. It is rebuilt by
     * buildBattleTeam or enterScene and may be overwritten per slot by pendingChanges in
     * prepareBattle.
     */
    public static byte[] enemySlots = {0, -1, -1, -1, -1, -1};
    public static byte pendingMode = 0;
    static int sceneTicks;
    static boolean loaded;
    static boolean sceneVisible = true;
    /**
     * Placement saved by setPendingPlace and copied onto the active NPC by applyPendingPlace; any
     * of the three at -1 disables placement, which is how startNewGame turns it off.
     */
    static short targetX = -1;
    static short targetY = -1;
    static short targetDir = -1;
    static boolean targetVisible;
    Vector hitMarks = new Vector();
    /**
     * When set, patrol monsters neither move nor draw.
     */
    static boolean pauseFlag;
    /**
     * Passed straight to battle.start; enterScene clears it before a scripted battle.
     */
    static boolean bakFlag;
    static byte pendingCount;
    /**
     * Direction and speed of the letterbox bars: updateLetterbox moves letterboxHeight by five
     * pixels per unit each frame and zeroes the speed once the height leaves the 0..MAX_LETTERBOX
     * range.
     */
    static int letterboxSpeed;
    int letterboxHeight;
    static final int MAX_LETTERBOX = 30;
    /**
     * Frames of full-screen flash left in paint. A positive value counts down once per paint; a
     * negative value is never decremented, so that flash lasts until the field is reset. flashMode
     * picks the colour pattern.
     */
    static int flashFrames;
    static int flashMode;
    /**
     * Calendar kept in bytes and carried over by updateCalendar: hours past 24 roll into days,
     * days past 30 into months, months past 12 into years.
     */
    public static byte calendarYear = 1;
    public static byte calendarDay = 1;
    public static byte calendarMonth = 1;
    public static byte calendarHour = 0;
    /**
     * Width of one column of the slide transitions; 240 / 15 + 1 gives 17 columns, one more than
     * the screen needs, so the right edge is covered.
     */
    static byte slideColumnWidth = 15;
    static int slideIndex;
    /**
     * Transition mode read by paint: -1 runs drawSlideOut, 1 runs drawSlideIn, 2 keeps the screen
     * covered, any other value draws nothing.
     */
    static int slideState;
    public static int scrollX;
    public static int scrollY;
    public static int zoomLevel;
    public static byte bgmIndex;
    static boolean sceneLoadPending;
    static boolean showCursor;
    /**
     * Twice the number of flashes still to show; drawHitFlash decrements it each call and draws on
     * odd values.
     */
    static byte hitFlashTicks = 0;
    static int hitFlashColor = 0;
    public static int cameraX;
    public static int cameraY;
    /**
     * While set, updateCamera stops copying the active NPC's position into cameraX and cameraY, so
     * whatever values are there stay in use.
     */
    static boolean cameraLocked = false;
    /**
     * Shake frames left: a positive value counts down, a negative one shakes until reset. fadeStep
     * is the shake amplitude in pixels.
     */
    static int cameraShakeTicks;
    static int fadeStep = 3;
    /**
     * Banner progress, advanced by two per drawMapBanner call; the banner turns itself off when it
     * reaches 80.
     */
    byte mapBannerTick;
    boolean mapBannerActive;
    /**
     * Progress counter of runStep, advanced by one per call; it stops at the final stage until
     * that stage reports completion.
     */
    int stateStep = 0;
    static byte defaultScene = 9;
    /**
     * Per-slot enemy levels passed to battle.start. buildBattleTeam writes one shared level into
     * all six entries, and pendingChanges can override single slots.
     */
    byte[] enemyLevels = new byte[6];
    public static byte rewardKind = 0;
    /**
     * Hint marker state: startHint sets the centre and restarts the count, drawHint turns it off
     * after three full pulse cycles.
     */
    static boolean hintActive = false;
    static int hintX = 0;
    static int hintY = 0;
    static int hintTicks = 0;
    /**
     * Spotlight state written by skill 29's timeline and read by drawSpotlight, which draws
     * nothing unless spotlightOn is set.
     */
    boolean spotlightOn = false;
    int spotlightOffsetX;
    int spotlightOffsetY;
    short spotlightWidth = 380;
    short hintH = 170;
    /**
     * Particle groups created by spawnParticles; each element is a short[30][7] array that
     * updateParticles advances and drops when it ages out.
     */
    Vector waves = new Vector();
    final int waveMax;
    final int waveMin;
    public static final byte OP_0 = 0;
    public static final byte OP_1 = 1;
    public static final byte OP_2 = 2;
    public static final byte OP_3 = 3;
    public static final byte OP_4 = 4;
    public static final byte OP_5 = 5;
    public static final byte OP_6 = 6;
    public static final byte OP_7 = 7;
    public static final byte OP_8 = 8;
    public static final byte OP_9 = 9;
    public static final byte OP_10 = 10;
    public static final byte OP_11 = 11;
    public static final byte OP_12 = 12;
    public static final byte OP_13 = 13;
    public static final byte OP_14 = 14;
    public static final byte OP_15 = 15;
    public static final byte OP_16 = 16;
    public static final byte OP_17 = 17;
    public static final byte OP_18 = 18;
    public static final byte OP_19 = 19;
    public static final byte OP_20 = 20;
    public static final byte OP_21 = 21;
    public static final byte OP_22 = 22;
    public static final byte OP_23 = 23;
    public static final byte OP_24 = 24;
    public static final byte OP_25 = 25;
    public static final byte OP_26 = 26;
    public static final byte OP_27 = 27;
    public static final byte OP_28 = 28;
    public static final byte OP_29 = 29;
    public static final byte OP_30 = 30;
    public static final byte OP_31 = 31;
    public static final byte OP_32 = 32;
    public static final byte OP_33 = 33;
    public static final byte OP_34 = 34;
    public static final byte OP_35 = 35;
    public static final byte OP_36 = 36;
    public static final byte OP_37 = 37;
    public static final byte OP_38 = 38;
    public static final byte OP_39 = 39;
    public static final byte OP_40 = 40;
    public static final byte OP_41 = 41;
    public static final byte OP_42 = 42;
    public static final byte OP_43 = 43;
    public static final byte OP_44 = 44;
    public static final byte OP_45 = 45;
    public static final byte OP_46 = 46;
    public static final byte OP_47 = 47;
    public static final byte OP_48 = 48;
    public static final byte OP_49 = 49;
    /**
     * Battle timeline shared by drawBattleFrame and its frame-gated helpers. animFrame counts
     * calls, and animLength is rewritten every frame by the active skill's case; when animFrame
     * reaches it the turn ends.
     */
    int animLength;
    int animFrame;
    short spareX;
    short spareY;
    int spareW;
    /**
     * Position in battle.hitTargets used by the multi-hit skills 10, 23 and 32; it advances per
     * hit and returns to zero when the timeline ends.
     */
    int hitIndex;
    boolean spareFlag;
    /**
     * Effect type and side for the hits of skill 32. The type alternates in pairs between 1 and 2,
     * and the side flips every hit.
     */
    byte hitEffectType;
    int hitEffectSide;
    /**
     * Independent timeline for drawBattleEffect, so an attack effect can run alongside a skill
     * timeline without sharing animFrame.
     */
    int effectFrame;
    int effectLen;
    public static final byte TAG_0 = 0;
    public static final byte TAG_1 = 1;
    public static final byte TAG_2 = 2;
    public static final byte TAG_3 = 3;
    /**
     * Queued enemy overrides for the next battle, each a byte[4] {enemyId, minLevel, maxLevel,
     * slot} with slot stored as 6..11. prepareBattle applies and then clears them.
     */
    private static Vector pendingChanges = new Vector();
    /**
     * One row per patrol monster: {x, y, direction, state, step counter, animation frame, chase
     * divisor, battle kind}. It is rebuilt by loadPatrolMonsters and left null when the map has no
     * data.
     */
    short[][] patrolMonsters;
    public static final int GRID_COLS = 12;
    public static final int GRID_ROWS = 31;
    public static final int MAX_SLOTS = 4;
    public static final byte MAX_TEXT = 10;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte STEP_0 = 0;
    public static final byte STEP_1 = 1;
    public static final byte STEP_2 = 2;
    public static final byte STEP_3 = 3;
    public static final byte STEP_4 = 4;
    public static final byte DIR_0 = 0;
    public static final byte DIR_1 = 1;
    public static final byte DIR_2 = 2;
    public static final byte DIR_3 = 3;
    /**
     * Star field for skill 29: a 6x6 grid, so the constructor sizes the position, speed and kind
     * arrays to 36 entries.
     */
    int starRows;
    int starColumns;
    int starCount;
    short[][] starPositions;
    short[] starSpeeds;
    short[] starKinds;
    /**
     * Moon overlay state: startMoon resets it, and drawMoon advances moonFrame once per call and
     * stops drawing after 42 frames.
     */
    int moonX;
    int moonY;
    int moonFrame;
    boolean moonActive;
    int moonRingGrowth;
    /**
     * Falling-bar overlay: pieceYs holds one y per image-wide column, pieceTick counts frames up
     * to the end of the effect.
     */
    static boolean pieceActive;
    static int pieceTick;
    int[] pieceYs;
    /**
     * Title banner state. titleFrame runs from 0 to 42, and titleIndex selects the line in
     * titleLines; it starts equal to titleStep, which is 0 when the class initialises.
     */
    static int titleFrame;
    static boolean titleActive;
    static int titleStep;
    int titleColor;
    int titleShadowColor;
    int titleOuterShadowColor;
    int titleX;
    int titleY;
    static int titleIndex = titleStep;
    String[] titleLines;
    /**
     * One-shot completion callback and its argument, invoked and cleared by runFinish when a
     * transition ends.
     */
    static Callback finishCallback;
    static String finishArg;

    /**
     * Sets the fixed wave bounds, sizes the star arrays to starRows * starColumns (36), and sets
     * the title animation start values that resetTitle restores. It then publishes this object as
     * instance and builds the map renderer for a 240x320 view, the battle scene and the effect
     * manager, each given this object.
     */
    public GameMain() {
        waveMax = 30;
        waveMin = 25;
        hitEffectType = 1;
        hitEffectSide = 0;
        effectFrame = 0;
        effectLen = 0;
        starRows = 6;
        starColumns = 6;
        starCount = starRows * starColumns;
        starPositions = new short[starCount][2];
        starSpeeds = new short[starCount];
        starKinds = new short[starCount];
        titleColor = 14586888;
        titleShadowColor = 14586888;
        titleOuterShadowColor = 14586888;
        titleX = -40;
        titleY = 17;
        // Six banner lines; drawTitle shows titleLines[titleIndex], so startTitle must be given a
        // value from 0 to 5.
        titleLines = new String[] { "\u6a2a\u626b\u5929\u4e0b\uff0c\u964d\u9f99\u4f0f\u864e",
                "\u516b\u8352\u516d\u5408\uff0c\u60df\u6211\u72ec\u5c0a",
                "\u4e00\u5251\u897f\u6765  \u5929\u5916\u98de\u4ed9",
                "\u4e5d\u5251\u5f52\u4e00\uff0c\u7834\u788e\u865a\u7a7a",
                "\u4f8b\u4e0d\u865a\u53d1\uff0c\u5f71\u5c04\u4e5d\u5929",
                "\u767e\u82b1\u7f2d\u4e71\uff0c\u6ee1\u5929\u82b1\u96e8" };
        instance = this;
        canvas = GameCanvas.game;
        mapRenderer = new MapRenderer(this, 240, 320);
        battle = new BattleScene(this);
        effects = new EffectManager(this);
    }

    /**
     * Clears all five title counters, so getTopTitleIndex returns 0 and the fame box falls back to
     * showing fame.
     */
    public static void resetTitleLevels() {
        for (int i = 0; i < titleLevels.length; i++) {
            titleLevels[i] = 0;
        }
    }

    /**
     * Scans upward, so the last positive index wins; for example levels {0, 3, 0, 1, 0} give 3. It
     * returns 0 both when nothing is positive and when only index 0 is, and callers treat 0 as "no
     * title".
     */
    public static int getTopTitleIndex() {
        int top = 0;
        for (int i = 0; i < titleLevels.length; i++) {
            if (titleLevels[i] > 0) {
                top = i;
            }
        }
        return top;
    }

    /**
     * Exchanges the role in team slot 'slot' with reserveTeam[reserveIndex]; an index at or past
     * the end of reserveTeam means "move the member out and leave the slot empty". It then
     * rebuilds heroes and benchHeroes from the combined list of existing Hero objects, so a hero's
     * level and state survive the move. Example: teamSlots {0, 3, -1, ...} and reserve {5}; slot 1
     * with index 0 gives team {0, 5, ...} and reserve {3}; then slot 2 with index 0 moves 3 in and
     * empties the reserve to null.
     */
    public void setTeamSlot(byte slot, byte reserveIndex) {
        // Role 0 may not leave the party; the message is queued and nothing changes.
        if (teamSlots[slot] == 0) {
            GameCanvas.queueText("\u4e3b\u89d2\u4e0d\u80fd\u8fdb\u5165\u9a6c\u8f66");
            return;
        }
        // Collects every existing Hero from party and bench before either array is replaced, so
        // the rebuild below can reuse the same objects found by role.
        Hero[] all = new Hero[(heroes != null ? heroes.length : 0) + (benchHeroes != null ? benchHeroes.length : 0)];
        int allCount = 0;
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            all[allCount] = heroes[i];
            allCount++;
        }
        for (int i = 0; benchHeroes != null && i < benchHeroes.length; i++) {
            all[allCount] = benchHeroes[i];
            allCount++;
        }
        byte oldRole = teamSlots[slot];
        // Only heroes currently in the party are checked; a temporary member cannot be sent to the
        // reserve, and the swap is refused before any state is touched.
        int heroIndex = findHeroIndex(oldRole);
        if (heroIndex >= 0 && heroes[heroIndex].temporary) {
            GameCanvas.queueText("\u4e34\u65f6\u52a0\u5165\u7684\u89d2\u8272\u4e0d\u80fd\u653e\u5165\u9a6c\u8f66\u4e2d");
            return;
        }
        // Fills the team slot first: the chosen reserve role, or -1 when reserveIndex is past the
        // end or there is no reserve.
        if (reserveTeam != null) {
            if (reserveIndex < reserveTeam.length) {
                teamSlots[slot] = reserveTeam[reserveIndex];
            } else {
                teamSlots[slot] = -1;
            }
        } else {
            teamSlots[slot] = -1;
        }
        // Then updates the reserve to match. A real outgoing role takes the vacated reserve
        // position; an empty slot (-1) instead removes the role that just joined the team; an
        // out-of-range index with a real role appends it.
        if (reserveTeam != null) {
            if (reserveIndex < reserveTeam.length) {
                if (oldRole != -1) {
                    reserveTeam[reserveIndex] = oldRole;
                } else {
                    // reserveTeam[reserveIndex] still holds the role just copied into the team.
                    // removeByte removes every copy of it and returns null when that was the last
                    // entry.
                    reserveTeam = removeByte(reserveTeam, reserveTeam[reserveIndex]);
                }
            } else if (oldRole != -1) {
                reserveTeam = appendByte(reserveTeam, oldRole);
            }
        } else if (oldRole != -1) {
            reserveTeam = new byte[] { oldRole };
        }
        // Sized by the filled team slots and filled in slot order. A role with no Hero object in
        // the combined list is skipped, leaving a null entry at the end, which findHeroByRole and
        // findHeroIndex tolerate.
        heroes = new Hero[countSetEntries(teamSlots)];
        int heroCount = 0;
        for (int i = 0; i < teamSlots.length; i++) {
            int found = findHeroSlot(teamSlots[i], all);
            if (found >= 0) {
                heroes[heroCount] = all[found];
                // Stats are recalculated for each party member after the move.
                heroes[heroCount].recalcStats();
                heroCount++;
            }
        }
        if (reserveTeam != null) {
            // rebuildBenchHeroes allocates a bench of reserveTeam's length filled with freshly
            // loaded heroes; the loop below then replaces them, in order, with the existing
            // objects found by role, so only roles without an existing object keep a fresh one.
            rebuildBenchHeroes();
            int benchCount = 0;
            for (int i = 0; i < reserveTeam.length; i++) {
                int found = findHeroSlot(reserveTeam[i], all);
                if (found >= 0) {
                    benchHeroes[benchCount] = all[found];
                    benchCount++;
                }
            }
        } else {
            // An emptied reserve leaves no bench.
            benchHeroes = null;
        }
    }

    /**
     * Returns a new array one longer, with value last; a null pool yields a one-element array. The
     * input array is not modified.
     */
    public byte[] appendTeamByte(byte value, byte[] pool) {
        if (pool == null) {
            return new byte[] { value };
        }
        byte[] dst = new byte[pool.length + 1];
        for (int i = 0; i < pool.length; i++) {
            dst[i] = pool[i];
        }
        dst[pool.length] = value;
        return dst;
    }

    /**
     * Counts filled slots whose hero is not temporary. It looks each role up in heroes, so every
     * non-empty role must be present there; a missing role gives index -1 and the array access
     * throws.
     */
    public static byte countTeamMembers(byte[] pool) {
        byte count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != -1 && !heroes[findHeroIndex(pool[i])].temporary) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts entries other than -1; for example {0, 4, -1, 2, -1, -1} gives 3. The result fits in
     * a byte because the arrays are short.
     */
    public static byte countSetEntries(byte[] pool) {
        byte count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first party member with the role, skipping null entries, or null when the role
     * is not in the party.
     */
    public static Hero findHeroByRole(byte role) {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null && heroes[i].heroId == role) {
                return heroes[i];
            }
        }
        return null;
    }

    /**
     * If dst holds a role the two slots swap; otherwise the role moves to dst and src becomes -1.
     * Example: {0, 3, -1} with src 1 and dst 2 gives {0, -1, 3}. No role-0 or range checks are
     * made here.
     */
    public void swapTeamSlots(byte src, byte dst) {
        if (teamSlots[dst] != -1) {
            byte saved = teamSlots[dst];
            teamSlots[dst] = teamSlots[src];
            teamSlots[src] = saved;
        } else {
            teamSlots[dst] = teamSlots[src];
            teamSlots[src] = -1;
        }
    }

    /**
     * Each line of /task.txt becomes one row split on spaces; findTaskIndex matches keys against
     * the first column. The two-column rows allocated here are replaced by the split results, so
     * row width follows the text.
     */
    public static void loadTaskText() {
        String[] lines = Callback.split(GameState.readText("/task.txt"), "\n");
        int length = lines.length;
        GameData.taskTable = new String[length][2];
        for (int i = 0; i < length; i++) {
            GameData.taskTable[i] = Callback.split(lines[i], " ");
        }
    }

    /**
     * Same line-and-space format for /task2.txt and /task3.txt, into two separate tables.
     */
    public static void loadTaskData() {
        String[] lines = Callback.split(GameState.readText("/task2.txt"), "\n");
        int length = lines.length;
        GameData.task2Table = new String[length][2];
        for (int i = 0; i < length; i++) {
            GameData.task2Table[i] = Callback.split(lines[i], " ");
        }
        String[] lines3 = Callback.split(GameState.readText("/task3.txt"), "\n");
        int length3 = lines3.length;
        GameData.task3Table = new String[length3][2];
        for (int i = 0; i < length3; i++) {
            GameData.task3Table[i] = Callback.split(lines3[i], " ");
        }
    }

    /**
     * Linear search on column 0 of the task table; -1 when no row matches.
     */
    public static int findTaskIndex(String key) {
        for (int i = 0; i < GameData.taskTable.length; i++) {
            if (key.equals(GameData.taskTable[i][0])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the id to the diary or record list; duplicates are kept, -1 is ignored, and only
     * diary additions queue a notice.
     */
    public static void addRecordEntry(int entry, boolean asDiary) {
        if (entry != -1) {
            if (asDiary) {
                diaryItems = appendByte(diaryItems, (byte) entry);
                GameCanvas.queueText("\u65e5\u8bb0\u66f4\u65b0\u4e86");
            } else {
                recordItems = appendByte(recordItems, (byte) entry);
            }
        }
    }

    /**
     * Removes every copy of the id; the list becomes null once emptied.
     */
    public static void removeRecordEntry(int entry, boolean asDiary) {
        if (asDiary) {
            diaryItems = removeByte(diaryItems, (byte) entry);
        } else {
            recordItems = removeByte(recordItems, (byte) entry);
        }
    }

    /**
     * Switches to screen 14 and marks the menu open; runStep's reset stage clears the flag again.
     */
    public static void openBattleMenu() {
        GameCanvas.setScreen((byte) 14);
        battleMenuOpen = true;
    }

    /**
     * The parameter is ignored; this only asks the active NPC to stop.
     */
    public void onNpcTurn(int param) {
        npcs[activeIndex].requestStop();
    }

    public void onNpcKey(int key) {
        npcs[activeIndex].onKey(key);
    }

    /**
     * Returns the index of another visible, non-passable NPC standing on the grid cell, or -1. The
     * search runs only with more than one NPC and while GameState.inControl is set; otherwise
     * nothing blocks.
     */
    public int findNpcAt(int gx, int gy) {
        if (npcs.length > 1 && GameState.inControl) {
            for (int i = 0; i < npcs.length; i++) {
                if (i != activeIndex && npcs[i].visible && !npcs[i].isPass && gx == npcs[i].gridX
                        && gy == npcs[i].gridY) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Applies the position saved by setPendingPlace to the controlled NPC. All four direction
     * fields get the same value so movement and animation agree, and resetGridPos runs after the
     * pixel position is set so the grid cell follows it. The saved values are not cleared here.
     */
    public void applyPendingPlace() {
        if (targetX != -1 && targetY != -1 && targetDir != -1) {
            npcs[activeIndex].posX = targetX;
            npcs[activeIndex].posY = targetY;
            npcs[activeIndex].nextAnimDir = targetDir;
            npcs[activeIndex].animDir = targetDir;
            npcs[activeIndex].facing = targetDir;
            npcs[activeIndex].dirIndex = targetDir;
            npcs[activeIndex].visible = targetVisible;
            npcs[activeIndex].resetGridPos();
        }
    }

    /**
     * Stores a placement for applyPendingPlace; prepareBattle uses it to remember where the player
     * stood before a battle.
     */
    public static void setPendingPlace(int x, int y, int dir, boolean visible) {
        targetX = (short) x;
        targetY = (short) y;
        targetDir = (short) dir;
        targetVisible = visible;
    }

    /**
     * The list is copied into a fresh array; an empty list leaves npcs null and logs the failure,
     * so callers that index npcs need a successful load first.
     */
    public static void setNpcList(Vector list) {
        npcs = null;
        if (list.size() == 0) {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new Sprite[list.size()];
        list.copyInto(npcs);
    }

    /**
     * Ticks each NPC in array order; safe to call before any NPC list is loaded.
     */
    public void tickNpcs() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].tick();
            }
        }
    }

    /**
     * The Graphics argument is not passed on; each NPC's draw queues its own output.
     */
    public void drawNpcs(Graphics g) {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].draw();
            }
        }
    }

    /**
     * Each mark is {x, y, age}; drawHitMarks ages and removes it.
     */
    public void addHitMark(short x, short y) {
        hitMarks.addElement(new short[] { x, y, 0 });
    }

    /**
     * Draws a growing ellipse burst for the first 12 frames of a mark's life and removes it after
     * 20. The size row is age / 2, so each of the six sizes shows for two frames; age 5 uses row
     * 2, an offset of (-34, 2) and a 71x300 ellipse. Depth y + 200 sorts marks by their y
     * position.
     */
    public void drawHitMarks() {
        if (hitMarks.size() <= 0) {
            return;
        }
        int[][] offsets = { { -15, 2 }, { -22, 2 }, { -34, 2 }, { -53, 2 }, { -7, -56 }, { -2, -112 } };
        int[][] sizes = { { 33, 18 }, { 47, 135 }, { 71, 300 }, { 104, 380 }, { 26, 210 }, { 5, 70 } };
        for (int i = 0; i < hitMarks.size(); i++) {
            short[] mark = (short[]) hitMarks.elementAt(i);
            short x = mark[0];
            short y = mark[1];
            if (mark[2] < 12) {
                SpritePool.addShapeFlagged((byte) 2, offsets[mark[2] % 12 / 2][0] + x, offsets[mark[2] % 12 / 2][1] + y,
                        sizes[mark[2] % 12 / 2][0], sizes[mark[2] % 12 / 2][1], 0, 360, true, 36, 13303808, y + 200);
            }
            // Removing shifts later marks down, so i is stepped back to avoid skipping the next
            // one.
            if (++mark[2] >= 20) {
                hitMarks.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Field encounter: enemies are drawn from the current map's enemy list for this kind. The
     * controlled NPC is stopped, escape is enabled, defeat is not allowed, and no encounter id or
     * boss flag is set before switching to the battle screen and its music.
     */
    public void enterBattle(int kind) {
        buildBattleTeam(kind, false);
        npcs[activeIndex].setAction(Sprite.ACTION_STAND);
        BattleScene.canEscape = true;
        BattleScene.defeatAllowed = false;
        BattleScene.encounterId = -1;
        BattleScene.bossFlag = false;
        GameCanvas.setScreen((byte) 20);
        HudPanel.playTrack(HudPanel.battleTrack, -1);
    }

    /**
     * Same setup as enterBattle, but enemies are picked from the full id range 0..47 instead of
     * the map's list.
     */
    public void enterBattleGroup(int kind) {
        buildBattleTeam(kind, true);
        npcs[activeIndex].setAction(Sprite.ACTION_STAND);
        BattleScene.canEscape = true;
        BattleScene.defeatAllowed = false;
        BattleScene.encounterId = -1;
        BattleScene.bossFlag = false;
        GameCanvas.setScreen((byte) 20);
        HudPanel.playTrack(HudPanel.battleTrack, -1);
    }

    /**
     * Rebuilds enemySlots and enemyLevels for a battle. It picks between one and six enemies
     * depending on party size; each pick stores {enemy id, map list index}, and the index decides
     * which side of the formation it fills.
     */
    void buildBattleTeam(int kind, boolean random) {
        enemySlots = null;
        enemySlots = new byte[6];
        for (int i = 0; i < 6; i++) {
            enemySlots[i] = -1;
        }
        int enemyCount = randomEnemyCount();
        byte[][] picked = new byte[enemyCount][2];
        // In random mode every pick keeps index 0, so all of them fill from the front slots.
        if (random) {
            for (int i = 0; i < picked.length; i++) {
                byte enemyId = (byte) randomUpTo(47);
                picked[i][0] = enemyId;
                picked[i][1] = 0;
            }
        } else {
            // Kind 1 chooses from the map's first two enemy entries, kind 2 from entries 2 and 3.
            // Any other kind leaves the picked rows at zero, meaning enemy id 0 at index 0.
            switch (kind) {
                case 1:
                    for (int i = 0; i < picked.length; i++) {
                        byte index = (byte) randomUpTo(1);
                        picked[i][0] = mapRenderer.enemyIds[index];
                        picked[i][1] = index;
                    }
                    break;
                case 2:
                    for (int i = 0; i < picked.length; i++) {
                        byte index = (byte) randomBetween(2, 3);
                        picked[i][0] = mapRenderer.enemyIds[index];
                        picked[i][1] = index;
                    }
                    break;
                default:
                    break;
            }
        }
        // Map battles take the party average adjusted by -2 for kind 1 or +5 otherwise, raise it
        // to the map minimum, and cap it at the map maximum (at least 1). Example: average 10,
        // kind 1, map range 5..20 gives max(5, 8) = 8, then min(20, 8) = 8.
        short avgLevel = averageLevel();
        int level;
        if (!random) {
            int maxLevel = mapRenderer.enemyLevelMax;
            int lowLimit = Math.max(mapRenderer.enemyLevelMin, avgLevel + (kind == 1 ? -2 : 5));
            level = Math.min(Math.max(1, maxLevel), lowLimit);
        } else {
            // Random battles scale only with kind: average 10 with kind 1 gives 15. No map bounds
            // apply.
            level = avgLevel + kind * 5;
        }
        for (int i = 0; i < enemyLevels.length; i++) {
            enemyLevels[i] = (byte) level;
        }
        // A single enemy always takes slot 1.
        switch (enemyCount) {
            case 1:
                enemySlots[1] = picked[0][0];
                break;
            default:
                // even picks fill from the front, odd picks from slot 3 onwards
                for (int i = 0; i < picked.length; i++) {
                    if (picked[i][1] % 2 == 0) {
                        for (int j = 0; j < 6; j++) {
                            if (enemySlots[j] == -1) {
                                enemySlots[j] = picked[i][0];
                                break;
                            }
                        }
                    } else {
                        // j % 6 visits slots 3, 4, 5, 0, 1, 2; at most six picks share six slots,
                        // so each pick finds a free one.
                        for (int j = 3; j < 9; j++) {
                            int slot = j % 6;
                            if (enemySlots[slot] == -1) {
                                enemySlots[slot] = picked[i][0];
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    void skipBattleBuild(int kind, boolean random) {
        if (random) {
            for (int i = 0; i < enemySlots.length; i++) {
                if (enemySlots[i] <= 0) {}
            }
        }
    }

    /**
     * Party size m gives a count from max(m - 2, 1) to min(m + 1, 6), inclusive: one member gives
     * 1..2, four give 2..5, six give 4..6.
     */
    int randomEnemyCount() {
        byte members = countSetEntries(teamSlots);
        int max = Math.min(members + 1, 6);
        return randomBetween(Math.max(members - 2, 1), max);
    }

    /**
     * Moves the cinematic bars and queues them each frame. Once the height passes either bound it
     * is clamped to 0 or 30, the speed stops and the stored finish callback runs. A height that
     * lands exactly on a bound fires nothing until the next step overshoots it.
     */
    public void updateLetterbox() {
        letterboxHeight += letterboxSpeed * 5;
        if (letterboxHeight < 0) {
            letterboxHeight = 0;
            letterboxSpeed = 0;
            runFinish();
        } else if (letterboxHeight > 30) {
            letterboxHeight = 30;
            letterboxSpeed = 0;
            runFinish();
        }
        // Anchor values 20 and 36 equal Graphics TOP|LEFT and BOTTOM|LEFT, so the upper bar hangs
        // from the view's top edge and the lower one rises from the bottom edge.
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, letterboxHeight, true, 20, 0, 4999);
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY + 320, 240, letterboxHeight, true, 36, 0,
                4999);
    }

    /**
     * Queues one frame of the field screen. A pending flash can replace the whole frame; otherwise
     * it queues the hint, hit flash, fame box, calendar, labels, map, NPCs, patrol monsters, map
     * banner, title banner, letterbox and any slide transition. Layering comes from the depth
     * values passed, not from call order.
     */
    public void paint(Graphics g) {
        // While a flash runs, modes 0 and 1 alternate colours on tickCount parity, and any other
        // mode fills with colour 0. The frame is replaced entirely and the method returns.
        if (flashFrames != 0) {
            if (flashFrames > 0) {
                flashFrames--;
            }
            int color = 0;
            switch (flashMode) {
                case 0:
                    color = GameMIDlet.tickCount % 2 == 0 ? 0 : 16777215;
                    break;
                case 1:
                    color = GameMIDlet.tickCount % 2 == 0 ? -1 : 16711680;
                    break;
                default:
                    break;
            }
            // Mode 1 yields -1 on even ticks, which lets the normal frame draw through, so that
            // flash blinks over the scene.
            if (color != -1) {
                SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, color,
                        5000);
                return;
            }
        }
        drawHint();
        drawHitFlash();
        drawFameBox(MapRenderer.viewX, MapRenderer.viewY, 5000);
        drawCalendar(MapRenderer.viewX, MapRenderer.viewY, 5000);
        SpritePool.addText((byte) 4, "\u83dc\u5355", MapRenderer.viewX, MapRenderer.viewY + 320, 36, 16777215,
                5000);
        // The second label is shown only on map 0 while the controlled character is NPC index 1.
        if (mapRenderer.mapId == 0 && activeIndex == 1) {
            SpritePool.addText((byte) 4, "\u9a6c\u8f66", MapRenderer.viewX + 240 - 40, MapRenderer.viewY + 320, 36,
                    16777215, 5000);
        }
        mapRenderer.paint(g);
        drawNpcs(g);
        drawPatrolMonsters();
        drawMapBannerIfActive(g, MapRenderer.viewX, MapRenderer.viewY);
        drawTitle(MapRenderer.viewX, MapRenderer.viewY + 80, 2000);
        if (showCursor) {
            GameCanvas.refreshScreen();
        }
        updateLetterbox();
        // A hidden scene is covered by a full-screen fill at the same top depth as the
        // transitions.
        if (!sceneVisible) {
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, 0, 5000);
        }
        // Slide-out fills columns in, slide-in clears them, and state 2 keeps the screen covered
        // once a slide-out has finished.
        switch (slideState) {
            case -1:
                drawSlideOut(5000);
                break;
            case 1:
                drawSlideIn(5000);
                break;
            case 2:
                SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, 0, 5000);
                break;
            default:
                break;
        }
    }

    /**
     * Shows fame, or the top title's own counter when a title above index 0 is positive. A
     * negative value gets a separate minus glyph and a different digit image, and the digits
     * always show the absolute value.
     */
    public void drawFameBox(int x, int y, int depth) {
        SpritePool.addImageRegion(281, x, y + 5, 24, 0, 52, 16, 20, (byte) 0, depth);
        SpritePool.addImageRegion(418, x + 5, y + 2, 0, 0, 25, 13, 20, (byte) 0, depth);
        int top = getTopTitleIndex();
        short value = top == 0 ? fame : titleLevels[top];
        if (value < 0) {
            SpritePool.addImageRegion(7, x + 31, y + 2 + 7 + 3 - 6, 8, 0, 8, 7, 20, (byte) 0, depth);
        }
        SpritePool.drawNumberSpaced(Math.abs(value), value < 0 ? 22 : 23, 0, x + 40, y + 2 + 7 + 3 + 1, 8, 7, 0, 3, depth);
    }

    /**
     * Changes fame silently; unlike addReputation it neither queues a notice nor updates the top
     * title counter.
     */
    public static void addFame(int amount) {
        fame += amount;
    }

    /**
     * Back to year 1, month 1, day 1, hour 0.
     */
    public static void resetCalendar() {
        calendarYear = 1;
        calendarMonth = 1;
        calendarDay = 1;
        calendarHour = 0;
    }

    /**
     * Queues the calendar panel in the top-right corner: month and day on one row with a separator
     * glyph between them, and the year below.
     */
    public void drawCalendar(int x, int y, int depth) {
        SpritePool.addImageRegion(281, x + 240 - 52, y + 5, 24, 0, 52, 16, 20, (byte) 1, depth);
        SpritePool.drawNumberSpaced(calendarMonth, 297, 0, x + 240 - 32 - 4, y + 10, 8, 7, 0, 1, depth);
        SpritePool.addImageRegion(296, x + 240 - 24, y + 10, 85, 0, 7, 9, 36, (byte) 0, depth);
        SpritePool.drawNumberSpaced(calendarDay, 297, 0, x + 240 - 16, y + 10, 8, 7, 0, 3, depth);
        SpritePool.drawNumberSpaced(calendarYear, 297, 0, x + 240 - 13 - 14, y + 10 + 7 + 3, 8, 7, 0, 3, depth);
        SpritePool.addImageRegion(418, x + 240 - 13, y + 10, 25, 0, 13, 13, 20, (byte) 0, depth);
    }

    /**
     * Applies at most one carry per unit per call, and the hour only carries once it passes 24.
     * Example: hour 23 plus the 4 added by prepareBattle gives 27, which becomes hour 3 and the
     * next day. Larger jumps are absorbed over several frames because updateCamera calls this
     * every frame.
     */
    public void updateCalendar() {
        if (calendarHour > 24) {
            calendarHour -= 24;
            calendarDay++;
        }
        if (calendarDay > 30) {
            calendarDay -= 30;
            calendarMonth++;
        }
        if (calendarMonth > 12) {
            calendarMonth -= 12;
            calendarYear++;
        }
    }

    /**
     * Clears 17 columns from left to right in a wave. Column i starts shrinking once slideIndex
     * reaches i, moving right 3 pixels and narrowing from 12 pixels by 3 per frame. Example at
     * slideIndex 2: column 0 is 6 wide at x + 6, column 1 is 9 wide, column 2 is 12 wide, and
     * columns 3 and up are still full.
     */
    static void drawSlideIn(int depth) {
        byte columns = (byte) (240 / slideColumnWidth + 1);
        int step = 3;
        int color = nextScene == 26 ? 16777215 : 0;
        // Runs through slideIndex 22 (17 columns plus 15 / 3 frames for the last one to vanish);
        // the next call ends the transition and fires the finish callback.
        if (slideIndex <= columns + slideColumnWidth / step) {
            for (int i = 0; i < columns; i++) {
                if (slideIndex >= i) {
                    SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX + step * (slideIndex - i) + i * slideColumnWidth,
                            MapRenderer.viewY, Math.max(0, 12 - (slideIndex - i) * step), 320, true, 20, color, depth);
                } else {
                    SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX + i * slideColumnWidth, MapRenderer.viewY,
                            slideColumnWidth, 320, true, 20, color, depth);
                }
            }
            slideIndex++;
            return;
        }
        slideState = 0;
        runFinish();
    }

    /**
     * Fills 17 columns left to right, each growing 3 pixels per frame, clamped between 0 and the
     * column width. Example at slideIndex 10: column 5 is full at 15 pixels, column 7 is 9 and
     * column 9 is 3. After 22 it switches to state 2, which paint keeps covered, and fires the
     * finish callback.
     */
    static void drawSlideOut(int depth) {
        byte columns = (byte) (240 / slideColumnWidth + 1);
        int step = 3;
        for (int i = 0; i < columns; i++) {
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX + i * slideColumnWidth, MapRenderer.viewY,
                    Math.max(0, Math.min(slideColumnWidth, (slideIndex - i) * step)), 320, true, 20, 0, depth);
        }
        if (++slideIndex > columns + slideColumnWidth / step) {
            slideState = 2;
            runFinish();
        }
    }

    /**
     * Returns the count of the last entry with this id in the list, or 0 when none matches; only
     * the list is searched.
     */
    public static int getItemCount(Vector list, ItemInfo[] defs, int id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            short[] entry = (short[]) list.elementAt(i);
            if (entry[0] == id) {
                return entry[1];
            }
        }
        return 0;
    }

    /**
     * Learns the skill only when the hero does not already have it.
     */
    public static void learnSkillIfMissing(Hero hero, int skillId) {
        if (canLearnSkill(hero, skillId)) {
            learnSkill(hero, (byte) skillId);
        }
    }

    /**
     * Appends a row {skill id, level 0, -1, 0} to the hero's learned skills and queues a notice
     * with the skill's name. The array is copied rather than grown, and the new row's last byte is
     * zero by default.
     */
    public static void learnSkill(Hero hero, byte skillId) {
        if (hero.learnedSkills == null) {
            hero.learnedSkills = new byte[][] { { skillId, 0, -1, 0 } };
            GameCanvas.queueText("\u83b7\u5f97\u6280\u80fd:" + skillDefs[skillId].name);
        } else {
            byte[][] dst = new byte[hero.learnedSkills.length + 1][4];
            System.arraycopy(hero.learnedSkills, 0, dst, 0, hero.learnedSkills.length);
            dst[hero.learnedSkills.length][0] = skillId;
            dst[hero.learnedSkills.length][1] = 0;
            dst[hero.learnedSkills.length][2] = -1;
            GameCanvas.queueText("\u83b7\u5f97\u6280\u80fd:" + skillDefs[skillId].name);
            hero.learnedSkills = dst;
        }
    }

    /**
     * A hero with no learned skills can learn anything; otherwise any row already holding the id
     * blocks it.
     */
    public static boolean canLearnSkill(Hero hero, int skillId) {
        if (hero.learnedSkills == null) {
            return true;
        }
        for (int i = 0; i < hero.learnedSkills.length; i++) {
            if (hero.learnedSkills[i][0] == skillId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds or removes gold and queues a notice showing the absolute amount, with a different
     * prefix for losses. There is no lower bound, so gold can go negative.
     */
    public static void addGold(int amount) {
        gold += amount;
        GameCanvas.queueText((amount >= 0 ? "\u5f97\u5230" : "#B\u5931\u53bb#A") + "\u91d1\u94b1" + Math.abs(amount)
                + "\u4e24");
    }

    /**
     * Changes fame and, when a title above index 0 is active, that title's counter by the same
     * amount. The top title is chosen before the change, and a notice is queued.
     */
    public static void addReputation(int amount) {
        int top = getTopTitleIndex();
        fame += amount;
        if (top > 0) {
            titleLevels[top] += amount;
        }
        GameCanvas.queueText((amount >= 0 ? "\u5f97\u5230" : "#B\u5931\u53bb#A") + "\u58f0\u671b" + Math.abs(amount));
    }

    /**
     * Only adds to the day; rollover into months happens in the next updateCalendar calls.
     * Example: day 28 plus 5 gives 33, which then becomes day 3 of the next month.
     */
    public static void addDays(int delta) {
        calendarDay += delta;
    }

    /**
     * Queues a scene change: screen 14 is shown, runStep's scene-load stage loads nextScene, and
     * Callback.busy is cleared so script waiting ends.
     */
    public static void requestScene(int scene) {
        GameCanvas.setScreen((byte) 14);
        sceneLoadPending = true;
        nextScene = (byte) scene;
        Callback.busy = false;
    }

    /**
     * Counts down hitFlashTicks and fills the screen on odd remaining values only, giving one
     * flash every other frame at depth 9000.
     */
    public void drawHitFlash() {
        if (hitFlashTicks != 0) {
            hitFlashTicks--;
            if (hitFlashTicks % 2 != 0) {
                SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, MapRenderer.screenWidth,
                        MapRenderer.screenHeight, true, 20, hitFlashColor, 9000);
            }
        }
    }

    /**
     * Doubles the duration so drawHitFlash shows it that many times. Example: duration 3 gives 6
     * ticks, and the flash shows at remaining counts 5, 3 and 1. The byte cast limits useful
     * durations to 63.
     */
    static void startHitFlash(int duration, int color) {
        hitFlashTicks = (byte) (duration * 2);
        hitFlashColor = color;
    }

    /**
     * The script runs only when GameCanvas.pending is zero. Patrol monsters move before the camera
     * update, which itself ticks the NPCs first, so the camera follows the position after this
     * frame's move.
     */
    public void updateGame() {
        if (GameCanvas.pending == 0) {
            GameState.runScript();
        }
        updatePatrolMonsters();
        updateCamera();
    }

    /**
     * Ticks NPCs, follows the controlled NPC offset by half a tile unless the camera is locked,
     * scrolls the map, then applies shake and calendar carry-over. The order keeps the shake
     * applied after the scroll has set the view.
     */
    public void updateCamera() {
        tickNpcs();
        if (!cameraLocked) {
            cameraX = npcs[activeIndex].posX + MapRenderer.tileWidth / 2;
            cameraY = npcs[activeIndex].posY - MapRenderer.tileWidth / 2;
        }
        mapRenderer.scrollTo(cameraX, cameraY);
        updateCameraShake();
        updateCalendar();
    }

    /**
     * Fills the message screen fields, switches to screen 11, then sets the cancel flag, so the
     * flag is in place by the time the screen handles input.
     */
    static void showMessageBox(String title, String[] lines, boolean cancelable) {
        GameCanvas.messageTitle = title;
        GameCanvas.labels = lines;
        GameCanvas.messageCursor = 0;
        GameCanvas.setScreen((byte) 11);
        GameCanvas.messageCancelable = cancelable;
    }

    /**
     * Resets the menu cursor and shows a text page on screen 25.
     */
    public static void showBox(String text) {
        GameCanvas.menuIndex = 0;
        GameCanvas.setScreen((byte) 25);
        GameCanvas.pageText = text;
    }

    /**
     * Nudges the view up or down by fadeStep pixels according to animTick parity. A positive count
     * stops at zero; a negative count keeps shaking.
     */
    public static void updateCameraShake() {
        if (cameraShakeTicks == 0) {
            return;
        }
        if (cameraShakeTicks > 0) {
            cameraShakeTicks--;
        }
        MapRenderer.viewY = GameCanvas.animTick % 2 == 0 ? MapRenderer.viewY + fadeStep : MapRenderer.viewY - fadeStep;
    }

    /**
     * Returns a value from 0 to limit inclusive, so randomUpTo(4) gives one of five values.
     */
    public static int randomUpTo(int limit) {
        return Math.abs(rng.nextInt()) % (limit + 1);
    }

    /**
     * Inclusive range in either argument order: (5, 2) is treated as 2..5, and equal arguments
     * return that value without using the generator.
     */
    public static int randomBetween(int from, int to) {
        if (from == to) {
            return from;
        }
        final int lo = (from > to) ? to : from;
        final int hi = (from > to) ? from : to;
        return Math.abs(rng.nextInt()) % (hi - lo + 1) + lo;
    }

    /**
     * Animated map name banner. A thin bar is revealed sideways for the first frames, then a clip
     * rectangle rises to uncover the name above it, and finally shows everything. An empty label
     * shows the map name plus the minimum enemy level if it is positive; otherwise the label is
     * shown instead. Map 82 cancels the banner.
     */
    void drawMapBanner(int baseX, int baseY, String label) {
        if (mapRenderer.mapId == 82) {
            mapBannerTick = 0;
            mapBannerActive = false;
            return;
        }
        byte nameLength = (byte) mapRenderer.mapName.length();
        int barX = baseX + (MapRenderer.screenWidth - 85) / 2;
        int barY = baseY + MapRenderer.screenHeight / 2 - 2;
        // Three reveal phases by tick, which advances by 2: below 8 the clip width grows as 145 *
        // tick / 7 (tick 4 gives 82), then it grows upward one pixel per tick until it covers a
        // font height, then the full text area.
        if (mapBannerTick < 8) {
            SpritePool.addClipSlot(barX - 30, barY, 145 * mapBannerTick / 7, 3, 9000);
        } else if (mapBannerTick < GameCanvas.fontHeight + 7) {
            int top = barY - (mapBannerTick - 7);
            SpritePool.addClipSlot(baseX, top, MapRenderer.screenWidth, 3 + (mapBannerTick - 7), 9000);
        } else {
            int top = barY - GameCanvas.fontHeight;
            SpritePool.addClipSlot(baseX, top, MapRenderer.screenWidth, mapBannerTick + 3, 9000);
        }
        SpritePool.addShapeChecked((byte) 1, barX, barY, 85, 3, true, 20, 7829367, 9000);
        SpritePool.addShapeChecked((byte) 1, barX + 1, barY + 1, 83, 1, true, 20, 16777215, 9000);
        int shadowColor = 6711657;
        // Late in the banner's life the shadow colour blinks on every fourth tick.
        if (mapBannerTick > GameCanvas.fontHeight * 2 + 10) {
            shadowColor = GameMIDlet.tickCount % 4 == 0 ? 0 : 6711657;
        }
        int centerX = baseX + MapRenderer.screenWidth / 2;
        if (label.equals("")) {
            // Early frames use plain text; the shadowed version starts once the reveal has
            // uncovered the full text height.
            if (mapBannerTick < GameCanvas.fontHeight + 7) {
                SpritePool.addText((byte) 4, mapRenderer.mapName, centerX, barY - GameCanvas.fontHeight, 17, 16777215,
                        9000);
            } else {
                GameCanvas.drawShadowedText(mapRenderer.mapName, centerX, barY - GameCanvas.fontHeight, 17, 16777215,
                        shadowColor, 9000);
            }
            int enemyLevel = mapRenderer.enemyLevelMin;
            if (enemyLevel > 0) {
                if (mapBannerTick < GameCanvas.fontHeight + 3 + GameCanvas.fontHeight) {
                    SpritePool.addText((byte) 4, "\u654c\u4eba\u7b49\u7ea7>" + enemyLevel, centerX, barY + 3, 17,
                            16777215, 9000);
                } else {
                    GameCanvas.drawShadowedText("\u654c\u4eba\u7b49\u7ea7>" + enemyLevel, centerX, barY + 3, 17,
                            16777215, shadowColor, 9000);
                }
            }
        } else if (mapBannerTick < GameCanvas.fontHeight + 7) {
            SpritePool.addText((byte) 4, label, centerX, barY - GameCanvas.fontHeight, 17, 16777215, 9000);
        } else {
            GameCanvas.drawShadowedText(label, centerX, barY - GameCanvas.fontHeight, 17, 16777215, shadowColor, 9000);
        }
        // Restores a full-screen clip so later queued draws at this depth are not cut to the
        // banner area.
        SpritePool.addClipSlot(baseX, baseY, MapRenderer.screenWidth, MapRenderer.screenHeight, 9000);
        // The byte counter stops at 80, after 40 calls, and the banner switches itself off.
        if ((mapBannerTick += 2) >= 80) {
            mapBannerTick = 0;
            mapBannerActive = false;
        }
    }

    final void drawMapBannerIfActive(Graphics g, int baseX, int baseY) {
        if (mapBannerActive) {
            drawMapBanner(baseX, baseY, "");
        }
        if (GameCanvas.screenState == 7 && GameState.inControl) {}
    }

    /**
     * Drops NPCs, all cached images and banks, enemy slots, battle state, map cache, script state
     * and running effects, so the next scene loads from a clean state.
     */
    void clearGameState() {
        npcs = null;
        SpritePool.releaseImagesExcept(new int[0]);
        SpritePool.releaseBanksExcept(new int[0]);
        enemySlots = null;
        battle.reset();
        mapRenderer.clearMapCache();
        GameState.clearState();
        EffectManager.activeEffects.removeAllElements();
    }

    /**
     * Staged scene entry, one stage per call, because stateStep advances on every call and only
     * the listed values act. The reset runs at 10, the scene loads at 20, placement at 25, the map
     * at 30, patrol monsters at 35, passive flags at 36 and music at 38. At 40 it returns
     * GameState.isFinished() without advancing, so the caller keeps calling until the script
     * reports done.
     */
    public boolean runStep() {
        switch (stateStep) {
            case 1:
                // Clearing comes first so the new scene's assets do not share memory with the old
                // ones; a garbage collection pass follows.
                clearGameState();
                System.gc();
                break;
            case 10:
                letterboxSpeed = 0;
                battleMenuOpen = false;
                MapRenderer.setViewOrigin(0, 0);
                pendingMode = 0;
                cameraLocked = false;
                BattleScene.defeatAllowed = false;
                MapRenderer.scrollSpeed = 10;
                BattleScene.canEscape = true;
                GameCanvas.animTick = 0;
                // Controlled NPC index 2 survives a scene change; any other value is reset to 0.
                if (activeIndex != 2) {
                    activeIndex = 0;
                }
                loaded = false;
                pauseFlag = false;
                BattleScene.bossFlag = false;
                sceneVisible = true;
                mapBannerTick = 0;
                break;
            case 20:
                // The scene is loaded only when requestScene queued it; otherwise the current
                // scene state is kept.
                if (sceneLoadPending) {
                    GameState.loadScene(nextScene);
                    sceneLoadPending = false;
                }
                break;
            case 25:
                // Placement runs after the scene load so a saved or scripted position overrides
                // the new scene's default one.
                applyPendingPlace();
                break;
            case 30:
                mapRenderer.init();
                break;
            case 35:
                // back from a battle the patrol monsters stay as they were
                if (!BattleScene.returningFromBattle) {
                    loadPatrolMonsters();
                }
                BattleScene.returningFromBattle = false;
                sceneLoadPending = false;
                break;
            case 36:
                // Party passives from skillLevels ids 10, 11 and 13 turn on the battle bonuses.
                // They are only set to true here, never cleared.
                if (getSkillLevel(10) > 0) {
                    BattleScene.doubleExp = true;
                }
                if (getSkillLevel(11) > 0) {
                    BattleScene.doubleSkillExp = true;
                }
                if (getSkillLevel(13) > 0) {
                    BattleScene.doubleGold = true;
                }
                System.gc();
                break;
            case 38: {
                HudPanel.playTrack(mapRenderer.bgmId, -1);
                break;
            }
            // The final stage; the caller sees true once the scene script has finished its setup.
            case 40:
                return GameState.isFinished();
            default:
                break;
        }
        stateStep++;
        return false;
    }

    /**
     * Resets everything a new game needs and queues the default scene; the team goes back to role
     * 0 alone. initHeroes builds the single starting hero.
     */
    public void startNewGame() {
        targetX = -1;
        targetY = -1;
        targetDir = -1;
        GameCanvas.titleMode = 2;
        nextScene = defaultScene;
        battleMenuOpen = false;
        pauseFlag = false;
        GameState.saveData = new byte[300];
        gold = 0;
        // Read before teamSlots is replaced below, so this takes slot 0 of the previous team.
        activeIndex = teamSlots[0];
        BattleScene.bossFlag = false;
        fame = 0;
        resetCalendar();
        teamSlots = new byte[] { 0, -1, -1, -1, -1, -1 };
        reserveTeam = null;
        initHeroes();
        // reserveTeam is null at this point, so rebuildBenchHeroes logs and returns without
        // touching benchHeroes.
        rebuildBenchHeroes();
        ownedItems.removeAllElements();
        equipItems.removeAllElements();
        skillItems.removeAllElements();
        materialItems.removeAllElements();
        skillLevels.removeAllElements();
        TaskQueue.tasks.removeAllElements();
        diaryItems = null;
    }

    /**
     * Builds a fresh Hero for each reserve role, loaded with the second and third load flags
     * false; a null reserve is logged and leaves the bench unchanged.
     */
    public void rebuildBenchHeroes() {
        if (reserveTeam == null) {
            System.out.println("bakTeam null");
            return;
        }
        benchHeroes = new Hero[reserveTeam.length];
        for (int i = 0; i < benchHeroes.length; i++) {
            benchHeroes[i] = new Hero();
            benchHeroes[i].load(reserveTeam[i], false, false, (byte) 0);
        }
    }

    /**
     * Queues an ellipse centred on (cx, cy) by shifting the top-left corner by half the size.
     */
    public static void drawCircleRing(int cx, int cy, int width, int height, int color, int depth) {
        SpritePool.addShapeFlagged((byte) 2, cx - width / 2, cy - height / 2, width, height, 0, 360, true, 20, color,
                depth);
    }

    /**
     * Transition from field to battle. It advances the clock four hours, remembers the player's
     * spot for the return, swaps in battle sprites, applies queued enemy overrides and starts the
     * battle scene. enemySlots must already be built by a battle entry method, since overrides
     * write into it.
     */
    public void prepareBattle() {
        MapRenderer.setViewOrigin(0, 0);
        calendarHour += 4;
        // Saved through setPendingPlace so runStep's placement stage can put the player back after
        // the battle.
        setPendingPlace(npcs[activeIndex].posX, npcs[activeIndex].posY, npcs[activeIndex].facing,
                npcs[activeIndex].visible);
        SpritePool.releaseImagesExcept(new int[0]);
        mapRenderer.loadSprites();
        byte changeCount = (byte) pendingChanges.size();
        if (changeCount > 0) {
            for (int i = 0; i < changeCount; i++) {
                byte[] change = (byte[]) pendingChanges.elementAt(i);
                // Stored slots run 6..11, so subtracting 6 gives the enemySlots index.
                enemySlots[change[3] - 6] = change[0];
                byte maxLevel = change[2];
                byte minLevel = change[1];
                byte leaderLevel = 1;
                if (heroes[0] != null) {
                    leaderLevel = heroes[0].level > 0 ? heroes[0].level : 1;
                }
                // The enemy level follows the first hero's level, clamped to the override range.
                // Example: range 5..12 with a level-20 leader gives 12; a leader of level 0 or no
                // leader counts as 1.
                int level = Math.min(maxLevel, Math.max(minLevel, leaderLevel));
                enemyLevels[change[3] - 6] = (byte) level;
            }
            pendingChanges.removeAllElements();
        }
        // Both teams and the per-slot levels go to the battle scene, and its phases restart from
        // zero.
        battle.start(teamSlots, enemySlots, bakFlag, enemyLevels);
        BattleScene.actionPhase = 0;
        BattleScene.curPhase = 0;
        battle.setState((byte) 0);
    }

    /**
     * Returns the level of the last entry with this id, or 0 when none matches; the value is cut
     * to a byte.
     */
    public static byte getSkillLevel(int id) {
        if (skillLevels.size() <= 0) {
            return 0;
        }
        short result = 0;
        for (int i = 0; i < skillLevels.size(); i++) {
            short[] entry = (short[]) skillLevels.elementAt(i);
            if (entry[0] == id) {
                result = entry[1];
            }
        }
        return (byte) result;
    }

    /**
     * Routes a reward by kind: 1 and 3 stack into ownedItems using trade definitions, 2 adds one
     * randomized piece of equipment, 4 stacks materials, and 5 stacks into skillLevels using fabao
     * definitions. rewardKind records the kind last applied; unknown kinds do nothing.
     */
    public static void applyRewardKind(int kind, int id, int amount) {
        switch (kind) {
            case 1:
                addStack(ownedItems, tradeDefs, id, amount, true);
                rewardKind = 1;
                break;
            case 2:
                addEquipment(id, true, true);
                rewardKind = 2;
                break;
            case 3:
                addStack(ownedItems, tradeDefs, id, amount, true);
                rewardKind = 3;
                break;
            case 4:
                addStack(materialItems, materialDefs, id, amount, true);
                rewardKind = 4;
                break;
            case 5:
                addStack(skillLevels, fabaoDefs, id, amount, true);
                rewardKind = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Stacks amount onto the newest entry with this id, up to the definition's maxStack plus any
     * bonus. A stack already at its limit queues a "full" notice and returns without the gain
     * notice. A missing id appends a new entry holding the full amount. Example: maxStack 9,
     * holding 7, adding 5 gives 9. Material changes resync item tasks.
     */
    public static void addStack(Vector list, ItemInfo[] defs, int id, int amount, boolean notify) {
        boolean added = true;
        for (int idx = list.size() - 1; idx >= 0; idx--) {
            short[] entry = (short[]) list.elementAt(idx);
            if (entry[0] != id) {
                continue;
            }
            byte limit = defs[id].maxStack;
            byte bonus = 0;
            // Trade items 14 and 15 may stack higher by the level of skill-level entry 14.
            if (defs.equals(tradeDefs) && (entry[0] == 14 || entry[0] == 15)) {
                bonus = getSkillLevel(14);
            }
            if (entry[1] >= limit + bonus) {
                GameCanvas.queueText(defs[id].name + "\u5df2\u6ee1");
                return;
            }
            entry[1] = (short) Math.min(limit + bonus, entry[1] + amount);
            if (list.equals(materialItems)) {
                TaskQueue.syncItemTasks();
            }
            added = false;
            break;
        }
        // A new entry is not capped, so the first stack can start above maxStack.
        if (added) {
            list.addElement(new short[] { (short) id, (short) amount });
            if (list.equals(materialItems)) {
                TaskQueue.syncItemTasks();
            }
        }
        // The notice reports the requested amount even when the stack was capped.
        if (notify) {
            GameCanvas.queueText("\u83b7\u5f97#G" + defs[id].name + "#Ax" + amount);
        }
    }

    /**
     * Removes amount from the newest entry with this id. An entry with no more than amount left is
     * removed; otherwise it is reduced. It returns true when the entry was removed or the id was
     * absent, false when some remain. Example: holding 3, removing 3 gives true; holding 5,
     * removing 2 leaves 3 and gives false.
     */
    public static boolean removeStack(Vector list, ItemInfo[] defs, int id, int amount, boolean notify) {
        for (int idx = list.size() - 1; idx >= 0; idx--) {
            short[] entry = (short[]) list.elementAt(idx);
            if (entry[0] == id) {
                if (entry[1] <= amount) {
                    list.removeElementAt(idx);
                    if (notify) {
                        GameCanvas.queueText("#B\u5931\u53bb#A" + defs[id].name + "x" + amount);
                    }
                    TaskQueue.syncItemTasks();
                    return true;
                }
                entry[1] = (short) Math.max(0, entry[1] - amount);
                if (notify) {
                    GameCanvas.queueText("#B\u5931\u53bb#A" + defs[id].name + "x" + amount);
                }
                TaskQueue.syncItemTasks();
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one piece of equipment built from the definition; an out-of-range id is logged and
     * ignored. With randomize set, a bonus tier of 0 to 4 is rolled and every stat is scaled by
     * (100 + 10 * tier) percent, with the tier stored in the entry's bonus field.
     */
    public static void addEquipment(int id, boolean notify, boolean randomize) {
        if (id < 0 || id >= equipDefs.length) {
            System.out.println("\u88c5\u5907id\u9519\u8bef");
            return;
        }
        SlotInfo template = equipDefs[id];
        if (randomize) {
            // random bonus of 0..40 percent on every stat
            short bonus = (short) randomUpTo(4);
            // Integer arithmetic: a stat of 50 with tier 3 gives 50 * 130 / 100 = 65, and
            // fractions are dropped.
            short statBonus = (short) (template.statBonus * (bonus * 10 + 100) / 100);
            short rateBonus = (short) (template.rateBonus * (bonus * 10 + 100) / 100);
            short strengthBonus = (short) (template.strengthBonus * (bonus * 10 + 100) / 100);
            short boneBonus = (short) (template.boneBonus * (bonus * 10 + 100) / 100);
            short spiritBonus = (short) (template.spiritBonus * (bonus * 10 + 100) / 100);
            equipItems.addElement(new short[] { (short) id, template.equipType, bonus, statBonus, rateBonus, strengthBonus,
                    boneBonus, spiritBonus });
        } else {
            // Without randomizing, the entry copies the definition's own bonus and stats
            // unchanged.
            equipItems.addElement(new short[] { (short) id, template.equipType, template.bonus,
                    template.statBonus, template.rateBonus, template.strengthBonus, template.boneBonus,
                    template.spiritBonus });
        }
        if (notify) {
            GameCanvas.queueText("\u83b7\u5f97#G" + template.name + "#Ax1");
        }
    }

    /**
     * Stores the caller's array as the entry itself, so it must already follow the eight-short
     * equipment layout.
     */
    public static void addEquipRaw(short[] entry, boolean notify) {
        equipItems.addElement(entry);
        if (notify) {
            GameCanvas.queueText("\u83b7\u5f97#G" + equipDefs[entry[0]].name + "#Ax1");
        }
    }

    /**
     * Removes the first equipment entry matching both the id and the bonus field, at most one, so
     * identical pieces of the same tier can be told apart only by count.
     */
    public static void removeEquip(short[] entry, boolean notify) {
        int removed = 0;
        for (int i = 0; i < equipItems.size(); i++) {
            short[] item = (short[]) equipItems.elementAt(i);
            if (item[0] == entry[0] && item[2] == entry[2] && removed < 1) {
                equipItems.removeElementAt(i);
                removed++;
                if (notify) {
                    GameCanvas.queueText("#B\u5931\u53bb#A" + equipDefs[item[0]].name);
                }
            }
        }
    }

    /**
     * Returns a new array with value appended; null input gives a one-element array. The input
     * array is not modified.
     */
    public static byte[] appendByte(byte[] array, byte value) {
        byte[] result;
        if (array == null) {
            result = new byte[1];
            result[0] = value;
        } else {
            int oldLength = array.length;
            result = new byte[oldLength + 1];
            System.arraycopy(array, 0, result, 0, oldLength);
            result[oldLength] = value;
        }
        return result;
    }

    /**
     * Returns a copy without any element equal to value, or null when nothing would remain.
     * Example: {3, 5, 3} without 3 gives {5}; {3} gives null. Null input returns null.
     */
    public static byte[] removeByte(byte[] src, byte value) {
        if (src == null) {
            return src;
        }
        int kept = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] != value) {
                kept++;
            }
        }
        if (kept == 0) {
            return null;
        }
        byte[] result = new byte[kept];
        int write = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] != value) {
                result[write] = src[i];
                write++;
            }
        }
        return result;
    }

    /**
     * Scripted battle: clears bakFlag and empties every enemy slot, so the enemies must come from
     * addPendingChange entries that prepareBattle applies. The caller decides whether escape and
     * defeat are allowed, and the scripted-battle music plays.
     */
    public static void enterScene(boolean canEscape, boolean defeatAllowed) {
        bakFlag = false;
        enemySlots = new byte[6];
        for (int i = 0; i < enemySlots.length; i++) {
            enemySlots[i] = -1;
        }
        BattleScene.canEscape = canEscape;
        BattleScene.defeatAllowed = defeatAllowed;
        GameCanvas.setScreen((byte) 20);
        HudPanel.playTrack(HudPanel.scriptedBattleTrack, -1);
    }

    /**
     * Starts the party with a single hero of role 0, loaded with both load flags true.
     */
    public void initHeroes() {
        heroes = new Hero[1];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Hero();
            heroes[i].load((byte) i, true, true, (byte) 0);
        }
    }

    /**
     * Full-screen fill in the given colour at the given depth.
     */
    static void drawScreenTint(int color, int depth) {
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, MapRenderer.screenWidth,
                MapRenderer.screenHeight, true, 20, color, depth);
    }

    /**
     * Restarts the pulse count so drawHint shows three more cycles at the new point.
     */
    public static void startHint(int x, int y) {
        hintX = x;
        hintY = y;
        hintTicks = 0;
        hintActive = true;
    }

    /**
     * Pulses a shrinking ellipse on an 18-tick cycle: four outline sizes for two ticks each, then
     * a small filled dot that blinks on ticks 8, 9, 12, 13, 16 and 17. Tick 17 counts one cycle,
     * and the next call after the third cycle switches the hint off. The phase comes from the
     * global tick, so the first cycle can start midway.
     */
    public void drawHint() {
        if (hintTicks > 2) {
            hintActive = false;
        }
        if (!hintActive) {
            return;
        }
        int cx = hintX;
        int cy = hintY;
        switch (GameMIDlet.tickCount % 18) {
            case 0:
            case 1:
                SpritePool.addShapeFlagged((byte) 2, cx - 30, cy - 16, 57, 32, 0, 360, false, 20, 16711712, 2000);
                break;
            case 2:
            case 3:
                SpritePool.addShapeFlagged((byte) 2, cx - 20, cy - 10, 39, 21, 0, 360, false, 20, 16711712, 2000);
                break;
            case 4:
            case 5:
                SpritePool.addShapeFlagged((byte) 2, cx - 13, cy - 6, 26, 13, 0, 360, false, 20, 16711712, 2000);
                break;
            case 6:
            case 7:
                SpritePool.addShapeFlagged((byte) 2, cx - 8, cy - 3, 16, 7, 0, 360, false, 20, 16711712, 2000);
                break;
            case 8:
            case 9:
            case 12:
            case 13:
            case 16:
                SpritePool.addShapeFlagged((byte) 2, cx - 3, cy - 1, 6, 3, 0, 360, true, 20, 16711712, 2000);
                break;
            case 17:
                SpritePool.addShapeFlagged((byte) 2, cx - 3, cy - 1, 6, 3, 0, 360, true, 20, 16711712, 2000);
                hintTicks++;
                break;
            default:
                break;
        }
    }

    /**
     * Three nested ellipses, each two pixels smaller, form a bordered spotlight spotlightWidth
     * wide; a fourth filled ellipse hintH wide is drawn at (x + 105, y - 10) in colour 0.
     */
    public void drawSpotlight(int x, int y, int depth) {
        if (!spotlightOn) {
            return;
        }
        SpritePool.addShapeFlagged((byte) 2, x - 2, y - 2, spotlightWidth + 4, 246, 0, 360, true, 20, 4348498, depth);
        SpritePool.addShapeFlagged((byte) 2, x - 1, y - 1, spotlightWidth + 2, 244, 0, 360, true, 20, 11314587, depth);
        SpritePool.addShapeFlagged((byte) 2, x, y, spotlightWidth, 242, 0, 360, true, 20, 16777215, depth);
        SpritePool.addShapeFlagged((byte) 2, x + 105, y - 10, hintH, 100, 0, 360, true, 20, 0, depth);
    }

    /**
     * Makes a group of 30 particles at one origin, each {x, y, age, dx, dy, unused here, fall
     * speed}. Ages start at 0..5 so the group is staggered; the first 15 drift left and the rest
     * right, and all start moving up by 1..6 pixels per frame.
     */
    public void spawnParticles(int ox, int oy) {
        short[][] particles = new short[30][7];
        for (int i = 0; i < 30; i++) {
            particles[i][0] = (short) ox;
            particles[i][1] = (short) oy;
            particles[i][2] = (short) randomUpTo(5);
            if (i < 15) {
                particles[i][3] = (short) -(1 + randomUpTo(5));
            } else {
                particles[i][3] = (short) (1 + randomUpTo(5));
            }
            particles[i][4] = (short) -(1 + randomUpTo(5));
            particles[i][5] = (short) -(1 + randomUpTo(2));
            particles[i][6] = (short) (1 + randomUpTo(2));
        }
        waves.addElement(particles);
    }

    // each wave once: taken from the head, put back at the end while it lasts
    public void updateParticles() {
        for (int i = 0, n = waves.size(); n > 0; n--) {
            short[][] particles = (short[][]) waves.elementAt(i);
            for (int j = 0; j < 30; j++) {
                // For ten ages a particle follows its launch velocity; after that it moves only
                // down by its fall speed, so the group bursts and then drops.
                if (particles[j][2] < 10) {
                    particles[j][0] += particles[j][3];
                    particles[j][1] += particles[j][4];
                    particles[j][2]++;
                } else if (particles[j][2] >= 10) {
                    particles[j][1] += particles[j][6];
                    particles[j][2]++;
                }
            }
            // Particle 0's age decides when the group ends; once it passes 25 the whole group is
            // dropped.
            if (particles[0][2] > 25) {
                waves.removeElementAt(i);
            } else {
                waves.removeElementAt(i);
                waves.addElement(particles);
            }
        }
    }

    /**
     * The animation cell is age % 8, each cell 6 pixels wide in image 260.
     */
    public void drawParticles() {
        for (int i = 0; i < waves.size(); i++) {
            short[][] particles = (short[][]) waves.elementAt(i);
            for (int j = 0; j < 30; j++) {
                SpritePool.addImageRegion(260, particles[j][0], particles[j][1], particles[j][2] % 8 * 6, 0, 6, 5, 20,
                        (byte) 0, 2000);
            }
        }
    }

    /**
     * Runs one frame of a battle skill animation. For each non-null target, the skill's case sets
     * animLength and calls frame-gated helpers that act only when animFrame equals their frame, so
     * one call schedules exactly that frame's effects. After all targets, animFrame advances;
     * reaching animLength ends the turn, bumps BattleScene.actionPhase and returns the caster to
     * state 0.
     */
    public void drawBattleFrame(int skill, Hero caster, Hero[] targets, int side) {
        // Cases that use targets[i] repeat their effects on each target, while those built on
        // targets[0] or the caster add the same effect once per non-null target.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                switch (skill) {
                    case 0: {
                        animLength = 5;
                        // Skill 0 hides the caster from frame 3, and this case itself never shows
                        // it again; skills 1 and 31 make it visible at frame 5.
                        if (animFrame == 3) {
                            caster.disableDraw();
                        }
                        int offset = side == 0 ? 5 : -5;
                        addBattleEffect(1, caster.posX + offset, caster.posY - 18, 8, side, caster.posY - 50);
                        break;
                    }
                    case 1: {
                        animLength = 6;
                        int offset = targets[0].facing == 0 ? 55 : -55;
                        addBattleEffect(2, targets[0].posX + offset, targets[0].posY - 18, 24, side,
                                targets[0].posY - 50);
                        if (animFrame == 5) {
                            caster.enableDraw();
                        }
                        break;
                    }
                    // Skill 2 runs 36 frames: a charge effect at frame 1, attack pose at 9, a
                    // strike at 14, an impact on each target at 20, a four-frame shake from 25 and
                    // a reverse-side effect at 22.
                    case 2:
                        animLength = 36;
                        addBattleEffect(1, caster.posX + (caster.facing == 0 ? -3 : 10), caster.posY - 38, 32, side,
                                caster.posY + 30 + 1);
                        playAnim(9, caster, (byte) 2);
                        addBattleEffect(14, caster.posX + (caster.facing == 0 ? 35 : -35), caster.posY, 33, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(20, targets[i].posX, targets[i].posY, 33, side, targets[i].posY + 30 + 1);
                        setCameraShakeAt(25, 4);
                        addBattleEffect(22, targets[i].posX, targets[i].posY - 25, 5, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        break;
                    case 3:
                        animLength = 10;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(6, targets[i].posX + (side == 0 ? 12 : -12), caster.posY, 42, side,
                                caster.posY + 30 + 1);
                        break;
                    case 4:
                        animLength = 3;
                        if (animFrame == 2) {
                            battle.setState((byte) 12);
                        }
                        break;
                    case 6:
                        animLength = 28;
                        addBattleEffect(1, caster.posX, caster.posY - 29, 26, side, caster.posY + 20);
                        addBattleEffect(14, caster.posX, caster.posY - 29, 26, side, caster.posY + 20);
                        break;
                    // Skill 7 runs 20 frames in which the caster vanishes at 2 and reappears 55
                    // pixels back at 7, turns at 9, vanishes again at 12, returns 55 pixels
                    // forward at 17 and turns back at 18, ending where it began.
                    case 7: {
                        animLength = 20;
                        switch (animFrame) {
                            case 1:
                                caster.gotoState((byte) 2);
                                break;
                            case 2:
                                caster.disableDraw();
                                caster.setPosition(side == 0 ? caster.posX - 55 : caster.posX + 55, caster.posY);
                                break;
                            case 7:
                                caster.enableDraw();
                                break;
                            case 9:
                                caster.flipped = !caster.flipped;
                                break;
                            case 12:
                                caster.disableDraw();
                                caster.setPosition(side == 0 ? caster.posX + 55 : caster.posX - 55, caster.posY);
                                break;
                            case 17:
                                caster.enableDraw();
                                break;
                            case 18:
                                caster.flipped = !caster.flipped;
                                break;
                            default:
                                break;
                        }
                        // The same target effects are scheduled on both sides (side and its
                        // mirror) so the strikes appear to cross.
                        int offset = side == 0 ? 10 : -10;
                        addBattleEffect(1, targets[i].posX + offset, targets[i].posY - 18, 8, side == 1 ? 1 : 0,
                                targets[i].posY + 50);
                        addBattleEffect(11, targets[i].posX + offset, targets[i].posY - 18, 8, side == 1 ? 0 : 1,
                                targets[i].posY + 50);
                        addBattleEffect(3, targets[i].posX, targets[i].posY, 1, side, targets[i].posY + 30 - 1);
                        addBattleEffect(5, targets[i].posX, targets[i].posY, 1, side == 0 ? 1 : 0,
                                targets[i].posY + 30 - 1);
                        addBattleEffect(9, targets[i].posX, targets[i].posY, 2, side, targets[i].posY + 30 - 1);
                        addBattleEffect(3, targets[i].posX, targets[i].posY - 23, 5, side, targets[i].posY + 30 - 1);
                        addBattleEffect(7, targets[i].posX, targets[i].posY - 21, 5, side == 1 ? 0 : 1,
                                targets[i].posY + 30 - 1);
                        addBattleEffect(9, targets[i].posX, targets[i].posY - 23, 5, side, targets[i].posY + 30 - 1);
                        addBattleEffect(13, targets[i].posX, targets[i].posY - 21, 5, side == 1 ? 0 : 1,
                                targets[i].posY + 30 - 1);
                        break;
                    }
                    // Skill 8 runs 60 frames: three staged strikes at frames 20, 30 and 40, each
                    // with a caster pose and a hit on every target 9 frames later.
                    case 8:
                        animLength = 60;
                        addBattleEffect(4, caster.posX + (caster.facing == 0 ? -3 : 10), caster.posY - 40, 32, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(8, caster.posX + (caster.facing == 0 ? -6 : 13), caster.posY - 35, 32, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(8, caster.posX + (caster.facing == 0 ? -9 : 16), caster.posY - 30, 32, side,
                                caster.posY + 30 + 1);
                        playAnim(20, caster, (byte) 2);
                        addBattleEffect(26, caster.posX + (caster.facing == 0 ? 40 : -40), caster.posY + 3, 33, side,
                                caster.posY + 30 + 1);
                        playAnim(30, caster, (byte) 2);
                        addBattleEffect(36, caster.posX + (caster.facing == 0 ? 40 : -40), caster.posY + 5, 33, side,
                                caster.posY + 30 + 1);
                        playAnim(40, caster, (byte) 2);
                        addBattleEffect(46, caster.posX + (caster.facing == 0 ? 40 : -40), caster.posY - 5, 33, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(29, targets[i].posX, targets[i].posY + 5, 33, side, targets[i].posY + 30 + 1);
                        addBattleEffect(39, targets[i].posX, targets[i].posY + 7, 33, side, targets[i].posY + 30 + 1);
                        addBattleEffect(49, targets[i].posX, targets[i].posY - 5, 33, side, targets[i].posY + 30 + 1);
                        break;
                    // Skill 9 dashes the caster forward 4 + 8 + 16 + 12 + 4 + 2 = 46 pixels over
                    // frames 3 to 13, restarting its attack pose at each step.
                    case 9:
                        animLength = 15;
                        switch (animFrame) {
                            case 3:
                                playAnimCount(3, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 4 : -4), caster.posY);
                                break;
                            case 5:
                                playAnimCount(5, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 8 : -8), caster.posY);
                                break;
                            case 7:
                                playAnimCount(7, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 16 : -16), caster.posY);
                                break;
                            case 9:
                                playAnimCount(9, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 12 : -12), caster.posY);
                                break;
                            case 11:
                                playAnimCount(11, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 4 : -4), caster.posY);
                                break;
                            case 13:
                                playAnimCount(13, caster, (byte) 2, 4);
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 2 : -2), caster.posY);
                                break;
                            default:
                                break;
                        }
                        addBattleEffect(1, caster.posX, caster.posY, 35, side, caster.posY + 30 + 1);
                        addBattleEffect(1, caster.posX, caster.posY - 24, 34, side, caster.posY + 30 + 1);
                        addBattleEffect(4, caster.posX, caster.posY, 36, side, caster.posY + 30 + 1);
                        addBattleEffect(9, caster.posX + (caster.facing == 0 ? -5 : 5), caster.posY, 36, side,
                                caster.posY + 30 + 1);
                        break;
                    // Skill 10 is a 13-shot volley over 111 frames. Each shot goes to
                    // battle.hitTargets[hitIndex]; other targets skip the case entirely. For each
                    // step of 7 frames from 0 to 84, the caster poses at 4 + step and a projectile
                    // launches at 5 + step, aimed from in front of the caster at the target's
                    // upper body.
                    case 10:
                        animLength = 111;
                        if (i != battle.hitTargets[hitIndex]) {
                            break;
                        }
                        for (int step = 0; step < 90; step += 7) {
                            if (animFrame == 4 + step) {
                                caster.queueState((byte) 2, 2);
                            }
                            int effectType = 38;
                            // Odd shots use the alternate effect type, so consecutive shots
                            // alternate visuals.
                            if (hitIndex % 2 != 0) {
                                effectType = 39;
                            }
                            addBattleEffect(4 + step, caster.posX, caster.posY + 5, effectType, side == 1 ? 1 : 0,
                                    caster.posY - 5);
                            if (animFrame == 5 + step) {
                                int[] velocity = EffectManager.computeStep(
                                        caster.posX + (caster.facing == 0 ? 32 : -32), caster.posY - 26,
                                        targets[i].posX, targets[i].posY - 22, 8);
                                EffectManager.addPendingEffect(118, caster.posX + (caster.facing == 0 ? 32 : -32),
                                        caster.posY - 26, velocity[0], velocity[1], 0, 0, 999, 40);
                                hitIndex++;
                                // Adding targets.length ends the outer loop after a launch, so
                                // only one target is handled in that frame.
                                i += targets.length;
                            }
                        }
                        break;
                    // Skill 11 runs 16 frames: it starts the battle's special fade at frame 1,
                    // hides living targets at frame 8, and clears the static background once the
                    // fade has passed step 9.
                    case 11:
                        animLength = 16;
                        if (animFrame == 1) {
                            battle.specialActive = true;
                            battle.fadeStep = 0;
                        }
                        if (targets[i] != null && targets[i].hp > 0) {
                            addBattleEffect(6, targets[i].posX, targets[i].posY, 9, side, targets[i].posY + 30 - 1);
                            if (animFrame == 8) {
                                targets[i].disableDraw();
                            }
                        }
                        if (animFrame > 8 && battle.fadeStep > 9) {
                            BattleScene.bgStatic = false;
                        }
                        break;
                    case 12: {
                        animLength = 40;
                        int effectX = caster.facing == 0 ? 30 : 200;
                        int effectY = 225;
                        addBattleEffect(1, effectX, effectY, 10, 0, effectY + 30 - 1);
                        if (animFrame == 2) {
                            caster.gotoState((byte) 0);
                            caster.setPosition(effectX, effectY);
                        }
                        if (animFrame == 8) {
                            caster.enableDraw();
                            if (targets[i] != null && targets[i].hp > 0) {
                                targets[i].enableDraw();
                            }
                        }
                        if (animFrame == 12) {
                            startTitle(1);
                        }
                        addBattleEffect(14, effectX, effectY - 28, 26, side == 1 ? 0 : 1, effectY + 30 - 1);
                        addBattleEffect(28, effectX, effectY - 28, 27, side == 1 ? 0 : 1, effectY + 30 - 1);
                        break;
                    }
                    // Skill 13 applies poison through the battle scene at frame 1 and lasts 12
                    // frames.
                    case 13:
                        animLength = 12;
                        if (animFrame == 1) {
                            battle.applyPoison(caster);
                        }
                        break;
                    case 14:
                        animLength = 8;
                        addBattleEffect(1, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        playAnimCount(7, caster, (byte) 0, 0);
                        break;
                    case 15:
                        animLength = 8;
                        addBattleEffect(1, caster.posX, caster.posY, 11, side, caster.posY + 20);
                        playAnimCount(7, caster, (byte) 0, 0);
                        break;
                    case 16:
                        animLength = 2;
                        playAnimCount(1, caster, (byte) 0, 0);
                        break;
                    // Skill 17 runs 24 frames with a two-frame shake at 8 and a hit mark at each
                    // target's feet at frame 9.
                    case 17:
                        animLength = 24;
                        playAnim(0, caster, (byte) 1);
                        addBattleEffect(1, caster.posX, caster.posY, 7, side, caster.posY + 30 + 1);
                        playAnim(3, caster, (byte) 2);
                        setCameraShakeAt(8, 2);
                        addBattleEffect(14, targets[i].posX + (side == 0 ? 5 : -5), targets[i].posY, 62,
                                side == 0 ? 1 : 0, caster.posY + 30 + 1);
                        if (animFrame == 9) {
                            addHitMark((short) targets[i].posX, (short) targets[i].posY);
                        }
                        break;
                    case 18:
                        animLength = 18;
                        playAnim(1, caster, (byte) 4);
                        addBattleEffect(9, targets[i].posX, targets[i].posY - 32, 70, side, targets[i].posY + 30 - 1);
                        addBattleEffect(11, targets[i].posX + 9, targets[i].posY - 2 - 32, 70, side,
                                targets[i].posY + 30 - 1);
                        addBattleEffect(13, targets[i].posX - 9, targets[i].posY - 1 - 32, 70, side,
                                targets[i].posY + 30 - 1);
                        break;
                    case 19:
                        animLength = 14;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(1, caster.posX + (side == 0 ? -15 : 15), caster.posY + 3, 42, side,
                                caster.posY + 30 + 1);
                        playAnim(3, caster, (byte) 2);
                        addBattleEffect(4, caster.posX + (side == 0 ? -15 : 15), caster.posY + 18, 42, side,
                                caster.posY + 30 + 1);
                        playAnim(7, caster, (byte) 2);
                        addBattleEffect(8, caster.posX + (side == 0 ? -15 : 15), caster.posY + 3, 42, side,
                                caster.posY + 30 + 1);
                        break;
                    case 20:
                        animLength = 16;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(1, caster.posX + (side == 0 ? -5 : 5), caster.posY + 3, 42, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(4, caster.posX + (side == 0 ? -15 : 15), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(7, caster.posX + (side == 0 ? -30 : 30), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(10, caster.posX + (side == 0 ? -60 : 60), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(13, caster.posX + (side == 0 ? -90 : 90), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        break;
                    case 21:
                        animLength = 16;
                        playAnim(0, caster, (byte) 1);
                        addBattleEffect(1, caster.posX, caster.posY, 7, side, caster.posY + 30 + 1);
                        playAnim(4, caster, (byte) 2);
                        addBattleEffect(7, targets[i].posX, targets[i].posY - 22, 43, side, caster.posY + 30 + 1);
                        break;
                    // Skill 22 nudges the caster 2, 2 and then -4 pixels at frames 3, 5 and 7,
                    // ending in place.
                    case 22:
                        animLength = 16;
                        playAnim(0, caster, (byte) 2);
                        switch (animFrame) {
                            case 3:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 2 : -2), caster.posY);
                                break;
                            case 5:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 2 : -2), caster.posY);
                                break;
                            case 7:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? -4 : 4), caster.posY);
                                break;
                            default:
                                break;
                        }
                        addBattleEffect(2, caster.posX + (side == 0 ? -10 : 10), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(4, caster.posX + (side == 0 ? -15 : 15), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(5, caster.posX + (side == 0 ? -20 : 20), caster.posY, 7, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(7, targets[i].posX, targets[i].posY + 10, 44, side,
                                targets[i].posY + 10 + 30 + 10);
                        addBattleEffect(8, targets[i].posX, targets[i].posY, 59, side, targets[i].posY + 30 + 1);
                        break;
                    // Skill 23 is a 21-shot volley over 120 frames on the skill-10 pattern, with
                    // 5-frame steps from 0 to 100: pose at 1 + step, projectile at 7 + step aimed
                    // at the target's side facing the caster.
                    case 23:
                        animLength = 120;
                        if (i != battle.hitTargets[hitIndex]) {
                            break;
                        }
                        for (int step = 0; step < 101; step += 5) {
                            if (animFrame == 1 + step) {
                                caster.queueState((byte) 2, 1);
                            }
                            int effectType = 63;
                            if (hitIndex % 2 != 0) {
                                effectType = 75;
                            }
                            addBattleEffect(2 + step, caster.posX, caster.posY + 5, effectType, side == 1 ? 1 : 0,
                                    caster.posY - 5);
                            if (animFrame == 7 + step) {
                                int[] velocity = EffectManager.computeStep(
                                        caster.posX + (caster.facing == 0 ? 30 : -30), caster.posY - 42,
                                        targets[i].posX + (targets[i].facing == 0 ? 5 : -30), targets[i].posY - 40,
                                        8);
                                EffectManager.addPendingEffect(127, caster.posX + (caster.facing == 0 ? 30 : -30),
                                        caster.posY - 42, velocity[0], velocity[1], 0, 0, 999, 49);
                                hitIndex++;
                                i += targets.length;
                            }
                        }
                        break;
                    // Skill 24 runs 45 frames; at frame 32 one projectile flies to each target,
                    // offset toward the caster's side.
                    case 24:
                        animLength = 45;
                        if (animFrame == 0) {
                            caster.gotoState((byte) 1);
                        }
                        addBattleEffect(2, caster.posX + 5, caster.posY - 15, 21, side == 1 ? 1 : 0, caster.posY - 5);
                        addBattleEffect(8, caster.posX + 5, caster.posY - 25, 49, side == 1 ? 1 : 0, caster.posY - 5);
                        playAnim(25, caster, (byte) 2);
                        addBattleEffect(30, caster.posX, caster.posY + 5, 63, side == 1 ? 1 : 0, caster.posY - 5);
                        addBattleEffect(30, caster.posX + (caster.facing == 0 ? 40 : -40), caster.posY - 30, 34, side,
                                caster.posY + 30 + 1);
                        if (animFrame == 32 && targets[i] != null) {
                            int[] velocity = EffectManager.computeStep(
                                    caster.posX + (caster.facing == 0 ? 45 : -45), caster.posY - 42,
                                    targets[i].posX + (caster.facing == 0 ? -20 : 20), targets[i].posY - 30, 8);
                            EffectManager.addPendingEffect(127, caster.posX + (caster.facing == 0 ? 45 : -45),
                                    caster.posY - 42, velocity[0], velocity[1], 0, 0, 999, 49);
                        }
                        break;
                    case 25:
                        animLength = 14;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(4, targets[i].posX + (side == 0 ? 5 : -5), targets[i].posY - 5, 50, side,
                                caster.posY + 30 + 1);
                        break;
                    // Skill 26 nudges the caster +2, +2 and -3 pixels at frames 4 to 6, ending one
                    // pixel forward.
                    case 26:
                        animLength = 23;
                        playAnim(1, caster, (byte) 2);
                        switch (animFrame) {
                            case 4:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 2 : -2), caster.posY);
                                break;
                            case 5:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? 2 : -2), caster.posY);
                                break;
                            case 6:
                                caster.setPosition(caster.posX + (caster.facing == 0 ? -3 : 3), caster.posY);
                                break;
                            default:
                                break;
                        }
                        addBattleEffect(2, caster.posX + (side == 0 ? 0 : 0), caster.posY, 51, side,
                                caster.posY + 30 + 1);
                        break;
                    // Skill 27 runs 45 frames: the caster hides from 3 to 40 and each target is
                    // hidden from 7 to 38, shown again at 39. Five hits land at frames 11, 15, 19,
                    // 23 and 27, a flash of mode 2 starts at 36 for four frames, and a shake at
                    // 38.
                    case 27: {
                        animLength = 45;
                        if (animFrame == 3) {
                            caster.disableDraw();
                        }
                        int offset = side == 0 ? 5 : -5;
                        addBattleEffect(1, caster.posX + offset, caster.posY - 18, 8, side, caster.posY - 50);
                        int targetOffset = targets[i].facing == 0 ? -15 : 15;
                        addBattleEffect(4, targets[i].posX + targetOffset, targets[i].posY - 18, 24, side,
                                targets[0].posY - 50);
                        addBattleEffect(7, targets[i].posX, targets[i].posY - 25, 52, side, targets[i].posY - 50);
                        if (animFrame == 7) {
                            targets[i].drawEnabled = false;
                        }
                        if (animFrame == 39) {
                            targets[i].drawEnabled = true;
                        }
                        for (int hit = 0; hit < 5; hit++) {
                            addBattleEffect(11 + hit * 4, targets[i].posX, targets[i].posY - 10, 53, side,
                                    targets[i].posY - 50);
                            // Only hits 0, 2 and 4 (frames 11, 19, 27) add the extra burst
                            // effects.
                            if (hit % 2 == 0) {
                                addBattleEffect(11 + hit * 4, targets[i].posX, targets[i].posY, 1, side,
                                        targets[i].posY + 30 - 1);
                                addBattleEffect(13 + hit * 4, targets[i].posX, targets[i].posY, 1, side == 0 ? 1 : 0,
                                        targets[i].posY + 30 - 1);
                                addBattleEffect(15 + hit * 4, targets[i].posX, targets[i].posY, 2, side,
                                        targets[i].posY + 30 - 1);
                            }
                        }
                        addBattleEffect(31, targets[i].posX, targets[i].posY - 20, 54, side, targets[i].posY - 50);
                        setFlashAt(36, 4, 2);
                        setCameraShakeAt(38, 4);
                        addBattleEffect(36, targets[i].posX + targetOffset, targets[i].posY - 18, 8,
                                side == 0 ? 1 : 0, caster.posY);
                        addBattleEffect(36, targets[i].posX, targets[i].posY - 5, 1, side, targets[i].posY + 30 - 1);
                        addBattleEffect(36, targets[i].posX, targets[i].posY - 5, 1, side == 0 ? 1 : 0,
                                targets[i].posY + 30 - 1);
                        addBattleEffect(36, targets[i].posX, targets[i].posY - 5, 2, side == 0 ? 1 : 0,
                                targets[i].posY + 30 - 1);
                        if (animFrame == 40) {
                            caster.enableDraw();
                        }
                        break;
                    }
                    // Skill 28 is scripted around targets[0] for 32 frames, ending at frame 30 by
                    // clearing every active effect.
                    case 28:
                        animLength = 32;
                        switch (animFrame) {
                            case 0:
                                caster.gotoState((byte) 2);
                                addBattleEffect(0, targets[0].posX + (caster.facing == 0 ? -30 : 30),
                                        targets[0].posY + 1, 55, side, targets[0].posY + 1);
                                // Inside this inner switch, continue moves to the next target,
                                // which is how every path of this case leaves the skill switch.
                                continue;
                            case 4:
                                addBattleEffect(4, targets[0].posX + (side == 0 ? 5 : -5), targets[0].posY - 5, 50,
                                        side, caster.posY + 30 + 1);
                                addBattleEffect(4, targets[0].posX, targets[0].posY + 8, 57, 0, targets[0].posY + 20);
                                continue;
                            case 8:
                                caster.gotoState((byte) 2);
                                continue;
                            case 10:
                                addBattleEffect(10, targets[0].posX + (caster.facing == 0 ? 5 : -5),
                                        targets[0].posY + 8, 57, 0, targets[0].posY + 8);
                                continue;
                            case 12:
                                addBattleEffect(12, targets[0].posX + (caster.facing == 0 ? 30 : -30),
                                        targets[0].posY + 8, 57, 0, targets[0].posY + 8);
                                continue;
                            case 14:
                                addBattleEffect(14, targets[0].posX + (caster.facing == 0 ? 60 : -60),
                                        targets[0].posY + 8, 57, 0, targets[0].posY + 8);
                                continue;
                            case 30:
                                for (int e = EffectManager.activeEffects.size() - 1; e >= 0; e--) {
                                    EffectManager.activeEffects.removeElementAt(e);
                                }
                                continue;
                            default:
                                continue;
                        }
                    // Skill 29 is a 150-frame sequence handled on the first target only. The
                    // caster hides at 3, the background scrolls from 4, falling bars run from 10,
                    // the moon from 30, spotlight sweeps with rows of effects from 86 to 96,
                    // effects are cleared at 97, and a star field fades out from 98 to 122.
                    case 29:
                        animLength = 150;
                        if (i > 0) {
                            break;
                        }
                        switch (animFrame) {
                            case 0:
                                addBattleEffect(0, caster.posX, caster.posY, 9, side, caster.posY + 30 - 1);
                                break;
                            case 3:
                                caster.disableDraw();
                                break;
                            case 4:
                                BattleScene.startScroll(0, 200, 16);
                                break;
                            case 10:
                                startBar();
                                break;
                            case 30:
                                startMoon();
                                break;
                            case 86:
                                spotlightOn = true;
                                spotlightOffsetX = caster.facing == 0 ? -355 : 215;
                                spotlightOffsetY = -120;
                                addBattleEffect(86, caster.facing == 0 ? 0 : 240, caster.posY, 57, 0, 9015);
                                addBattleEffect(86, caster.facing == 0 ? 40 : 200, caster.posY, 57, 0, 9015);
                                break;
                            case 88:
                                spotlightOffsetX = caster.facing == 0 ? -320 : 180;
                                spotlightOffsetY = -120;
                                addBattleEffect(88, caster.facing == 0 ? 80 : 160, caster.posY, 57, 0, 9015);
                                break;
                            case 90:
                                spotlightOffsetX = caster.facing == 0 ? -260 : 120;
                                spotlightOffsetY = -120;
                                addBattleEffect(90, caster.facing == 0 ? 120 : 120, caster.posY, 57, 0, 9015);
                                break;
                            case 92:
                                spotlightOffsetX = caster.facing == 0 ? -220 : 80;
                                spotlightOffsetY = -40;
                                addBattleEffect(92, caster.facing == 0 ? 160 : 80, caster.posY, 57, 0, 9015);
                                addBattleEffect(92, caster.facing == 0 ? 200 : 40, caster.posY, 57, 0, 9015);
                                break;
                            case 94:
                                spotlightOffsetX = caster.facing == 0 ? -200 : 60;
                                spotlightOffsetY = -20;
                                addBattleEffect(94, caster.facing == 0 ? 235 : 5, caster.posY, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 0 : 240, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 40 : 200, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 80 : 160, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 120 : 120, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 160 : 80, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(94, caster.facing == 0 ? 200 : 40, caster.posY + 20, 57, 0, 9015);
                                break;
                            case 96:
                                spotlightOffsetX = caster.facing == 0 ? -200 : 60;
                                spotlightOffsetY = 0;
                                addBattleEffect(96, caster.facing == 0 ? -140 : 5, caster.posY + 20, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 0 : 240, caster.posY + 40, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 40 : 200, caster.posY + 40, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 80 : 160, caster.posY + 40, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 120 : 120, caster.posY + 40, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 160 : 80, caster.posY + 40, 57, 0, 9015);
                                addBattleEffect(96, caster.facing == 0 ? 195 : 45, caster.posY + 40, 57, 0, 9015);
                                break;
                            case 97:
                                for (int e = EffectManager.activeEffects.size() - 1; e >= 0; e--) {
                                    EffectManager.activeEffects.removeElementAt(e);
                                }
                                break;
                            case 98:
                                spotlightOn = false;
                                spotlightOffsetX = 0;
                                spotlightOffsetY = 0;
                                break;
                            default:
                                break;
                        }
                        // Frames 98 to 122 pick one fade colour per frame from the 26-entry table,
                        // so the index stays inside it; stars spawn at 98, draw from 99, and the
                        // background pose resets at 111.
                        if (animFrame >= 98 && animFrame < 123) {
                            drawFadeGrid(MapRenderer.viewX - 20, MapRenderer.viewY + 320 - 75);
                            if (animFrame == 98) {
                                spawnStars(28, 50, 20, 15, 13);
                            }
                            if (animFrame == 111) {
                                BattleScene.bgStatic = true;
                                battle.resetPoses();
                            }
                            if (animFrame > 98) {
                                drawStars();
                            }
                            int[] fadeColors = { 872415231, 1442840575, -1996488705, -1426063361, -1426063361,
                                    -1426063361, -1426063361, -1426063361, -1426063361, -1140850689, -855638017,
                                    -570425345, -1, -1, -1, -1, -570425345, -1426063361, -1996488705, 1728053247,
                                    1728053247, 872415231, 872415231, 301989887, 301989887, 301989887 };
                            SpritePool.addRectSlot(MapRenderer.viewX, MapRenderer.viewY, 240, 320,
                                    fadeColors[animFrame - 98], 2000);
                        }
                        break;
                    // Skill 30 runs 40 frames; the rising column of effects and the caster's final
                    // pose at 18 are added for the first target only, while each target gets its
                    // own impact at 24 and 26.
                    case 30: {
                        animLength = 40;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(4, caster.posX, caster.posY + 5, 38, side == 1 ? 1 : 0, caster.posY - 5);
                        setCameraShakeAt(4, 8);
                        addBattleEffect(4, caster.posX, caster.posY, 46, 0, caster.posY - 5);
                        addBattleEffect(8, caster.posX, caster.posY + 5, 46, 0, caster.posY - 5);
                        addBattleEffect(4, caster.posX + (side == 0 ? -5 : 5), caster.posY + 5, 7, 0, caster.posY + 5);
                        addBattleEffect(5, caster.posX + (side == 0 ? -15 : 15), caster.posY + 40, 7, 0, 999);
                        addBattleEffect(9, caster.posX + (side == 0 ? -15 : 15), caster.posY + 20, 7, 0, 999);
                        addBattleEffect(10, caster.posX + (side == 0 ? -20 : 20), caster.posY - 20, 7, 0, 999);
                        addBattleEffect(16, caster.posX + (side == 0 ? -20 : 20), caster.posY - 40, 7, 0, 999);
                        int targetX = targets[i].posX;
                        int baseY = battle.slotPositions[2][1];
                        if (i < 1) {
                            addBattleEffect(10, targetX + (caster.facing == 0 ? 24 : -24), caster.posY - 1, 45,
                                    side == 0 ? 0 : 1, 10);
                            addBattleEffect(6, targetX + (caster.facing == 0 ? -12 : 12), baseY - 6, 59,
                                    side == 0 ? 0 : 1, baseY - 6);
                            addBattleEffect(7, targetX + (caster.facing == 0 ? -3 : 3), baseY - 12, 59,
                                    side == 0 ? 0 : 1, baseY - 12);
                            addBattleEffect(7, targetX + (caster.facing == 0 ? 7 : -7), baseY - 20, 59, 0, baseY - 20);
                            addBattleEffect(9, targetX + (caster.facing == 0 ? 14 : -14), baseY - 33, 59, 0,
                                    baseY - 33);
                            addBattleEffect(9, targetX + (caster.facing == 0 ? 18 : -18), baseY - 43, 59, 0,
                                    baseY - 43);
                            addBattleEffect(10, targetX + (caster.facing == 0 ? 23 : -23), baseY - 54, 59, 0,
                                    baseY - 65);
                            addBattleEffect(12, targetX + (caster.facing == 0 ? 18 : -18), baseY - 65, 59, 0,
                                    baseY - 76);
                            addBattleEffect(12, targetX + (caster.facing == 0 ? 14 : -14), baseY - 76, 59, 0,
                                    baseY - 89);
                            addBattleEffect(13, targetX + (caster.facing == 0 ? 7 : -7), baseY - 89, 59, 0, baseY - 99);
                            addBattleEffect(13, targetX + (caster.facing == 0 ? -3 : 3), baseY - 96, 59, 0, baseY - 99);
                            addBattleEffect(14, targetX + (caster.facing == 0 ? -12 : 12), baseY - 100, 59, 0,
                                    baseY - 99);
                            playAnim(18, caster, (byte) 4);
                        }
                        addBattleEffect(24, targets[i].posX, targets[i].posY, 59, 0, targets[i].posY + 10);
                        addBattleEffect(26, targets[i].posX + (side == 0 ? 15 : -15), targets[i].posY, 7, 0,
                                targets[i].posY + 5);
                        break;
                    }
                    // Skill 31 places its effect beside a fixed formation slot (7 or 1 by facing)
                    // rather than a target, and shows the caster at frame 5.
                    case 31: {
                        animLength = 6;
                        int offset = side == 0 ? 45 : -45;
                        addBattleEffect(2,
                                (caster.facing == 0 ? battle.slotPositions[7][0] : battle.slotPositions[1][0]) + offset,
                                (caster.facing == 0 ? battle.slotPositions[7][1] : battle.slotPositions[1][1]) - 18,
                                24, side, battle.slotPositions[1][1] - 50);
                        if (animFrame == 5) {
                            caster.enableDraw();
                        }
                        break;
                    }
                    // Skill 32 is a 115-frame, ten-hit combo. Frames 0 to 7 darken the screen step
                    // by step, then the caster hides behind a black fill. For each step of 10 from
                    // 16 to 106, the current hit target shows with three bursts at 'step', flashes
                    // for frames step + 3 to step + 5, and hides again at step + 7 when the next
                    // hit begins.
                    case 32: {
                        animLength = 115;
                        if (animFrame == 0) {
                            targets[i].disableDraw();
                            hitEffectType = 1;
                            hitEffectSide = side;
                        }
                        if (animFrame >= 0 && animFrame < 8) {
                            int[] darkColors = { 570425344, 855638016, 1140850688, 1426063360, 1711276032,
                                    -2013265920, -1442840576, -872415232 };
                            SpritePool.addRectSlot(MapRenderer.viewX, MapRenderer.viewY, 240, 320,
                                    darkColors[animFrame], 2000);
                        }
                        if (animFrame >= 8) {
                            caster.disableDraw();
                            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true,
                                    20, 0, 30);
                        }
                        addBattleEffect(10, caster.posX, caster.posY, 61, side, 30);
                        // From here on only the target at battle.hitTargets[hitIndex] is handled;
                        // the darkening above applies for every target.
                        if (i != battle.hitTargets[hitIndex]) {
                            break;
                        }
                        int[][] offsets = { { 29, -17 }, { -11, -22 }, { 18, -8 }, { -18, -8 } };
                        int[][] offsets2 = { { 16, -27 }, { -30, -23 }, { 32, 6 }, { -32, 6 } };
                        for (int step = 16; step < 116; step += 10) {
                            if (animFrame == step) {
                                targets[i].enableDraw();
                                addBattleEffect(step, targets[i].posX, targets[i].posY, hitEffectType, hitEffectSide,
                                        targets[i].posY + 5);
                                addBattleEffect(step, targets[i].posX + offsets[hitIndex % 4][0],
                                        targets[i].posY + offsets[hitIndex % 4][1], hitEffectType, hitEffectSide,
                                        targets[i].posY + 5);
                                addBattleEffect(step, targets[i].posX + offsets2[hitIndex % 4][0],
                                        targets[i].posY + offsets2[hitIndex % 4][1], hitEffectType, hitEffectSide,
                                        targets[i].posY + 5);
                            }
                            if (animFrame >= step + 3 && animFrame <= step + 5) {
                                addBattleEffect(step + 3, targets[i].posX, targets[i].posY - 20, 62, side,
                                        targets[i].posY);
                                SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320,
                                        true, 20, 16777215, 31);
                            }
                            if (animFrame == step + 7) {
                                targets[i].disableDraw();
                                i += targets.length;
                                hitIndex++;
                                // The type follows hits in pairs (1 + hitIndex % 4 / 2): after hit
                                // 1 it is 1, after 2 and 3 it is 2, after 4 it is 1 again.
                                hitEffectType = (byte) (1 + hitIndex % 4 / 2);
                                hitEffectSide = hitEffectSide == 0 ? 1 : 0;
                            }
                        }
                        break;
                    }
                    // Skills 33 and 34 launch one projectile at frame 8 toward each target,
                    // differing only in aim height and effect ids.
                    case 33:
                        animLength = 20;
                        playAnim(1, caster, (byte) 2);
                        addBattleEffect(6, caster.posX, caster.posY + 5, 63, side == 1 ? 1 : 0, caster.posY - 5);
                        if (animFrame == 8) {
                            int[] velocity = EffectManager.computeStep(
                                    caster.posX + (caster.facing == 0 ? 32 : -32), caster.posY - 26, targets[i].posX,
                                    targets[i].posY - 26, 8);
                            EffectManager.addPendingEffect(144, caster.posX + (caster.facing == 0 ? 32 : -32),
                                    caster.posY - 26, velocity[0], velocity[1], 0, 0, 999, 64);
                        }
                        break;
                    case 34:
                        animLength = 20;
                        playAnim(1, caster, (byte) 2);
                        addBattleEffect(6, caster.posX, caster.posY + 5, 63, side == 1 ? 1 : 0, caster.posY - 5);
                        if (animFrame == 8) {
                            int[] velocity = EffectManager.computeStep(
                                    caster.posX + (caster.facing == 0 ? 32 : -32), caster.posY - 20, targets[i].posX,
                                    targets[i].posY - 12, 8);
                            EffectManager.addPendingEffect(145, caster.posX + (caster.facing == 0 ? 32 : -32),
                                    caster.posY - 26, velocity[0], velocity[1], 0, 0, 999, 65);
                        }
                        break;
                    // Skill 35 draws a three-line beam across the target's row at frames 12 and
                    // 13, then a screen tint for frames 14 to 17.
                    case 35:
                        animLength = 20;
                        playAnim(1, caster, (byte) 2);
                        addBattleEffect(6, targets[0].posX, targets[i].posY, 33, side, targets[i].posY + 30 + 1);
                        if (animFrame >= 12 && animFrame <= 13) {
                            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, targets[i].posY - 24, 260, 1,
                                    true, 20, 16352145, 9000);
                            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 9, targets[i].posY - 23, 260, 1,
                                    true, 20, 16777215, 9000);
                            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 8, targets[i].posY - 22, 260, 1,
                                    true, 20, 16352145, 9000);
                        }
                        if (animFrame >= 14 && animFrame <= 17) {
                            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true,
                                    20, 15204352, 11);
                        }
                        addBattleEffect(9, targets[0].posX, targets[0].posY, 7, side, targets[i].posY + 30 + 1);
                        addBattleEffect(11, targets[0].posX + (side == 0 ? -20 : 20), targets[0].posY, 7, side,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(13, targets[0].posX + (side == 0 ? -40 : 40), targets[0].posY, 7, side,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(15, targets[0].posX + (side == 0 ? -60 : 60), targets[0].posY, 7, side,
                                targets[i].posY + 30 + 1);
                        break;
                    case 36:
                        animLength = 20;
                        playAnim(1, caster, (byte) 2);
                        addBattleEffect(6, caster.posX + (side == 0 ? -10 : 10), caster.posY - 30, 66, side,
                                caster.posY + 30 + 1);
                        playAnim(8, caster, (byte) 2);
                        addBattleEffect(13, caster.posX, caster.posY - 20, 66, side, caster.posY + 30 + 1);
                        addBattleEffect(7, targets[0].posX + (side == 0 ? 10 : -10), targets[0].posY, 7, side,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(14, targets[0].posX, targets[0].posY, 7, side, targets[i].posY + 30 + 1);
                        break;
                    // Skill 37 runs 80 frames on the first target: three rounds, 20 frames apart,
                    // each dropping three effects and then, at frames 23/27/31 plus 20 and 40, an
                    // image for one frame followed next frame by a particle burst at the same
                    // spot.
                    case 37:
                        animLength = 80;
                        if (i > 0) {
                            break;
                        }
                        addBattleEffect(2, caster.posX, caster.posY, 9, side, caster.posY + 30 - 1);
                        if (animFrame == 4) {
                            caster.disableDraw();
                        }
                        addBattleEffect(10, caster.posX, caster.posY - 140, 61, side, 30);
                        for (int step = 0; step < 60; step += 20) {
                            addBattleEffect(14 + step, targets[0].posX + 10 + 140, targets[0].posY + 30 - 125, 67,
                                    side, 30);
                            addBattleEffect(18 + step, targets[0].posX - 10 + 140, targets[0].posY - 125, 67, side, 30);
                            addBattleEffect(22 + step, targets[0].posX + 140, targets[0].posY - 30 - 125, 67, side,
                                    30);
                            addBattleEffect(16 + step, targets[0].posX, targets[0].posY + 30, 68, side,
                                    targets[0].posY + 60 + 10);
                            addBattleEffect(20 + step, targets[0].posX - 5, targets[0].posY, 68, side,
                                    targets[0].posY + 60 + 10);
                            addBattleEffect(24 + step, targets[0].posX, targets[0].posY - 30, 68, side,
                                    targets[0].posY + 60 + 10);
                        }
                        switch (animFrame) {
                            case 23:
                            case 43:
                            case 63:
                                SpritePool.addImageRegion(147, targets[0].posX, targets[0].posY + 60 - 22, 0, 0, 24, 22,
                                        20, (byte) 0, targets[0].posY + 70);
                                continue;
                            case 24:
                            case 44:
                            case 64:
                                spawnParticles(targets[0].posX, targets[0].posY + 60);
                                continue;
                            case 27:
                            case 47:
                            case 67:
                                SpritePool.addImageRegion(147, targets[0].posX - 10, targets[0].posY - 22, 0, 0, 24, 22,
                                        20, (byte) 0, targets[0].posY + 70);
                                continue;
                            case 28:
                            case 48:
                            case 68:
                                spawnParticles(targets[0].posX - 10, targets[0].posY);
                                continue;
                            case 31:
                            case 51:
                            case 71:
                                SpritePool.addImageRegion(147, targets[0].posX, targets[0].posY + 30, 0, 0, 24, 22, 20,
                                        (byte) 0, targets[0].posY + 70);
                                continue;
                            case 32:
                            case 52:
                            case 72:
                                spawnParticles(targets[0].posX, targets[0].posY + 30);
                                continue;
                            default:
                                continue;
                        }
                    case 38:
                        animLength = 16;
                        playAnim(1, caster, (byte) 4);
                        addBattleEffect(9, targets[i].posX, targets[i].posY - 17, 69, side, targets[i].posY + 30 - 1);
                        addBattleEffect(11, targets[i].posX + 9, targets[i].posY - 2 - 17, 69, side,
                                targets[i].posY + 30 - 1);
                        addBattleEffect(13, targets[i].posX - 9, targets[i].posY - 1 - 17, 69, side,
                                targets[i].posY + 30 - 1);
                        break;
                    case 39:
                        animLength = 24;
                        addBattleEffect(1, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        playAnim(1, caster, (byte) 4);
                        addBattleEffect(12, targets[i].posX, targets[i].posY, 15, side, targets[i].posY + 30 - 1);
                        break;
                    case 40:
                        animLength = 15;
                        addBattleEffect(1, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        playAnimCount(1, caster, (byte) 1, 0);
                        addBattleEffect(3, caster.posX, caster.posY, 11, side, caster.posY + 20);
                        addBattleEffect(6, caster.posX + 15, caster.posY - 25, 22, side, caster.posY + 20);
                        setCameraShakeAt(6, 6);
                        addBattleEffect(9, caster.posX - 15, caster.posY - 30, 22, side, caster.posY + 20);
                        addBattleEffect(8, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        break;
                    case 41:
                        animLength = 25;
                        addBattleEffect(1, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        playAnimCount(1, caster, (byte) 1, 0);
                        addBattleEffect(6, caster.posX + 15, caster.posY - 25, 22, side, caster.posY + 20);
                        addBattleEffect(9, caster.posX - 15, caster.posY - 30, 22, side, caster.posY + 20);
                        addBattleEffect(8, caster.posX, caster.posY, 21, side, caster.posY + 20);
                        playAnimCount(12, caster, (byte) 4, 0);
                        addBattleEffect(20, caster.posX, caster.posY + 6, 46, side, caster.posY + 20);
                        setCameraShakeAt(22, 2);
                        break;
                    // Skill 43 draws horizontal colour bands through the caster's upper body that
                    // narrow over frames 3 to 10. Each band stacks five or four strips one pixel
                    // lower and two pixels thinner; at frames 3 to 5 the heights are 10, 8, 6, 4
                    // and 2.
                    case 43:
                        animLength = 15;
                        playAnim(1, caster, (byte) 1);
                        playAnim(9, caster, (byte) 0);
                        switch (animFrame) {
                            case 3:
                            case 4:
                            case 5: {
                                int[] colors = { 15231008, 16300096, 16312376, 16316584, 16316584 };
                                for (int c = 0; c < colors.length; c++) {
                                    SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, caster.posY - 28 + c,
                                            260, 10 - c * 2, true, 20, colors[c], 2000);
                                }
                                continue;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                int[] colors = { 8912912, 11542544, 15231008, 16300096, 16316584 };
                                for (int c = 0; c < colors.length; c++) {
                                    SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, caster.posY - 27 + c,
                                            260, 8 - c * 2, true, 20, colors[c], 2000);
                                }
                                continue;
                            }
                            case 9:
                            case 10: {
                                int[] colors = { 8912912, 11542544, 15231008, 16300096 };
                                for (int c = 0; c < colors.length; c++) {
                                    SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, caster.posY - 24 + c,
                                            260, 6 - c * 2, true, 20, colors[c], 2000);
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    // Skill 44 fires two projectiles, at frames 7 and 17, with a caster pose
                    // before each.
                    case 44:
                        animLength = 30;
                        playAnim(0, caster, (byte) 2);
                        addBattleEffect(5, caster.posX, caster.posY + 5, 63, side == 1 ? 1 : 0, caster.posY - 5);
                        if (animFrame == 7) {
                            int[] velocity = EffectManager.computeStep(
                                    caster.posX + (caster.facing == 0 ? 10 : -10), caster.posY - 30,
                                    targets[i].posX + (targets[i].facing == 0 ? 15 : -15), targets[i].posY - 30, 8);
                            EffectManager.addPendingEffect(125, caster.posX + (caster.facing == 0 ? 10 : -10),
                                    caster.posY - 30, velocity[0], velocity[1], 0, caster.facing, 999, 47);
                        }
                        playAnim(10, caster, (byte) 2);
                        addBattleEffect(15, caster.posX, caster.posY + 5, 63, side == 1 ? 1 : 0, caster.posY - 5);
                        if (animFrame == 17) {
                            int[] velocity = EffectManager.computeStep(
                                    caster.posX + (caster.facing == 0 ? 10 : -10), caster.posY - 30,
                                    targets[i].posX + (targets[i].facing == 0 ? 15 : -15), targets[i].posY - 30, 8);
                            EffectManager.addPendingEffect(125, caster.posX + (caster.facing == 0 ? 10 : -10),
                                    caster.posY - 30, velocity[0], velocity[1], 0, caster.facing, 999, 47);
                        }
                        break;
                    // Skill 46 repeats skill 2's opening over 45 frames and adds four mirrored
                    // strikes at 22, 26, 30 and 34 before a final hit at 38.
                    case 46:
                        animLength = 45;
                        addBattleEffect(1, caster.posX + (caster.facing == 0 ? -3 : 10), caster.posY - 38, 32, side,
                                caster.posY + 30 + 1);
                        playAnim(9, caster, (byte) 2);
                        addBattleEffect(14, caster.posX + (caster.facing == 0 ? 35 : -35), caster.posY, 33, side,
                                caster.posY + 30 + 1);
                        addBattleEffect(20, targets[i].posX, targets[i].posY, 33, side, targets[i].posY + 30 + 1);
                        addBattleEffect(22, targets[i].posX, targets[i].posY - 25, 5, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(26, targets[i].posX, targets[i].posY - 25, 5, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(30, targets[i].posX, targets[i].posY - 25, 5, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(34, targets[i].posX, targets[i].posY - 25, 5, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        addBattleEffect(38, targets[i].posX, targets[i].posY + 5, 56, side == 0 ? 1 : 0,
                                targets[i].posY + 30 + 1);
                        break;
                    case 47:
                        animLength = 10;
                        playAnim(0, caster, (byte) 2);
                        break;
                    // Skill 48 clears both counters of every battle buff row on each target at
                    // frame 9.
                    case 48:
                        animLength = 10;
                        playAnim(0, caster, (byte) 2);
                        if (animFrame == 9 && targets[i] != null && targets[i].battleBuffs != null) {
                            for (int t = 0; t < targets[i].battleBuffs.length; t++) {
                                targets[i].battleBuffs[t][0] = 0;
                                targets[i].battleBuffs[t][1] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // When no target was handled this frame, animLength keeps its last value, and after a
        // reset that is zero, so the turn ends at once.
        if (++animFrame >= animLength) {
            animLength = 0;
            animFrame = 0;
            onTurnEnd();
            hitIndex = 0;
            caster.queueState((byte) 0, 0);
        }
    }

    /**
     * Runs one frame of an attack effect on its own timeline. Skill 5 tints the screen and adds
     * three bursts at frames 0, 2 and 5; skill 42 draws a stacked half-ellipse dome over the hero
     * for frames 1 to 12. Any other skill leaves effectLen at 0, so the counter resets
     * immediately.
     */
    public void drawBattleEffect(int skill, Hero hero, int side) {
        switch (skill) {
            case 5:
                effectLen = 10;
                drawScreenTint(0, 20);
                addBattleEffectAtAtk(0, hero.posX, hero.posY, 1, side, hero.posY + 30 - 1);
                addBattleEffectAtAtk(2, hero.posX, hero.posY, 1, side == 0 ? 1 : 0, hero.posY + 30 - 1);
                addBattleEffectAtAtk(5, hero.posX, hero.posY, 2, side, hero.posY + 30 - 1);
                break;
            case 42:
                effectLen = 12;
                switch (effectFrame) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        int[] colors = { 11542544, 15231008, 16300096, 16312376, 16316584, 16316664 };
                        for (int c = 0; c < colors.length; c++) {
                            SpritePool.addShapeFlagged((byte) 2, hero.posX + 10 - 115 + c, hero.posY - 224 + c,
                                    230 - c * 2, 224 - c * 2, 0, 180, true, 20, colors[c], hero.posY - 20);
                        }
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        int[] colors = { 11542544, 15231008, 16300096, 16312376, 16316584, 16316664 };
                        for (int c = 0; c < colors.length; c++) {
                            SpritePool.addShapeFlagged((byte) 2, hero.posX + 10 - 115 + c, hero.posY - 224 + c,
                                    230 - c * 2, 224 - c * 2, 0, 180, true, 20, colors[c], hero.posY - 20);
                        }
                        int[] glowColors = { 16316584, 16300096, 15231008 };
                        for (int c = 0; c < glowColors.length; c++) {
                            // From frame 7 an inner glow grows 10 pixels a frame: at frame 9 the
                            // first layer is 145 + 20 = 165 wide and 220 + 20 = 240 high.
                            SpritePool.addShapeFlagged((byte) 2, hero.posX + 10 - 72 + c * 3, hero.posY - 220 + c,
                                    145 - c * 6 + (effectFrame - 7) * 10, 220 - c * 2 + (effectFrame - 7) * 10, 0, 180,
                                    true, 20, glowColors[c], hero.posY - 20);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (++effectFrame >= effectLen) {
            effectLen = 0;
            effectFrame = 0;
        }
    }

    /**
     * The frame-gated helpers below let drawBattleFrame describe a timeline with plain calls: each
     * acts only on its one frame, because animFrame changes by one per call.
     */
    void playAnim(int frame, Hero hero, byte anim) {
        if (animFrame == frame) {
            hero.gotoState(anim);
        }
    }

    /**
     * Like playAnim, but queues the state with a count instead of switching to it at once.
     */
    void playAnimCount(int frame, Hero hero, byte anim, int count) {
        if (animFrame == frame) {
            hero.queueState(anim, count);
        }
    }

    /**
     * Starts a paint flash on the given frame; the duration is cut to a byte, and paint counts it
     * down.
     */
    void setFlashAt(int frame, int duration, int mode) {
        if (animFrame == frame) {
            flashFrames = (byte) duration;
            flashMode = mode;
        }
    }

    /**
     * Adds an effect only on the given frame; calls for other frames are ignored.
     */
    void addBattleEffect(int frame, int x, int y, int type, int side, int depth) {
        if (animFrame == frame) {
            EffectManager.addEffect(x, y, type, side, depth);
        }
    }

    /**
     * Same as addBattleEffect but keyed to drawBattleEffect's separate counter.
     */
    void addBattleEffectAtAtk(int frame, int x, int y, int type, int side, int depth) {
        if (effectFrame == frame) {
            EffectManager.addEffect(x, y, type, side, depth);
        }
    }

    /**
     * Starts a camera shake on the given frame.
     */
    void setCameraShakeAt(int frame, int ticks) {
        if (animFrame == frame) {
            cameraShakeTicks = (byte) ticks;
        }
    }

    /**
     * Moves the battle to its next action phase once a skill timeline completes.
     */
    void onTurnEnd() {
        BattleScene.actionPhase++;
    }

    /**
     * Queues an enemy override for prepareBattle; slot must be 6..11, because prepareBattle
     * subtracts 6 to index enemySlots.
     */
    public static void addPendingChange(int enemyId, int minLevel, int maxLevel, int slot) {
        pendingChanges.addElement(new byte[] { (byte) enemyId, (byte) minLevel, (byte) maxLevel, (byte) slot });
    }

    /**
     * Returns the party index of the first hero with the role, -1 when the party is null or lacks
     * the role.
     */
    public static int findHeroIndex(int role) {
        if (heroes == null) {
            return -1;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null && heroes[i].heroId == role) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup over any pool; a null pool or a negative role (an empty slot) gives -1.
     */
    public static int findHeroSlot(int role, Hero[] pool) {
        if (pool == null) {
            return -1;
        }
        if (role < 0) {
            return -1;
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].heroId == role) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets a party hero's level, or the party average when level is 0 or less, recalculates stats,
     * refills hp and zeroes spirit. The role must be in the party: a missing role gives index -1
     * and throws.
     */
    static void setHeroLevel(int role, int level) {
        short newLevel;
        if (level > 0) {
            newLevel = (byte) level;
        } else {
            newLevel = averageLevel();
        }
        int index = findHeroIndex(role);
        heroes[index].level = (byte) newLevel;
        heroes[index].recalcStats();
        heroes[index].hp = heroes[index].maxHp;
        heroes[index].spirit = 0;
    }

    /**
     * Integer average over non-null party members: levels 10, 11 and 13 give 34 / 3 = 11. A null
     * or empty party gives 0.
     */
    static short averageLevel() {
        if (heroes == null) {
            return 0;
        }
        short total = 0;
        byte count = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                total += heroes[i].level;
                count++;
            }
        }
        return (short) (count > 0 ? total / count : 0);
    }

    /**
     * Refills hp and mp of every party member; entries must be non-null.
     */
    static void restoreHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
        }
    }

    /**
     * Heals by a percentage of each member's maximum and caps at the maximum. Example: maxHp 250
     * at 30 percent heals 75.
     */
    static void healHeroes(int percent) {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].hp += heroes[i].maxHp * percent / 100;
            heroes[i].hp = Math.min(heroes[i].hp, heroes[i].maxHp);
        }
    }

    /**
     * Two image names are redirected to other names before the search; the index in
     * SpritePool.imageNames is returned, or -1 when no name matches.
     */
    public static short findImageIndex(String name) {
        if (name.equals("head10")) {
            name = "head13";
        }
        if (name.equals("head17")) {
            name = "head18";
        }
        for (int i = 0; i < SpritePool.imageNames.length; i++) {
            if (name.equals(SpritePool.imageNames[i])) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Loads one animation set by kind: 1 sprites (85 entries), 2 fight frames (65), 3 effects
     * (76). The tables are replaced with fresh arrays before loading, and other kinds do nothing.
     */
    public void loadImages(int kind) {
        if (kind == 1) {
            GameData.spriteCells = new byte[85][][];
            GameData.spriteFrames = new byte[85][][];
            GameData.spriteBanks = new byte[85][][][];
            SpritePool.loadImgDat("/sprite.dat", GameData.spriteCells, GameData.spriteFrames, GameData.spriteBanks, 16);
        }
        if (kind == 2) {
            GameData.fightCells = new byte[65][][];
            GameData.fightFrames = new byte[65][][];
            GameData.fightBanks = new byte[65][][][];
            SpritePool.loadImgDat("/fight.dat", GameData.fightCells, GameData.fightFrames, GameData.fightBanks, 16);
        }
        if (kind == 3) {
            GameData.effectCells = new byte[76][][];
            GameData.effectFrames = new byte[76][][];
            GameData.effectBanks = new byte[76][][][];
            SpritePool.loadImgDat("/effect.dat", GameData.effectCells, GameData.effectFrames, GameData.effectBanks, 16);
        }
    }

    /**
     * Reads equip.dat: a count, then per record a length-prefixed UTF-8 name, bonus, type, three
     * shorts, three stat bytes, a length-prefixed description, price and kind. Field order must
     * match the file exactly. On any read error the message is printed and the table keeps only
     * the records read so far.
     */
    public void loadEquipData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try {
            short length = in.readShort();
            equipDefs = new SlotInfo[length];
            for (int i = 0; i < equipDefs.length; i++) {
                equipDefs[i] = new SlotInfo();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                equipDefs[i].name = new String(nameBytes, "UTF-8");
                equipDefs[i].bonus = in.readByte();
                equipDefs[i].equipType = in.readByte();
                equipDefs[i].statBonus = in.readShort();
                equipDefs[i].rateBonus = in.readShort();
                equipDefs[i].slotHeight = in.readShort();
                equipDefs[i].strengthBonus = in.readByte();
                equipDefs[i].boneBonus = in.readByte();
                equipDefs[i].spiritBonus = in.readByte();
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                equipDefs[i].description = new String(descBytes, "UTF-8");
                equipDefs[i].price = in.readShort();
                equipDefs[i].kind = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Reads item.dat in the same length-prefixed style. Each definition's id is its record
     * position, and the read order of the fields must match the file.
     */
    public void loadItemData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try {
            short length = in.readShort();
            tradeDefs = new TradeInfo[length];
            for (int i = 0; i < tradeDefs.length; i++) {
                tradeDefs[i] = new TradeInfo();
                tradeDefs[i].id = (byte) i;
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                tradeDefs[i].name = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                tradeDefs[i].description = new String(descBytes, "UTF-8");
                tradeDefs[i].targetType = in.readByte();
                tradeDefs[i].effect = in.readByte();
                tradeDefs[i].hpAmount = in.readShort();
                tradeDefs[i].hpPercent = in.readByte();
                tradeDefs[i].mpAmount = in.readShort();
                tradeDefs[i].mpPercent = in.readByte();
                tradeDefs[i].tradeFlagF = in.readByte();
                tradeDefs[i].price = in.readShort();
                tradeDefs[i].kind = in.readByte();
                tradeDefs[i].maxStack = in.readByte();
                tradeDefs[i].icon = in.readByte();
                tradeDefs[i].tradeFlagH = in.readByte();
                tradeDefs[i].tradeFlagB = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("item data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads cailiao.dat: per record a name, price, description, kind and stack limit, into
     * materialDefs.
     */
    public void loadMaterialData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("cailiao.dat"));
        try {
            short length = in.readShort();
            materialDefs = new PlayerInfo[length];
            for (int i = 0; i < materialDefs.length; i++) {
                materialDefs[i] = new PlayerInfo();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                materialDefs[i].name = new String(nameBytes, "UTF-8");
                materialDefs[i].price = in.readShort();
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                materialDefs[i].description = new String(descBytes, "UTF-8");
                materialDefs[i].kind = in.readByte();
                materialDefs[i].maxStack = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("CaiLiao data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads fabao.dat: name, description, price, kind and stack limit.
     */
    public void loadFabaoData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("fabao.dat"));
        try {
            short length = in.readShort();
            fabaoDefs = new FabaoData[length];
            for (int i = 0; i < fabaoDefs.length; i++) {
                fabaoDefs[i] = new FabaoData();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                fabaoDefs[i].name = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                fabaoDefs[i].description = new String(descBytes, "UTF-8");
                fabaoDefs[i].price = in.readShort();
                fabaoDefs[i].kind = in.readByte();
                fabaoDefs[i].maxStack = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("fabao data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads gongfu.dat: name, description, amount, price, kind and stack limit.
     */
    public void loadGongfuData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("gongfu.dat"));
        try {
            short length = in.readShort();
            gongfuDefs = new NpcInfo[length];
            for (int i = 0; i < gongfuDefs.length; i++) {
                gongfuDefs[i] = new NpcInfo();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                gongfuDefs[i].name = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                gongfuDefs[i].description = new String(descBytes, "UTF-8");
                gongfuDefs[i].amount = in.readByte();
                gongfuDefs[i].price = in.readShort();
                gongfuDefs[i].kind = in.readByte();
                gongfuDefs[i].maxStack = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("gongfu data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads fighter.dat. The sixteen stat slots are filled in file order around three text fields:
     * slot 0 follows the info text, slots 1 to 6 follow the skill list, slots 7 to 15 follow the
     * title. Skill and item lists are comma-separated numbers.
     */
    public void loadFighterData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try {
            short length = in.readShort();
            GameData.fighterNames = new String[length];
            GameData.fighterTitles = new String[length];
            GameData.fighterInfo = new String[length];
            GameData.fighterIds = new int[length];
            GameData.fighterStats = new short[length][16];
            GameData.fighterSkills = new byte[length][];
            GameData.fighterItems = new byte[length][];
            for (int i = 0; i < length; i++) {
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.fighterNames[i] = new String(nameBytes, "UTF-8");
                byte[] infoBytes = new byte[in.readShort()];
                in.read(infoBytes);
                GameData.fighterInfo[i] = new String(infoBytes, "UTF-8");
                GameData.fighterStats[i][0] = in.readByte();
                byte[] skillBytes = new byte[in.readShort()];
                in.read(skillBytes);
                String skillText = new String(skillBytes, "UTF-8");
                // The literal text "null" marks an absent list and is stored as a null array.
                if (!skillText.equals("null")) {
                    String[] parts = Callback.split(skillText, ",");
                    GameData.fighterSkills[i] = new byte[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        GameData.fighterSkills[i][k] = (byte) Callback.parseInt(parts[k]);
                    }
                } else {
                    GameData.fighterSkills[i] = null;
                }
                GameData.fighterStats[i][1] = in.readByte();
                GameData.fighterStats[i][2] = in.readByte();
                GameData.fighterStats[i][3] = in.readShort();
                GameData.fighterStats[i][4] = in.readByte();
                GameData.fighterStats[i][5] = in.readByte();
                GameData.fighterStats[i][6] = in.readByte();
                byte[] titleBytes = new byte[in.readShort()];
                in.read(titleBytes);
                GameData.fighterTitles[i] = new String(titleBytes, "UTF-8");
                GameData.fighterStats[i][7] = in.readByte();
                GameData.fighterStats[i][8] = in.readByte();
                GameData.fighterStats[i][9] = in.readByte();
                GameData.fighterStats[i][10] = in.readByte();
                GameData.fighterStats[i][11] = in.readByte();
                GameData.fighterStats[i][12] = in.readByte();
                GameData.fighterStats[i][13] = in.readByte();
                GameData.fighterStats[i][14] = in.readByte();
                GameData.fighterStats[i][15] = in.readByte();
                byte[] itemBytes = new byte[in.readShort()];
                in.read(itemBytes);
                String itemText = new String(itemBytes, "UTF-8");
                if (!itemText.equals("null")) {
                    String[] parts = Callback.split(itemText, ",");
                    GameData.fighterItems[i] = new byte[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        GameData.fighterItems[i][k] = (byte) Callback.parseInt(parts[k]);
                    }
                } else {
                    GameData.fighterItems[i] = null;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("fighter data error!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads skill.dat. Four list fields (buffs, debuffs, hit frames, powers) are comma-separated
     * text, with "null" for none, followed by animation, cost and growth values in fixed order.
     */
    public void loadSkillData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
        try {
            short length = in.readShort();
            skillDefs = new Item[length];
            for (int i = 0; i < skillDefs.length; i++) {
                skillDefs[i] = new Item();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                skillDefs[i].name = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                skillDefs[i].description = new String(descBytes, "UTF-8");
                skillDefs[i].targetType = in.readByte();
                skillDefs[i].icon = in.readByte();
                skillDefs[i].hitType = in.readByte();
                skillDefs[i].targetMode = in.readByte();
                skillDefs[i].effect = in.readByte();
                skillDefs[i].usable = in.readByte();
                byte[] requiredBytes = new byte[in.readShort()];
                in.read(requiredBytes);
                String requiredText = new String(requiredBytes, "UTF-8");
                if (!requiredText.equals("null")) {
                    String[] parts = Callback.split(requiredText, ",");
                    skillDefs[i].buffData = new short[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        skillDefs[i].buffData[k] = (short) Callback.parseInt(parts[k]);
                    }
                } else {
                    skillDefs[i].buffData = null;
                }
                byte[] blockedBytes = new byte[in.readShort()];
                in.read(blockedBytes);
                String blockedText = new String(blockedBytes, "UTF-8");
                if (!blockedText.equals("null")) {
                    String[] parts = Callback.split(blockedText, ",");
                    skillDefs[i].debuffData = new short[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        skillDefs[i].debuffData[k] = (short) Callback.parseInt(parts[k]);
                    }
                } else {
                    skillDefs[i].debuffData = null;
                }
                byte[] typeBytes = new byte[in.readShort()];
                in.read(typeBytes);
                String typeText = new String(typeBytes, "UTF-8");
                if (!typeText.equals("null")) {
                    String[] parts = Callback.split(typeText, ",");
                    skillDefs[i].hitFrames = new byte[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        skillDefs[i].hitFrames[k] = (byte) Callback.parseInt(parts[k]);
                    }
                } else {
                    skillDefs[i].hitFrames = null;
                }
                byte[] levelBytes = new byte[in.readShort()];
                in.read(levelBytes);
                String levelText = new String(levelBytes, "UTF-8");
                if (!levelText.equals("null")) {
                    String[] parts = Callback.split(levelText, ",");
                    skillDefs[i].powers = new short[parts.length];
                    for (int k = 0; k < parts.length; k++) {
                        skillDefs[i].powers[k] = (short) Callback.parseInt(parts[k]);
                    }
                } else {
                    skillDefs[i].powers = null;
                }
                skillDefs[i].animType = in.readByte();
                skillDefs[i].animation = in.readByte();
                skillDefs[i].baseCost = in.readShort();
                skillDefs[i].growthType = in.readByte();
                skillDefs[i].growth = in.readByte();
                skillDefs[i].costPerLevel = in.readShort();
                skillDefs[i].extra = in.readByte();
                skillDefs[i].element = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("skill data error!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Mode 0 takes the cost from the shared battle energy and keeps it within 0..999; a negative
     * cost therefore adds energy. Other modes compute the cost but change nothing.
     */
    void applySkillCost(Hero caster, Item skill, int level, int mode) {
        short cost = calcSkillCost(caster, skill, level);
        if (mode == 0) {
            BattleScene.energy -= cost;
            BattleScene.energy = Math.max(0, BattleScene.energy);
            BattleScene.energy = Math.min(999, BattleScene.energy);
        }
    }

    /**
     * Cost is the base plus costPerLevel for each level above zero, with the per-level part pushed
     * further from zero for a negative base. Example: base 20, 5 per level, level 2 gives 30;
     * learning skill 10 at level 1 with base 3 and 1 per level lowers it to 26. Skills 33, 52 and
     * 64 reduce only skills of element 2, 1 and 3.
     */
    short calcSkillCost(Hero caster, Item skill, int level) {
        int cost;
        if (skill.baseCost < 0) {
            cost = skill.baseCost - skill.costPerLevel * Math.max(level, 0);
        } else {
            cost = skill.baseCost + skill.costPerLevel * Math.max(level, 0);
        }
        // learned passive skills reduce the cost
        if (caster.learnedSkills != null) {
            for (int i = 0; i < caster.learnedSkills.length; i++) {
                switch (caster.learnedSkills[i][0]) {
                    case 10:
                        cost -= skillDefs[10].baseCost + skillDefs[10].costPerLevel * caster.learnedSkills[i][1];
                        break;
                    case 33:
                        if (skill.element == 2) {
                            cost -= skillDefs[33].baseCost + skillDefs[33].costPerLevel * caster.learnedSkills[i][1];
                        }
                        break;
                    case 52:
                        if (skill.element == 1) {
                            cost -= skillDefs[52].baseCost + skillDefs[52].costPerLevel * caster.learnedSkills[i][1];
                        }
                        break;
                    case 64:
                        if (skill.element == 3) {
                            cost -= skillDefs[64].baseCost + skillDefs[64].costPerLevel * caster.learnedSkills[i][1];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return (short) cost;
    }

    /**
     * Kinds 6, 7 and 8 set buff rows 0, 1 and 2 to {3, 30}; other kinds do nothing. The hero's
     * buff array must have at least three rows.
     */
    void setHelpFlag(byte kind, Hero hero) {
        switch (kind) {
            case 6:
                hero.battleBuffs[0][0] = 3;
                hero.battleBuffs[0][1] = 30;
                break;
            case 7:
                hero.battleBuffs[1][0] = 3;
                hero.battleBuffs[1][1] = 30;
                break;
            case 8:
                hero.battleBuffs[2][0] = 3;
                hero.battleBuffs[2][1] = 30;
                break;
            default:
                break;
        }
    }

    /**
     * Clears hero state by kind. Kinds 1 and 9 revive with at least 1 hp and a reset pose, and
     * kind 9 also returns the hero home and clears all status and buff flags. Kinds 2 to 5 clear
     * one status row (3 and 5 both clear row 1), 10 clears buffs, and 11 clears statuses.
     */
    void resetHeroState(byte kind, Hero hero) {
        switch (kind) {
            case 1:
                hero.hp = hero.hp < 1 ? 1 : hero.hp;
                hero.drawEnabled = true;
                hero.hpTimer = 0;
                hero.frameIndex = 0;
                hero.hpFrame = 0;
                hero.statusTicks = 0;
                hero.gotoState((byte) 0);
                break;
            case 2:
                hero.statusFlags[0][0] = 0;
                break;
            case 3:
                hero.statusFlags[1][0] = 0;
                break;
            case 4:
                hero.statusFlags[2][0] = 0;
                break;
            case 5:
                hero.statusFlags[1][0] = 0;
                break;
            case 9:
                hero.hp = hero.hp < 1 ? 1 : hero.hp;
                hero.drawEnabled = true;
                hero.restoreHome();
                hero.gotoState((byte) 0);
                for (int i = 0; i < hero.statusFlags.length; i++) {
                    hero.statusFlags[i][0] = 0;
                }
                for (int i = 0; i < hero.battleBuffs.length; i++) {
                    hero.battleBuffs[i][0] = 0;
                }
                break;
            case 10:
                for (int i = 0; i < hero.battleBuffs.length; i++) {
                    hero.battleBuffs[i][0] = 0;
                }
                break;
            case 11:
                for (int i = 0; i < hero.statusFlags.length; i++) {
                    hero.statusFlags[i][0] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads this map's monsters from a table named by the two-digit map id, for example map 7 uses
     * "07" and map 15 uses "15". Each source row gives {kind, x, y, direction}; a direction of -1
     * makes an idle monster, anything else a patroller starting at a random point of its walk.
     */
    public void loadPatrolMonsters() {
        patrolMonsters = null;
        short[][] data = loadShortTable((mapRenderer.mapId < 10 ? "0" : "") + mapRenderer.mapId, 0);
        if (data == null) {
            return;
        }
        patrolMonsters = new short[data.length][8];
        for (int i = 0; i < patrolMonsters.length; i++) {
            patrolMonsters[i][7] = data[i][0];
            patrolMonsters[i][0] = data[i][1];
            patrolMonsters[i][1] = data[i][2];
            if (data[i][3] == -1) {
                patrolMonsters[i][2] = 0;
                patrolMonsters[i][3] = 0;
            } else {
                patrolMonsters[i][2] = data[i][3];
                // Source direction 1 maps to 3 and 2 to 0; other values are kept. Update moves
                // directions 0, 1, 2 and 3 along +x, -x, +y and -y.
                switch (patrolMonsters[i][2]) {
                    case 1:
                        patrolMonsters[i][2] = 3;
                        break;
                    case 2:
                        patrolMonsters[i][2] = 0;
                        break;
                    default:
                        break;
                }
                patrolMonsters[i][3] = 1;
                // A random starting step of 0..12 is pre-applied along directions 0 and 2 (four
                // pixels per step), spreading patrollers over their route.
                patrolMonsters[i][4] = (short) randomUpTo(12);
                switch (patrolMonsters[i][2]) {
                    case 0:
                        patrolMonsters[i][0] += patrolMonsters[i][4] * 4;
                        break;
                    case 2:
                        patrolMonsters[i][1] += patrolMonsters[i][4] * 4;
                        break;
                    default:
                        break;
                }
            }
            patrolMonsters[i][5] = (short) randomUpTo(2);
        }
    }

    /**
     * Returns one chase step as the distance divided by speed, with (1, 1) when both parts round
     * to zero. Example: from (100, 100) to (120, 100) at speed 10 gives (2, 0).
     */
    public static short[] stepTowards(int ax, int ay, int bx, int by, int speed) {
        short[] result = new short[2];
        result[0] = (short) ((bx - ax) / speed);
        result[1] = (short) ((by - ay) / speed);
        if (result[0] == 0 && result[1] == 0) {
            result[0] = 1;
            result[1] = 1;
        }
        return result;
    }

    /**
     * Moves each patrol monster through its states and starts a battle on contact. Nothing moves
     * while a scene script holds control, while paused, or while a callback is busy. A chase that
     * loses the player drops the monster to idle, where it waits without patrolling.
     */
    public void updatePatrolMonsters() {
        if (patrolMonsters == null) {
            return;
        }
        if (GameState.sceneId != -1 && !GameState.inControl || pauseFlag || Callback.busy) {
            return;
        }
        // The player's reference point is offset 8 pixels right and 8 up from the NPC position.
        int actorX = npcs[activeIndex].posX + 8;
        int actorY = npcs[activeIndex].posY - 8;
        // node state: 0 idle, 1 patrolling, 2 chasing, 3 caught, 4 done
        for (int i = 0; i < patrolMonsters.length; i++) {
            if (patrolMonsters[i][3] != 4) {
                switch (patrolMonsters[i][3]) {
                    case 0:
                        // Detection uses a square of under 31 pixels each way around the player; a
                        // detected monster starts chasing with divisor 10.
                        if (Math.abs(patrolMonsters[i][0] - actorX) < 31 && Math.abs(patrolMonsters[i][1] - actorY) < 31) {
                            patrolMonsters[i][3] = 2;
                            patrolMonsters[i][6] = 10;
                        }
                        break;
                    case 1: {
                        int dx = patrolMonsters[i][2] == 0 ? 1 : patrolMonsters[i][2] == 1 ? -1 : 0;
                        int dy = patrolMonsters[i][2] == 2 ? 1 : patrolMonsters[i][2] == 3 ? -1 : 0;
                        patrolMonsters[i][0] += 4 * dx;
                        patrolMonsters[i][1] += 4 * dy;
                        // After more than 12 steps (52 pixels) the counter restarts and ^= 1
                        // reverses the direction, swapping 0 with 1 and 2 with 3.
                        if (++patrolMonsters[i][4] > 12) {
                            patrolMonsters[i][4] = 0;
                            patrolMonsters[i][2] ^= 1;
                        }
                        if (Math.abs(patrolMonsters[i][0] - actorX) < 31 && Math.abs(patrolMonsters[i][1] - actorY) < 31) {
                            patrolMonsters[i][3] = 2;
                            patrolMonsters[i][6] = 10;
                        }
                        break;
                    }
                    case 2:
                        if (Math.abs(patrolMonsters[i][0] - actorX) < 31 && Math.abs(patrolMonsters[i][1] - actorY) < 31) {
                            short[] delta = stepTowards(patrolMonsters[i][0], patrolMonsters[i][1], actorX, actorY,
                                    patrolMonsters[i][6]);
                            // The divisor drops by one per frame down to 1, so the chase speeds up
                            // until it closes the whole gap in one step.
                            if (patrolMonsters[i][6] > 1) {
                                patrolMonsters[i][6]--;
                            }
                            patrolMonsters[i][0] += delta[0];
                            patrolMonsters[i][1] += delta[1];
                            // Contact needs the monster within 5 pixels, the field screen (state
                            // 7) active, and the player resting on a grid cell, so a battle never
                            // starts mid-step.
                            if (Math.abs(patrolMonsters[i][0] - actorX) < 5 && Math.abs(patrolMonsters[i][1] - actorY) < 5
                                    && GameCanvas.screenState == 7
                                    && npcs[activeIndex].posX == npcs[activeIndex].gridX
                                    && npcs[activeIndex].posY == npcs[activeIndex].gridY + 1) {
                                patrolMonsters[i][3] = 3;
                                enterBattle(patrolMonsters[i][7]);
                            }
                            break;
                        }
                        // The player left the detection square: the monster idles from here on.
                        patrolMonsters[i][3] = 0;
                        break;
                    // A caught monster is marked done on the next update, and done monsters are
                    // neither moved nor drawn.
                    case 3:
                        patrolMonsters[i][3] = 4;
                        break;
                    default:
                        break;
                }
                // The animation frame cycles 0, 1, 2.
                if (++patrolMonsters[i][5] >= 3) {
                    patrolMonsters[i][5] = 0;
                }
            }
        }
    }

    /**
     * Kind 2 uses one monster image and every other kind another; the frame picks a 16-pixel-wide
     * cell, and depth y + 30 sorts monsters with other field sprites.
     */
    public void drawPatrolMonsters() {
        if (patrolMonsters != null && !pauseFlag && GameState.inControl) {
            for (int i = 0; i < patrolMonsters.length; i++) {
                if (patrolMonsters[i][3] != 4) {
                    SpritePool.addImageRegion(patrolMonsters[i][7] == 2 ? 18 : 369, patrolMonsters[i][0] - 8,
                            patrolMonsters[i][1] - 4, 16 * patrolMonsters[i][5], 0, 16, 38, 36, (byte) 0, patrolMonsters[i][1] + 30);
                }
            }
        }
    }

    /**
     * Reads a table of short rows from packed data: a short row count, then per row a byte column
     * count and that many shorts. Type 0 and 1 choose the data source. Failing to open returns
     * null; a read error keeps the rows read so far.
     */
    public short[][] loadShortTable(String name, int type) {
        DataInputStream in = null;
        try {
            switch (type) {
                case 0:
                    in = new DataInputStream(new ByteArrayInputStream(SpritePool.loadBombData(name)));
                    break;
                case 1:
                    in = new DataInputStream(new ByteArrayInputStream(SpritePool.loadDeckData(name)));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        if (in == null) {
            return null;
        }
        short[][] result = null;
        try {
            short rowCount = in.readShort();
            result = new short[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                byte columnCount = in.readByte();
                result[i] = new short[columnCount];
                for (int j = 0; j < columnCount; j++) {
                    result[i][j] = in.readShort();
                }
            }
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads up to 15 indexed tables: a byte count, then per entry its slot index, a row count and
     * seven bytes per row. Slots not listed stay null, and a missing resource returns null.
     */
    public byte[][][] readByteTable3(String filename) {
        InputStream resource = getClass().getResourceAsStream(filename);
        if (resource == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(resource);
        byte[][][] data = null;
        try {
            byte count = in.readByte();
            data = new byte[15][][];
            for (int i = 0; i < count; i++) {
                byte index = in.readByte();
                byte rowCount = in.readByte();
                data[index] = new byte[rowCount][7];
                for (int j = 0; j < rowCount; j++) {
                    for (int k = 0; k < 7; k++) {
                        data[index][j][k] = in.readByte();
                    }
                }
            }
            in.close();
            return data;
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A short count followed by that many four-byte rows.
     */
    public byte[][] readByteTable4(String filename) {
        InputStream resource = getClass().getResourceAsStream(filename);
        if (resource == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(resource);
        byte[][] data = null;
        try {
            short count = in.readShort();
            data = new byte[count][4];
            for (int i = 0; i < count; i++) {
                data[i][0] = in.readByte();
                data[i][1] = in.readByte();
                data[i][2] = in.readByte();
                data[i][3] = in.readByte();
            }
            in.close();
            return data;
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A byte count of rows, each a byte giving its length in groups of five followed by that many
     * bytes.
     */
    public byte[][] readByteTable5(String filename) {
        InputStream resource = getClass().getResourceAsStream(filename);
        if (resource == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(resource);
        byte[][] data = null;
        try {
            byte count = in.readByte();
            data = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = in.readByte() * 5;
                data[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    data[i][j] = in.readByte();
                }
            }
            in.close();
            return data;
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Makes every NPC unhidden again; npcs must be loaded.
     */
    static void clearTalkFlags() {
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].hidden = false;
        }
    }

    /**
     * Lays out the 6x6 star grid with columns colGap apart and rows rowGap apart, starting 200
     * pixels down, each with random jitter, a random look of 0..4 and an upward speed of 10 plus
     * up to speedJitter. Skill 29's values (28, 50, 20, 15, 13) give x 0..265 and y 200..360.
     */
    public void spawnStars(int rowGap, int colGap, int yJitter, int xJitter, int speedJitter) {
        for (int i = 0; i < starSpeeds.length; i++) {
            starSpeeds[i] = 0;
        }
        for (int r = 0; r < starRows; r++) {
            for (int c = 0; c < starColumns; c++) {
                starPositions[r * starColumns + c][0] = (short) (c * colGap + randomUpTo(xJitter));
                starPositions[r * starColumns + c][1] = (short) (r * rowGap + randomUpTo(yJitter) + 200);
                starKinds[r * starColumns + c] = (short) randomUpTo(4);
                starSpeeds[r * starColumns + c] = (short) (10 + randomUpTo(speedJitter));
            }
        }
    }

    /**
     * Moves each star up by its own speed per call.
     */
    public void moveStars() {
        for (int r = 0; r < starRows; r++) {
            for (int c = 0; c < starColumns; c++) {
                starPositions[r * starColumns + c][1] -= starSpeeds[r * starColumns + c];
            }
        }
    }

    /**
     * Until frame 110 it blacks out the view and raises three layered strips from the bottom,
     * shrinking 30 pixels a frame (162 at frame 98, 12 at frame 103), then tiles a 7x5 pattern
     * from image 122 starting at (x, y).
     */
    public void drawFadeGrid(int x, int y) {
        if (animFrame < 110) {
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, 0, 2000);
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY + 320, 240,
                    162 - (animFrame - 98) * 30, true, 36, 6697779, 2000);
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY + 320, 240,
                    161 - (animFrame - 98) * 30, true, 36, 10066329, 2000);
            SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY + 320, 240,
                    160 - (animFrame - 98) * 30, true, 36, 16777215, 2000);
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 7; c++) {
                    SpritePool.addImageRegion(122, x + c * 40, y + r * 15, 0, 17, 58, 27, 20, (byte) 0, 2000);
                }
            }
        }
    }

    /**
     * Each star's look selects one of five source rectangles of image 122; the stars move after
     * they are drawn, so the positions spawned at frame 98 are the first shown.
     */
    public void drawStars() {
        int[][] frames = { { 0, 45, 14, 18 }, { 15, 45, 23, 22 }, { 39, 45, 19, 13 }, { 39, 59, 12, 8 },
                { 52, 58, 6, 10 } };
        for (int i = 0; i < starCount; i++) {
            SpritePool.addImageInts(122, starPositions[i][0], starPositions[i][1], frames[starKinds[i]], 20, (byte) 0, 9000);
        }
        moveStars();
    }

    /**
     * Places the moon above the screen, resets its frame and ring, and adds a repeating effect at
     * the same point.
     */
    public void startMoon() {
        moonActive = true;
        moonX = 135;
        moonY = -69;
        moonFrame = 0;
        moonRingGrowth = 0;
        EffectManager.addEffectWithRepeat(MapRenderer.viewX + 135, MapRenderer.viewY + 69, 23, 0, 9999, 1, 1);
    }

    public void drawMoon(int x, int y, int depth) {
        if (!moonActive) {
            return;
        }
        // After 42 frames it stops drawing but stays active until startMoon runs again.
        if (++moonFrame > 42) {
            return;
        }
        int width = SpritePool.getImage(290).getWidth();
        SpritePool.addShapeChecked((byte) 1, x, y, 240, 320, true, 20, 0, depth);
        if (moonFrame <= 25) {
            moonX = 135;
            // The moon falls 10 pixels a frame over frames 2 to 6 and 4 over frames 7 and 8, then
            // bobs by one pixel on the global tick. From -69 it reaches -19, then -11.
            if (moonFrame < 7 && moonFrame > 1) {
                moonY += 10;
            } else if (moonFrame < 9 && moonFrame > 6) {
                moonY += 4;
            } else {
                byte[] wobble = { 1, 1, -1, -1 };
                moonY += wobble[GameMIDlet.tickCount % 4];
            }
            SpritePool.addImage(290, x + moonX, y + moonY, 20, (byte) 0, depth);
            // A flipped copy is placed one image width to the right, making a symmetric pair.
            SpritePool.addImage(290, x + moonX + width, y + moonY, 20, (byte) 1, depth);
            SpritePool.addShapeChecked((byte) 1, x + moonX, y + moonY + 64, 16, 16, true, 20, 0, depth);
            SpritePool.addImageRegion(290, x + 188, y + 99, 0, 67, 14, 14, 20, (byte) 0, depth);
            SpritePool.addImageRegion(290, x + 20, y + 35, 0, 67, 14, 14, 20, (byte) 0, depth);
            SpritePool.addImageRegion(290, x + 66, y + 75, 0, 67, 14, 14, 20, (byte) 0, depth);
        }
        // From frame 26 an expanding ring grows 10, 25 and 50 pixels at frames 28, 30 and 32, a
        // full-screen flash follows at 33 and 34 (resetting the battle scroll at 33), and frames
        // 35 to 42 fade through the colour table.
        if (moonFrame > 25) {
            switch (moonFrame) {
                case 28:
                    moonRingGrowth = 10;
                    break;
                case 30:
                    moonRingGrowth = 25;
                    break;
                case 32:
                    moonRingGrowth = 50;
                    break;
                default:
                    break;
            }
            if (moonFrame <= 32) {
                SpritePool.addShapeChecked((byte) 1, x, y, 240, 320, true, 20, 0, depth);
                SpritePool.addShapeFlagged((byte) 2, x - 522, y - 731, 781 + moonRingGrowth, 1085 + moonRingGrowth, 0, 360, true,
                        20, 16777215, depth);
                SpritePool.addShapeFlagged((byte) 2, x - 522, y - 731, 777 - moonRingGrowth, 1081 - moonRingGrowth, 0, 360, true,
                        20, 0, depth);
            } else if (moonFrame > 32 && moonFrame <= 34) {
                SpritePool.addShapeChecked((byte) 1, x, y, 240, 320, true, 20, 16777215, depth);
                if (moonFrame == 33) {
                    BattleScene.resetScroll();
                }
            } else {
                int[] colors = { -1, -570425345, -1426063361, -1996488705, 1728053247, 1157627903, 587202559,
                        301989887, 301989887, 16777215 };
                SpritePool.addRectSlot(MapRenderer.viewX, MapRenderer.viewY, 240, 320, colors[(moonFrame - 35) % 10],
                        9000);
            }
        }
    }

    /**
     * Starts the falling-bar overlay with one column per image width and random start heights
     * 420..619. The column array is allocated only when the image is narrower than the screen; a
     * 40-pixel image gives 7 columns.
     */
    public void startBar() {
        pieceActive = true;
        pieceTick = 0;
        int width = SpritePool.getImage(400).getWidth();
        if (240 > width) {
            pieceYs = new int[240 / width + 1];
        }
        for (int i = 0; i < pieceYs.length; i++) {
            pieceYs[i] = 420 + rng.nextInt(200);
        }
    }

    /**
     * Each of 21 frames blacks out the screen and moves every column up 30 pixels; a column that
     * reaches the top restarts at 320..469. After more than 20 ticks the effect switches off.
     */
    public void drawBar(int depth) {
        if (!pieceActive) {
            return;
        }
        int duration = 20;
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, 0, depth);
        int width = SpritePool.getImage(400).getWidth();
        int columns = 240 / width + 1;
        for (int i = 0; i < columns; i++) {
            SpritePool.addImage(400, width * i, pieceYs[i] + MapRenderer.viewY, 20, (byte) 0, depth);
            if (pieceYs[i] > 0) {
                pieceYs[i] -= 30;
            } else {
                pieceYs[i] = 320 + rng.nextInt(150);
            }
        }
        if (++pieceTick > duration) {
            pieceActive = false;
        }
    }

    /**
     * Starts the 42-frame title banner showing titleLines[kind]. The position and colours are not
     * reset here, only when a banner finishes.
     */
    public static void startTitle(int kind) {
        titleActive = true;
        titleFrame = 0;
        titleStep = kind;
        titleIndex = titleStep;
    }

    /**
     * Restores the banner's starting position and colours and stops it; drawTitle calls this when
     * a banner ends.
     */
    public void resetTitle() {
        titleActive = false;
        titleColor = 14586888;
        titleShadowColor = 14586888;
        titleOuterShadowColor = 14586888;
        titleX = -40;
        titleY = 17;
    }

    /**
     * Draws one frame of the title banner: a black box 70 pixels high between frames 2 and 40
     * (otherwise a 25-pixel strip 22 lower), a scrolling texture, and the line sliding across.
     * When 42 frames are done it resets and fires the finish callback.
     */
    public void drawTitle(int x, int y, int depth) {
        if (!titleActive) {
            return;
        }
        int duration = 42;
        int height;
        if (titleFrame >= 2 && titleFrame <= duration - 2) {
            height = 70;
        } else {
            height = 25;
            y += 22;
        }
        SpritePool.addShapeChecked((byte) 1, x, y, 240, height, true, 20, 0, depth);
        SpritePool.addShapeChecked((byte) 1, x - 1, y, 242, height - 1, false, 20, 16777215, depth);
        int tiles = 2;
        int bands = 1;
        int bandHeight = height;
        // A box taller than the texture is split into two bands of half height, the second shifted
        // 58 pixels so the bands do not line up.
        if (height > SpritePool.getImage(399).getHeight()) {
            bands = 2;
            bandHeight = height / 2;
        }
        for (int b = 0; b < bands; b++) {
            // The texture scrolls 20 pixels per tick and wraps every 176 pixels; two tiles cover
            // the 240-pixel width.
            int offset = -((GameMIDlet.tickCount * 20 + 58 * b) % 176) + MapRenderer.viewX;
            int bandY = bandHeight * b + y;
            for (int t = 0; t < tiles; t++) {
                SpritePool.addImageRegion(399, offset + t * 176, bandY, 0, 0, 176, bandHeight, 20, (byte) 0, depth);
            }
        }
        // The text eases in from x -40: +16, +12, +8 and +4 over frames 5 to 12 bring it to 0,
        // then after a hold it speeds up: 2, 6 and 12 by frame 22, 26 by 28, 56 by 32 and 136 by
        // 36, and out to the right with +40 steps. A shadow colour of -1 skips that layer.
        switch (titleFrame) {
            case 5:
            case 6:
                titleX += 8;
                titleColor = 16702291;
                titleShadowColor = 16702291;
                titleOuterShadowColor = -1;
                break;
            case 7:
            case 8:
                titleX += 6;
                titleColor = 16777215;
                titleShadowColor = -1;
                titleOuterShadowColor = -1;
                break;
            case 9:
            case 10:
                titleX += 4;
                titleColor = 16777215;
                titleShadowColor = -1;
                titleOuterShadowColor = -1;
                break;
            case 11:
            case 12:
                titleX += 2;
                titleColor = 16777215;
                titleShadowColor = -1;
                titleOuterShadowColor = -1;
                break;
            case 17:
            case 18:
                titleX++;
                break;
            case 19:
            case 20:
                titleX += 2;
                break;
            case 21:
            case 22:
                titleColor = 16775134;
                titleShadowColor = 16702291;
                titleOuterShadowColor = -1;
                titleX += 3;
                break;
            case 23:
            case 24:
                titleColor = 16775134;
                titleShadowColor = 16702291;
                titleOuterShadowColor = -1;
                titleX++;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                titleColor = 16777215;
                titleShadowColor = 16702291;
                titleOuterShadowColor = 11889408;
                titleX += 3;
                break;
            case 29:
            case 30:
                titleX += 5;
                break;
            case 31:
            case 32:
                titleX += 10;
                break;
            case 33:
            case 34:
            case 35:
            case 36:
                titleColor = 16702291;
                titleShadowColor = 16702291;
                titleOuterShadowColor = 11889408;
                titleX += 20;
                break;
            case 37:
            case 38:
            case 39:
            case 40:
                titleColor = 16071968;
                titleShadowColor = 16071968;
                titleOuterShadowColor = -1;
                titleX += 40;
                break;
            default:
                break;
        }
        // Text is shown only from frame 4 to 37, so the final fast steps happen off-screen or
        // hidden.
        if (titleFrame > 3 && titleFrame < 38) {
            SpritePool.addText((byte) 4, titleLines[titleIndex], x + titleX, y + titleY, 20, titleColor,
                    depth + 10);
            if (titleShadowColor != -1) {
                drawTitleShadow(titleLines[titleIndex], x + titleX, y + titleY, 20, depth + 5, titleShadowColor, 1);
            }
            if (titleOuterShadowColor != -1) {
                drawTitleShadow(titleLines[titleIndex], x + titleX, y + titleY, 20, depth, titleOuterShadowColor, 2);
            }
        }
        if (++titleFrame >= duration) {
            resetTitle();
            runFinish();
        }
    }

    /**
     * Draws the text shifted right and down by offset, giving a one-sided drop shadow.
     */
    public static void drawTitleShadow(String text, int x, int y, int anchor, int depth, int color, int offset) {
        SpritePool.addText((byte) 4, text, x + offset, y, anchor, color, depth);
        SpritePool.addText((byte) 4, text, x, y + offset, anchor, color, depth);
    }

    /**
     * Any callback still waiting is run first, then the new one replaces it, so a pending
     * completion always fires.
     */
    public static void setFinish(Callback callback, String arg) {
        runFinish();
        finishCallback = callback;
        finishArg = arg;
    }

    /**
     * Runs the stored callback once with its argument and clears both; with no callback it does
     * nothing.
     */
    public static void runFinish() {
        if (finishCallback == null) {
            return;
        }
        finishCallback.onComplete(finishArg);
        finishCallback = null;
        finishArg = null;
    }
}
