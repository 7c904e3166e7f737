/*
 * Runs a turn-based battle between up to six player heroes and six enemies through a byte state
 * machine. start() fills playerUnits and enemyUnits. onKeyEvent() walks the skill (9), item (7),
 * basic-attack (21), target (4) and unit-select (16) menus, storing one command per able unit in
 * queuedCommands and queuedTargets. update() replays that queue in state 15, animates each action
 * in state 5 through performAction and applyDamage, lets enemies act in state 3 and judges the
 * outcome in state 1; paint() draws the scene and the current state's overlay. setState() records
 * prevState and zeroes menuCursor and menuScroll, which several states also use as frame counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one battle at a time. playerUnits, enemyUnits, popups, the combo queues and the energy
 * pool are static, so static helpers such as selectTargets, addPopup, startScroll and resetScroll
 * reach them without an instance. Being static, they keep their values between battles until
 * start(), reset() or resetBattle() replace them.
 */
public final class BattleScene {

    /**
     * Game object stored by the constructor. It supplies the skill cost rules (calcSkillCost,
     * applySkillCost), the battle animation frames (drawBattleFrame) and the overlays drawn from
     * update() and paint().
     */
    static GameMain host;
    GameCanvas display;
    /**
     * Six player slots indexed 0 to 5. Whenever activeIndex is below sideSize it names a slot
     * here; otherwise enemyUnits[activeIndex - sideSize] is the acting unit. The targeting code
     * treats slots 0 to 2 as the front row, with slot s standing behind slot s - 3.
     */
    static Hero[] playerUnits;
    /**
     * Enemy slots built by start(), with the same front-row (0 to 2) and back-row (3 to 5) layout
     * that the targeting code relies on.
     */
    static Hero[] enemyUnits;
    /**
     * Definition of the skill being prepared or executed. prepareSkill() sets it, or for items
     * prepareItem() sets it to skill definition 76 or 77. applyDamage, checkRepeat and the status
     * rolls all read it.
     */
    private Item currentSkill;
    /**
     * Id of the prepared skill. The values 76 and 77 mark an item action, which onKeyEvent and
     * update use to decide whether an item is used up and whether a skill cost is applied.
     */
    public byte skillId;
    private byte skillLevel;
    /**
     * Trade definition of the last item prepared. applyDamage reads its hpAmount for elements 4
     * and 6, and performAction passes its effect when skillId is 76.
     */
    private TradeInfo item;
    /**
     * Static cursor row within the visible menu window. Several states also use it as a frame
     * counter: the intro length in state 0, the result delays in state 1, and the slide-in of the
     * reward and message panels. This works because setState() and setMessage() zero it.
     */
    static int menuCursor = 0;
    /**
     * Targeting rule of the prepared action, copied from the skill or item definition.
     * selectDefaultTarget, nextTarget, prevTarget, collectTargets and drawTargetCursor all branch
     * on it.
     */
    byte targetType;
    /**
     * Targeting mode. Mode 2 limits single-target picks to front-row units unless the unit in
     * front is missing or down, and it also blocks the row toggle of type 5.
     */
    byte targetMode;
    static byte sideSize = 6;
    byte state = 0;
    byte prevState = 0;
    /**
     * Outcome written by checkBattleState(): -1 when no player unit is alive, 1 when no enemy is
     * alive. It stays 0 while the fight goes on or while any player unit still has an action left.
     */
    static int battleResult;
    /**
     * Checked by the escape item (31) and by tryEscape(). start() turns it off whenever
     * enemyRankOverride forces a tier.
     */
    static boolean canEscape = true;
    static boolean defeatAllowed = false;
    static int encounterId;
    static boolean bossFlag;
    /**
     * One-shot tier (1 to 3) that the next start() forces onto every enemy; start() then sets it
     * back to 0.
     */
    static byte enemyRankOverride = 0;
    static boolean waitFlag;
    static int battleTurns;
    static boolean paused;
    static boolean newRound;
    static boolean hideDeathMark;
    static boolean hitLanded;
    static boolean revivalDeclined;
    static final byte BATTLE_END_FLAG = 9;
    static byte pendingCommand = -1;
    public static final int SIDE_PLAYER = 0;
    public static final int SIDE_ENEMY = 1;
    public static final int SIDE_NONE_A = 2;
    public static final int SIDE_NONE_B = 3;
    public static final int SIDE_NONE_C = 4;
    Hero focusUnit;
    Hero[] targets;
    int animType;
    boolean battleFlag;
    protected static final byte ACT_NONE = -1;
    protected static final byte ACT_0 = 0;
    protected static final byte ACT_1 = 1;
    protected static final byte ACT_2 = 2;
    protected static final byte ACT_3 = 3;
    protected static final byte ACT_4 = 4;
    protected static final byte ACT_5 = 5;
    protected static final byte ACT_6 = 6;
    protected static final byte ACT_7 = 7;
    protected static final byte ACT_8 = 8;
    protected static final byte ACT_9 = 9;
    protected static final byte ACT_10 = 10;
    protected static final byte ACT_11 = 11;
    protected static final byte ACT_12 = 12;
    protected static final byte ACT_13 = 13;
    protected static final byte ACT_14 = 14;
    protected static final byte ACT_15 = 15;
    protected static final byte ACT_16 = 16;
    protected static final byte ACT_17 = 17;
    protected static final byte ACT_18 = 18;
    protected static final byte ACT_19 = 19;
    protected static final byte ACT_20 = 20;
    protected static final byte ACT_21 = 21;
    public static final short STEP_SHORT = 30;
    public static final short STEP_MEDIUM = 60;
    public static final short STEP_LONG = 90;
    public static final short SCREEN_W_A = 166;
    public static final short SCREEN_W_B = 196;
    public static final short SCREEN_W_C = 236;
    /**
     * Home coordinates for twelve slots. Entries 0 to 5 are enemy slots and 6 to 11 player slots,
     * since start() places players at index 6 + i. Combo labels read entry i for enemy targets and
     * i + 6 for player targets, and the dash of animType 1 reads entries 1 and 7.
     */
    public int[][] slotPositions = new int[][]{{68, 170}, {78, 216}, {73, 264}, {25, 170}, {32, 216}, {22, 263}, {168, 172}, {172, 217}, {165, 263}, {211, 172}, {218, 217}, {213, 267}};
    byte teamMemberCount = 0;
    /**
     * One row per queued command, in selection order. Column 0 holds the skill id (76 for an
     * item). Column 1 holds the skill level or, for items, the item id. Column 2 holds the acting
     * player slot. Six rows match the six player slots.
     */
    byte[][] queuedCommands = new byte[6][3];
    /**
     * Hero[] target lists parallel to queuedCommands. One is appended when a command is confirmed,
     * state 15 reads them back by index, and undoCommand removes the last one.
     */
    Vector queuedTargets = new Vector();
    /**
     * Next free row of queuedCommands while commands are being chosen; it is zeroed once every
     * able unit has a command.
     */
    byte queueIndex = 0;
    /**
     * Next queued command to execute in state 15. advanceTurn compares it with activeCount to
     * decide whether more commands remain, and resets it to 0 afterwards.
     */
    byte executeIndex = 0;
    static boolean returningFromBattle = false;
    /**
     * For each player slot and each menu tab (0 skills, 1 items, 2 basic attack), the saved cursor
     * and scroll; -1 means nothing saved. Every save first clears the unit's other tabs, so at
     * most one tab per unit holds a position.
     */
    byte[][][] savedMenuPositions = new byte[6][3][2];
    /**
     * Heroes playing the teleport-home animation after a moving action; updateReturns drives them
     * on each update().
     */
    Vector returningUnits = new Vector();
    int returnPhase;
    int returnTick;
    /**
     * Energy cost of each learned skill of the unit whose menu is open, in learnedSkills order.
     * computeSkillCosts fills it before the skill menu opens, and drawSkillList prints the values
     * beside each usable skill.
     */
    short[] skillCosts = new short[12];
    int panelStyle = 6;
    /**
     * Number of menu rows visible at once. The cursor moves within 0 to lineCount - 1, and
     * menuScroll covers the rest of the list.
     */
    byte lineCount = 5;
    byte menuScroll = 0;
    byte textHeight = (byte) GameCanvas.fontHeight;
    int rowHeight = 25;
    boolean rowDisabled = false;
    /**
     * Inventory entries shown in the item menu (short[] with item id at 0 and count at 1), rebuilt
     * by buildItemList.
     */
    Vector itemEntries = new Vector();
    byte itemListRows = 5;
    /**
     * Slot chosen in the target picker. Whether it indexes playerUnits or enemyUnits depends on
     * targetType and on the acting side, as collectTargets shows.
     */
    int targetIndex;
    /**
     * Frame counter of the current attack animation. applyDamage compares it with the skill's
     * hitFrames and increments it on every call; endAction and checkRepeat reset it to 0.
     */
    private int effectFrame;
    static boolean newTurn;
    /**
     * Step of performAction's per-action sequence. tickStatus sets -1 for a skipped turn and -2
     * for a held one, and checkRepeat sets 4 for a repeated strike.
     */
    static int actionPhase = 0;
    static int curPhase;
    public static final byte KEY_INVALID = -2;
    public static final byte KEY_NONE = -1;
    public static final byte KEY_UP = 0;
    public static final byte KEY_DOWN = 1;
    public static final byte KEY_LEFT = 2;
    public static final byte KEY_RIGHT = 3;
    public static final byte KEY_FIRE = 4;
    public static final byte KEY_SELECT = 5;
    public static final byte KEY_BACK = 6;
    public static final byte KEY_SPARE = 7;
    public static final byte KEY_EXTRA = 8;
    boolean enabled = true;
    boolean repeatAction;
    byte auxState;
    static boolean specialActive = false;
    static byte bonusLevel = 0;
    /**
     * resetBattle redraws this as a random value from 30 to 70.
     */
    static byte encounterThreshold = 120;
    public static final byte KEY_A = 1;
    public static final byte KEY_B = 2;
    public static final byte KEY_C = 3;
    public static final byte KEY_D = 4;
    public static final byte KEY_E = 5;
    public static final byte KEY_F = 7;
    public static final byte KEY_G = 8;
    public static final byte KEY_H = 9;
    public static final byte KEY_I = 10;
    public static final byte KEY_J = 11;
    public static final byte KEY_K = 12;
    public static final byte KEY_L = 13;
    public static final byte KEY_M = 101;
    public static final byte KEY_N = 102;
    public static final byte KEY_O = 103;
    /**
     * Number of frames an entry of bonusEffects stays at the head of the queue.
     */
    int bonusDuration = 15;
    static byte goldCombos = 0;
    static byte expCombos = 0;
    static byte extraCombos = 0;
    /**
     * Reward steps already paid since the last reset. countCombos pays at most one step per target
     * slot per call, at 6, 12, 18, 24 and 30 hits for experience and 40 for gold.
     */
    short comboStage = 0;
    /**
     * Set by advanceTurn once a command queue has finished. checkBattleState runs checkGroupCombo
     * only while this is set and every player has acted, and checkGroupCombo clears it.
     */
    boolean comboPending = false;
    static final byte BONUS_GOLD = 0;
    static final byte BONUS_EXP = 1;
    static final byte BONUS_EXTRA = 2;
    /**
     * Queue of int[]{x, y, kind, tick, z} reward effects. Only the head is advanced, so the
     * effects play one after another.
     */
    static Vector bonusEffects = new Vector();
    /**
     * Combo labels as int[]{x, y, value, tick, z}, drawn by drawComboLabels. All entries advance
     * together, and each is removed once its tick passes labelDuration.
     */
    static Vector comboLabels = new Vector();
    int labelDuration = 14;
    /**
     * For each target slot, the number of distinct attackers that landed at least one hit, counted
     * by checkGroupCombo.
     */
    byte[] hitCounts = new byte[6];
    byte[] spareCounts = new byte[6];
    /**
     * For each target slot, the total hits taken from all attackers, summed by countCombos from
     * hitMatrix.
     */
    byte[] comboCounts = new byte[6];
    /**
     * hitMatrix[attacker slot][target slot] counts landed hits. recordHit adds to it, pruneHits
     * keeps only the columns of the current targets, and clearHits wipes it after a queue of
     * player commands.
     */
    short[][] hitMatrix = new short[6][6];
    /**
     * For each hit frame of the current skill, the index into targets that the hit strikes; 99
     * means the hit strikes every target. Only skills 31, 46 and 59 receive random indices.
     */
    byte[] hitTargets = new byte[20];
    /**
     * Row 0 holds horizontal and row 1 vertical offsets for the eight frames of a rising popup.
     * drawPopups removes a popup once its frame reaches the row length.
     */
    byte[][] popupOffsets = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {-20, -32, -40, -46, -50, -52, -52, -52}};
    /**
     * Offsets for the bouncing popup. The x offsets are multiplied by the popup's direction value:
     * 0 keeps it in place horizontally, 1 moves it right and -1 moves it left.
     */
    byte[][] bounceOffsets = new byte[][]{{0, 4, 8, 12, 16, 20, 24, 28}, {-35, -43, -47, -43, -35, -23, -3, 0}};
    static final byte POPUP_DAMAGE = 0;
    static final byte POPUP_HEAL = 1;
    static final byte POPUP_RESTORE = 2;
    static final byte POPUP_CRITICAL = 3;
    static final byte POPUP_BOUNCE = 4;
    static final byte POPUP_MISS = 5;
    static final byte POPUP_EXTRA = 6;
    static final byte POPUP_LAST = 7;
    /**
     * Active number popups as int[]{value, kind, x, y, frame, direction}, created by addPopup and
     * advanced by drawPopups.
     */
    static Vector popups = new Vector();
    public static final int AREA_WIDTH = 400;
    public static final int AREA_HEIGHT = 159;
    public static final int AREA_MARGIN = 2;
    int bgOffset;
    int bgHeight;
    int bgLines;
    int bgScale;
    /**
     * While true, drawBackgroundLayers keeps the floor at full scale. A special action (animType
     * 3) sets it back to true when it finishes.
     */
    static boolean bgStatic = true;
    int bgImageIndex;
    static boolean flashing = false;
    boolean bgAnimating = false;
    /**
     * Shade colours for the command panel background, chosen by fadeStep. performAction sets
     * fadeStep back to 0 when a special action ends, and a fadeStep above 5 also switches the
     * floor image.
     */
    int[] fadeColors = new int[]{0, 285212672, 1140850688, 1711276032, 1996488704, -2013265920, -2013265920, -1442840576, -16777216, -16777216, -16777216};
    int fadeStep = 0;
    static int scrollTargetX;
    static int scrollTargetY;
    /**
     * Current vertical and horizontal scroll applied to the backdrop. resetScroll moves the units
     * back up by scrollY before zeroing it.
     */
    static int scrollX;
    static int scrollY;
    static int scrollStepY;
    static int scrollStepX;
    static int scrollSteps;
    /**
     * Shared energy pool for skills. The skill menu refuses a skill whose cost is above it,
     * learned skill 16 adds to it on each hit, and skill 8 converts it into healing.
     */
    public static int energy = 0;
    /**
     * Copy of energy taken by refreshTurns at the start of each round. Once every able unit has a
     * command, energy is set back to this value before the queue executes.
     */
    public static int savedEnergy = 0;
    /**
     * Cost recorded for each queue row so undoCommand can refund it.
     */
    public static short[] energyCosts = new short[6];
    /**
     * Item id used up by each queue row, 0 for none, so undoCommand can return the item to the
     * inventory.
     */
    public static short[] usedItems = new short[6];
    /**
     * Width in pixels of the energy gauge as it slides in. At 0 the gauge is hidden; state 0 sets
     * it to 1 at frame 5, and drawEnergyBar grows it by 20 per frame.
     */
    static short gaugeSlide = 0;
    public static final byte RESOURCE_20 = 20;
    public static final byte RESOURCE_18 = 18;
    public static final byte RESOURCE_17 = 17;
    public static final byte RESOURCE_21 = 21;
    public static final byte RESOURCE_22 = 22;
    public static final byte RESOURCE_33 = 33;
    public static final byte RESOURCE_19 = 19;
    public static final byte RESOURCE_30 = 30;
    public static final byte RESOURCE_31 = 31;
    public static final byte RESOURCE_34 = 34;
    public static final byte RESOURCE_35 = 35;
    public static final byte RESOURCE_36 = 36;
    public static final byte RESOURCE_14 = 14;
    public static final byte RESOURCE_15 = 15;
    /**
     * Number of player units able to act when the queue began. advanceTurn stops replaying the
     * queue once executeIndex reaches it.
     */
    byte activeCount = 0;
    /**
     * The acting or selected unit: 0 to 5 for player slots, and 6 to 11 (sideSize + slot) for
     * enemies.
     */
    byte activeIndex = 0;
    public static boolean doubleExp = false;
    public static boolean doubleSkillExp = false;
    public static boolean doubleGold = false;
    /**
     * Loop flag for the front-row search in chooseEnemyTarget.
     */
    boolean searching = false;
    static byte previousSide;
    static byte previousSlot;
    /**
     * Set by pickActiveUnitIndex to tell whether its result is a player slot.
     */
    static boolean playerTurn;
    /**
     * Lines drawn by drawMessage in states 13 and 14, set by setMessage.
     */
    static String[] messageLines;
    /**
     * Source rectangles {x, y, width, height} in image 153 for the gold (0), experience (1) and
     * extra (2) combo icons on the reward panel.
     */
    int[][] comboIconFrames = new int[][]{{0, 11, 9, 11}, {9, 11, 11, 11}, {27, 0, 18, 16}};
    /**
     * Title image rectangles for the gold (0) and experience (1) reward panels.
     */
    int[][] titleFrames = new int[][]{{0, 0, 38, 19}, {0, 19, 38, 17}};
    int goldReward = 0;
    int expReward = 0;
    /**
     * revealedCount is how many combo icons the reward panel has already counted off; revealOffset
     * is the downward offset of the icon currently dropping away.
     */
    int revealedCount = 0;
    int revealOffset = 0;
    public static final int MAX_LEVEL = 120;
    /**
     * checkLevelUp's capped branch needs a level from MAX_LEVEL up and below this value. With both
     * at 120, no level satisfies it.
     */
    public static int levelCap = 120;
    /**
     * Set in state 19 once checkLevelUp has nothing more to report; a key press then leaves the
     * battle.
     */
    boolean resultsDone = false;

    /**
     * Keeps the game object in the static host and takes the shared canvas, which is used for
     * captions, lists and detail drawing.
     */
    public BattleScene(GameMain gameMain) {
        host = gameMain;
        display = GameCanvas.game;
    }

    /**
     * Drops both unit arrays and the prepared skill and item, and empties the combo label and
     * bonus queues. start() must run again before update() or paint(), which both index the unit
     * arrays.
     */
    public void reset() {
        playerUnits = null;
        enemyUnits = null;
        currentSkill = null;
        item = null;
        comboLabels.removeAllElements();
        bonusEffects.removeAllElements();
    }

    /**
     * Sets up a new battle. enemyIds and enemyLevels need at least sideSize entries, and -1 in
     * enemyIds marks an empty slot. Each enemy is loaded at its level, faces 0 and is placed at
     * slotPositions[i]. Player slot i follows GameMain.teamSlots, which must not be longer than
     * sideSize. The k-th non-empty team slot receives GameMain.heroes[k], faces 1 and stands at
     * slotPositions[6 + i]. For example, teamSlots {-1, 0, 1, -1, -1, -1} puts heroes[0] in slot 1
     * and heroes[1] in slot 2.
     */
    public void start(byte[] layout, byte[] enemyIds, boolean flag, byte[] enemyLevels) {
        battleFlag = flag;
        // Both flags mark the start of a round; startNextRound raises them again for every later
        // round.
        newRound = true;
        newTurn = true;
        state = 0;
        prevState = 0;
        battleResult = 0;
        waitFlag = false;
        GameMain.battleActive = true;
        battleTurns = 0;
        teamMemberCount = GameMain.countTeamMembers(GameMain.teamSlots);
        // Both offsets stay 0, so units sit exactly on their slotPositions.
        int offsetX = 0;
        int offsetY = 0;
        enemyUnits = new Hero[sideSize];
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyIds[i] != -1) {
                enemyUnits[i] = new Hero();
                // A rank override sets the tier before load() and rules out escaping. Each of the
                // three checks copies the override value 3, 2 or 1 into the tier.
                if (enemyRankOverride == 3) {
                    enemyUnits[i].tier = 3;
                    canEscape = false;
                }
                if (enemyRankOverride == 2) {
                    enemyUnits[i].tier = 2;
                    canEscape = false;
                }
                if (enemyRankOverride == 1) {
                    enemyUnits[i].tier = 1;
                    canEscape = false;
                }
                enemyUnits[i].load(enemyIds[i], false, false, enemyLevels[i]);
                // Enemies above level 109 without a tier are promoted to tier 1 after loading.
                // Their stats are recalculated and hp is set to the new maxHp.
                if (enemyUnits[i].level > 109 && enemyUnits[i].tier <= 0) {
                    enemyUnits[i].tier = 1;
                    enemyUnits[i].recalcStats();
                    enemyUnits[i].hp = enemyUnits[i].maxHp;
                }
                enemyUnits[i].facing = 0;
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                enemyUnits[i].setHome(slotPositions[i][0] + offsetX, slotPositions[i][1] + offsetY, i);
            }
        }
        // Consumed here, so the next battle uses the enemies' own tiers.
        enemyRankOverride = 0;
        playerUnits = new Hero[sideSize];
        int length = GameMain.teamSlots.length;
        byte[] order = GameMain.teamSlots;
        byte partyIndex = 0;
        // The loop runs over teamSlots; player slots past its length stay null in the new array.
        for (int i = 0; i < length; i++) {
            playerUnits[i] = null;
            if (order[i] != -1) {
                // partyIndex advances only for filled team slots, so heroes are taken in order
                // regardless of gaps in teamSlots.
                playerUnits[i] = GameMain.heroes[partyIndex];
                playerUnits[i].facing = 1;
                // Resets each hero's stage and nextState to 0, so no pose carries over from an
                // earlier battle.
                playerUnits[i].stage = 0;
                playerUnits[i].nextState = 0;
                partyIndex++;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null) {
                playerUnits[i].setHome(slotPositions[6 + i][0] + offsetX, slotPositions[6 + i][1] + offsetY, i);
            }
        }
        // Forgets every unit's remembered menu tab and cursor.
        resetSavedMenuPositions();
    }

    /**
     * Empties the command queue and its target lists and rewinds both queue indices; resetBattle
     * calls it.
     */
    public void clearCommandQueue() {
        for (int i = 0; i < queuedCommands.length; i++) {
            for (int j = 0; j < queuedCommands[i].length; j++) {
                queuedCommands[i][j] = 0;
            }
        }
        clearTargetQueue();
        queueIndex = 0;
        executeIndex = 0;
    }

    public void clearTargetQueue() {
        queuedTargets.removeAllElements();
    }

    /**
     * Marks every saved cursor and scroll as -1, meaning none saved.
     */
    public void resetSavedMenuPositions() {
        for (int i = 0; i < savedMenuPositions.length; i++) {
            for (int j = 0; j < savedMenuPositions[i].length; j++) {
                for (int k = 0; k < savedMenuPositions[i][j].length; k++) {
                    savedMenuPositions[i][j][k] = -1;
                }
            }
        }
    }

    /**
     * Clears all three tab positions of one player slot before a new one is saved. This is why the
     * unit-select state reopens only the most recently used tab.
     */
    public void resetSavedMenuPosition(int unit) {
        for (int j = 0; j < savedMenuPositions[unit].length; j++) {
            for (int k = 0; k < savedMenuPositions[unit][j].length; k++) {
                savedMenuPositions[unit][j][k] = -1;
            }
        }
    }

    /**
     * Routes a key code to the menu of the current state. Codes 50, 56, 52, 54 and 53 are the MIDP
     * number keys 2, 8, 4, 6 and 5, grouped with device-specific negative codes. Keys 2 and 8 move
     * up and down, 4 and 6 switch tabs or targets, 5 confirms, and -7 or -11 go back. Choosing a
     * command stores it and moves activeIndex to the next unit that can act. When every able unit
     * has a command, the queue starts executing in state 15.
     */
    public void onKeyEvent(int keyCode) {
        // Key 48 (MIDP number key 0) toggles the hit-point bars in every state, before the state's
        // own handling.
        if (keyCode == 48) {
            Hero.showHpBar = !Hero.showHpBar;
        }
        switch (state) {
            // Target picker, reached from the item menu (prevState 7) or the skill menu (prevState
            // 9). Going back returns to whichever menu opened it.
            case 4:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(prevState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (prevState) {
                            // Confirms an item command. Items whose skill element is 6 are used up
                            // unless a learned skill 68 saves them, with a chance of 5 + (level +
                            // 1) × 5 percent; level 1 gives 15 percent. The used item id goes into
                            // usedItems so undoCommand can give it back.
                            case 7: {
                                if (currentSkill.element == 6) {
                                    boolean consume = true;
                                    for (int i = 0; playerUnits[activeIndex].learnedSkills != null && i < playerUnits[activeIndex].learnedSkills.length; i++) {
                                        if (playerUnits[activeIndex].learnedSkills[i][0] == 68 && GameMain.randomUpTo(100) < 5 + (playerUnits[activeIndex].learnedSkills[i][1] + 1) * 5) {
                                            consume = false;
                                        }
                                    }
                                    if (consume) {
                                        GameMain.removeStack(GameMain.ownedItems, GameMain.tradeDefs, item.id, 1, false);
                                        usedItems[queueIndex] = item.id;
                                    }
                                } else if (skillId == 77) {
                                    GameMain.removeStack(GameMain.ownedItems, GameMain.tradeDefs, item.id, 1, false);
                                    usedItems[queueIndex] = item.id;
                                }
                                // Fixes the targets from the slot currently under the cursor; the
                                // command row itself was written when the item was chosen.
                                queuedTargets.addElement(collectTargets(targetType));
                                actionPhase = 0;
                                queueIndex++;
                                // gotoState(1) is the pose given to a committed unit. The
                                // unit-select state refuses any unit whose stage is 1.
                                playerUnits[activeIndex].gotoState((byte) 1);
                                int length = playerUnits.length;
                                // Looks for the next slot after activeIndex, wrapping round, whose
                                // unit is alive and still has an action. If none exists,
                                // activeIndex stays unchanged.
                                for (int i = 1; i < length; i++) {
                                    int next = (activeIndex + i) % length;
                                    if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                        activeIndex = (byte) next;
                                        break;
                                    }
                                }
                                // Once every able unit has a command, execution begins in state 15
                                // from row 0. Energy returns to the round-start snapshot, and
                                // state 15 calls applySkillCost again as each non-item command
                                // executes.
                                if (queueIndex >= countActiveUnits(playerUnits)) {
                                    setState((byte) 15);
                                    queueIndex = 0;
                                    energy = savedEnergy;
                                    break;
                                }
                                // Otherwise the unit-select state lets the player command the next
                                // unit.
                                setState((byte) 16);
                                break;
                            }
                            case 9:
                            // Confirms a skill from the skill menu (9) or the basic-attack tab
                            // (21). host.applySkillCost runs for the actor at once, and the
                            // command is then queued exactly like the item path above.
                            case 21: {
                                host.applySkillCost(playerUnits[activeIndex], currentSkill, skillLevel, 0);
                                queuedTargets.addElement(collectTargets(targetType));
                                actionPhase = 0;
                                queueIndex++;
                                playerUnits[activeIndex].gotoState((byte) 1);
                                int length = playerUnits.length;
                                for (int i = 1; i < length; i++) {
                                    int next = (activeIndex + i) % length;
                                    if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                        activeIndex = (byte) next;
                                        break;
                                    }
                                }
                                if (queueIndex >= countActiveUnits(playerUnits)) {
                                    setState((byte) 15);
                                    queueIndex = 0;
                                    energy = savedEnergy;
                                    break;
                                }
                                setState((byte) 16);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Cursor keys step the target forward or back through the valid slots for the
                    // current targetType.
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        targetIndex = nextTarget(targetIndex, targetType, targetMode);
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        targetIndex = prevTarget(targetIndex, targetType, targetMode);
                        break;
                    default:
                        break;
                }
                break;
            // Item menu over itemEntries; menuCursor + menuScroll is the highlighted entry.
            case 7: {
                int size = itemEntries.size();
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 16);
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        // With an empty list, confirm does nothing.
                        if (size <= 0) {
                            return;
                        }
                        // Remembers this tab's cursor so the unit-select state can reopen the item
                        // menu at the same place.
                        resetSavedMenuPosition(activeIndex);
                        savedMenuPositions[activeIndex][1][0] = (byte) menuCursor;
                        savedMenuPositions[activeIndex][1][1] = menuScroll;
                        // Items cost no energy, so undoing this row refunds nothing.
                        energyCosts[queueIndex] = 0;
                        short[] entry = (short[]) itemEntries.elementAt(menuCursor + menuScroll);
                        // Entries of kind 1 only show a message; they cannot be used in battle.
                        if (GameMain.tradeDefs[entry[0]].kind == 1) {
                            GameCanvas.queueText("\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528\uff01");
                            break;
                        }
                        // Item 30 opens a shop with a fixed stock list at price rate 200, or 100
                        // when GameMain.getSkillLevel(16) is above 0. The item is removed from the
                        // inventory at once instead of being queued.
                        if (entry[0] == 30) {
                            short[] shopItems = {4, 5, 7, 8, 13, 10, 37, 38, 20, 26, 28, 30, 31, 34, 33, 17, 36};
                            GameCanvas.game.priceRate = 200;
                            if (GameMain.getSkillLevel(16) > 0) {
                                GameCanvas.game.priceRate = 100;
                            }
                            GameCanvas.game.openShop(shopItems, 0);
                            GameCanvas.game.shopMode = 1;
                            GameCanvas.setScreen((byte) 38);
                            GameMain.removeStack(GameMain.ownedItems, GameMain.tradeDefs, 30, 1, true);
                            break;
                        }
                        // Item 31 leaves the battle at once and is used up when escape is allowed.
                        // Otherwise a message is shown and the item is kept.
                        if (entry[0] == 31) {
                            if (canEscape) {
                                returningFromBattle = true;
                                GameCanvas.setScreen((byte) 14);
                                GameMain.removeStack(GameMain.ownedItems, GameMain.tradeDefs, 31, 1, true);
                                break;
                            }
                            GameCanvas.queueText("\u65e0\u6cd5\u9003\u8dd1");
                            return;
                        }
                        // Queues the item as skill 76, with the item id in the level column.
                        // Later, prepareSkill(76, id) hands that id to prepareItem.
                        queuedCommands[queueIndex][0] = 76;
                        queuedCommands[queueIndex][1] = (byte) entry[0];
                        queuedCommands[queueIndex][2] = activeIndex;
                        prepareItem(entry[0]);
                        selectDefaultTarget();
                        setState((byte) 4);
                        break;
                    }
                    // Tab switching. Key 6 cycles skills → items → basic attack → skills, and key
                    // 4 cycles the other way; from items, 6 goes to basic attack and 4 back to
                    // skills.
                    case -4:
                    case 54:
                        setState((byte) 21);
                        break;
                    case -3:
                    case 52:
                        setState((byte) 9);
                        break;
                    // Moving down first moves the cursor inside the visible window, then scrolls,
                    // then wraps to the top when the list is longer than lineCount. With 8 entries
                    // and 5 lines, the cursor reaches row 4, then menuScroll rises to 3 (entry 7,
                    // the last), and the next press returns to entry 0.
                    case -2:
                    case 56:
                        if (menuCursor < Math.min(size - 1, lineCount - 1)) {
                            menuCursor++;
                            break;
                        }
                        if (menuScroll < size - menuCursor - 1) {
                            menuScroll++;
                            break;
                        }
                        if (itemEntries.size() >= 0 && itemEntries.size() > lineCount) {
                            menuCursor = 0;
                            menuScroll = 0;
                        }
                        break;
                    // Mirror of moving down. At the top of a long list it wraps to the last entry,
                    // with the cursor on the bottom row and menuScroll = size - lineCount.
                    case -1:
                    case 50:
                        if (menuCursor > 0) {
                            menuCursor--;
                            break;
                        }
                        if (menuScroll > 0) {
                            menuScroll--;
                            break;
                        }
                        if (itemEntries.size() >= 0 && itemEntries.size() > lineCount) {
                            menuCursor = lineCount - 1;
                            menuScroll = (byte) (itemEntries.size() - lineCount);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Skill menu over the active unit's learnedSkills, where each entry is {skill id,
            // level}.
            case 9: {
                int count = 0;
                Hero hero = playerUnits[activeIndex];
                if (hero.learnedSkills != null) {
                    count = hero.learnedSkills.length;
                }
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 16);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A unit with no learned skills ignores confirm.
                        if (hero.learnedSkills != null) {
                            if (menuCursor + menuScroll >= hero.learnedSkills.length) {
                                return;
                            }
                            byte[] entry = hero.learnedSkills[menuCursor + menuScroll];
                            // Skills whose definition has usable 0 cannot be chosen here;
                            // grantExperience trains them instead.
                            if (GameMain.skillDefs[entry[0]].usable == 0) {
                                return;
                            }
                            resetSavedMenuPosition(activeIndex);
                            savedMenuPositions[activeIndex][0][0] = (byte) menuCursor;
                            savedMenuPositions[activeIndex][0][1] = menuScroll;
                            // The cost is written to energyCosts before the check. If the check
                            // fails, the saved cursor is cleared again and nothing is queued.
                            short cost = host.calcSkillCost(hero, GameMain.skillDefs[entry[0]], entry[1]);
                            energyCosts[queueIndex] = cost;
                            if (energy < cost) {
                                GameCanvas.queueText("#B\u6c14\u4e0d\u8db3\uff01");
                                resetSavedMenuPosition(activeIndex);
                                return;
                            }
                            // The command row is written before targeting, so both the immediate
                            // path and the target-picker path rely on it.
                            queuedCommands[queueIndex][0] = entry[0];
                            queuedCommands[queueIndex][1] = entry[1];
                            queuedCommands[queueIndex][2] = activeIndex;
                            prepareSkill(entry[0], entry[1], activeIndex);
                            selectDefaultTarget();
                            // Target type 0 queues the command straight away, without the target
                            // picker.
                            if (GameMain.skillDefs[entry[0]].targetType == 0) {
                                host.applySkillCost(playerUnits[activeIndex], GameMain.skillDefs[entry[0]], skillLevel, 0);
                                queuedTargets.addElement(collectTargets(targetType));
                                actionPhase = 0;
                                queueIndex++;
                                playerUnits[activeIndex].gotoState((byte) 1);
                                int length = playerUnits.length;
                                for (int i = 1; i < length; i++) {
                                    int next = (activeIndex + i) % length;
                                    if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                        activeIndex = (byte) next;
                                        break;
                                    }
                                }
                                if (queueIndex >= countActiveUnits(playerUnits)) {
                                    setState((byte) 15);
                                    queueIndex = 0;
                                    energy = savedEnergy;
                                } else {
                                    setState((byte) 16);
                                }
                            } else {
                                // Any other target type opens the target picker, with the default
                                // target already selected.
                                setState((byte) 4);
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Item categories 0 and 1 are left out of the battle item list.
                        buildItemList(new byte[]{0, 1});
                        setState((byte) 7);
                        break;
                    case -3:
                    case 52:
                        setState((byte) 21);
                        break;
                    case -2:
                    case 56:
                        if (menuCursor < Math.min(count - 1, lineCount - 1)) {
                            menuCursor++;
                            break;
                        }
                        if (menuScroll < count - menuCursor - 1) {
                            menuScroll++;
                            break;
                        }
                        if (count >= 0 && count > lineCount) {
                            menuCursor = 0;
                            menuScroll = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (menuCursor > 0) {
                            menuCursor--;
                            break;
                        }
                        if (menuScroll > 0) {
                            menuScroll--;
                            break;
                        }
                        if (count >= 0 && count > lineCount) {
                            menuCursor = lineCount - 1;
                            menuScroll = (byte) (count - lineCount);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Browses a list owned by the canvas. selected moves by one, and scrollTop follows so
            // that selected stays within the five rows starting at scrollTop.
            case 10:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 9);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.display.selectEntry(this.display.selected);
                        setState((byte) 11);
                        break;
                    case -2:
                    case 56:
                        if (this.display.selected + 1 < this.display.entries.size()) {
                            this.display.selected++;
                            if (this.display.selected >= this.display.scrollTop + 5) {
                                this.display.scrollTop++;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.display.selected - 1 >= 0) {
                            this.display.selected--;
                            if (this.display.selected < this.display.scrollTop) {
                                this.display.scrollTop--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Detail view of the selected list entry. Keys 2 and 8 set page flags that the canvas
            // reads; confirm or back returns to the list.
            case 11:
                switch (keyCode) {
                    case -7:
                        setState((byte) 10);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.display.confirm();
                        setState((byte) 10);
                        break;
                    case -2:
                    case 56:
                        this.display.pageDown = true;
                        break;
                    case -1:
                    case 50:
                        this.display.pageUp = true;
                        break;
                    default:
                        break;
                }
                break;
            // Message state after a defeat: any key leaves the battle screen.
            case 14:
                returningFromBattle = true;
                GameCanvas.setScreen((byte) 14);
                break;
            // Unit-select state. Up and down cycle through player slots that can still act, 4 and
            // 6 jump in larger steps, confirm opens that unit's menu, and back undoes the last
            // queued command.
            case 16:
                switch (keyCode) {
                    case -11:
                    case -7:
                        undoCommand();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Only a living unit with an action left and not in stage 1 can open a
                        // menu. Skill costs are refreshed first for the skill list.
                        if (playerUnits[activeIndex] != null && playerUnits[activeIndex].hp > 0 && playerUnits[activeIndex].actionCount > 0 && playerUnits[activeIndex].stage != 1) {
                            computeSkillCosts(playerUnits[activeIndex]);
                            // reopen the menu tab that was used last by this unit
                            int lastTab = 0;
                            // Picks the highest tab that holds a saved cursor; with nothing saved,
                            // it stays on the skill tab.
                            for (int i = 0; i < savedMenuPositions[activeIndex].length; i++) {
                                if (savedMenuPositions[activeIndex][i][0] >= 0) {
                                    lastTab = i;
                                }
                            }
                            // setState zeroes menuCursor and menuScroll, so the saved values are
                            // applied again after this switch.
                            switch (lastTab) {
                                case 0:
                                    setState((byte) 9);
                                    menuCursor = savedMenuPositions[activeIndex][lastTab][0] >= 0 ? savedMenuPositions[activeIndex][lastTab][0] : 0;
                                    menuScroll = savedMenuPositions[activeIndex][lastTab][1] >= 0 ? savedMenuPositions[activeIndex][lastTab][1] : 0;
                                    break;
                                case 1:
                                    buildItemList(new byte[]{0, 1});
                                    setState((byte) 7);
                                    break;
                                case 2:
                                    setState((byte) 21);
                                    break;
                                default:
                                    break;
                            }
                            menuCursor = savedMenuPositions[activeIndex][lastTab][0] >= 0 ? savedMenuPositions[activeIndex][lastTab][0] : 0;
                            menuScroll = savedMenuPositions[activeIndex][lastTab][1] >= 0 ? savedMenuPositions[activeIndex][lastTab][1] : 0;
                            // The inventory may have changed since the position was saved, so an
                            // item cursor past the end of the list falls back to the first entry.
                            if (lastTab == 1 && menuCursor + menuScroll >= itemEntries.size()) {
                                menuCursor = 0;
                                menuScroll = 0;
                            }
                        }
                        break;
                    // Key 6 tries the slot one after activeIndex, then the slot four after,
                    // wrapping modulo 6; from slot 0 it tries 1, then 4.
                    case -4:
                    case 54: {
                        int length = playerUnits.length;
                        for (int i = 1; i < length; i += 3) {
                            int next = (activeIndex + i) % length;
                            if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                activeIndex = (byte) next;
                                break;
                            }
                        }
                        break;
                    }
                    // Key 4 tries the slot one before activeIndex, then four before; from slot 0
                    // it tries 5, then 2.
                    case -3:
                    case 52: {
                        int length = playerUnits.length;
                        for (int i = 1; i < length; i += 3) {
                            int next = (activeIndex + length - i) % length;
                            if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                activeIndex = (byte) next;
                                break;
                            }
                        }
                        break;
                    }
                    // Key 8 moves to the next slot that can act, wrapping round; key 2 below does
                    // the same backwards.
                    case -2:
                    case 56: {
                        int length = playerUnits.length;
                        for (int i = 1; i < length; i++) {
                            int next = (activeIndex + i) % length;
                            if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                activeIndex = (byte) next;
                                break;
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        int length = playerUnits.length;
                        for (int i = 1; i < length; i++) {
                            int next = (activeIndex + length - i) % length;
                            if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                activeIndex = (byte) next;
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Experience reward panel. Keys are ignored until drawRewardPanel has advanced
            // menuCursor to 3 during its slide-in; after that, a key moves on to the level-up
            // reports of state 19.
            case 17:
                if (menuCursor < 3) {
                    return;
                }
                setState((byte) 19);
                break;
            // Gold reward panel. The reveal counters restart on every key. After the slide-in, a
            // key adds the drops to the inventory, queues their text and opens the experience
            // panel.
            case 18:
                revealedCount = 0;
                revealOffset = 0;
                if (menuCursor < 3) {
                    return;
                }
                if (collectDrops()) {
                    return;
                }
                // Caps the experience icons on the next panel at 20, which fills two rows of ten.
                expCombos = (byte) Math.min(expCombos, 20);
                setState((byte) 17);
                break;
            // Leaves the battle only after state 19 has found no more level-ups to report.
            case 19:
                if (resultsDone) {
                    returningFromBattle = true;
                    GameCanvas.setScreen((byte) 14);
                    resultsDone = false;
                }
                break;
            // Basic-attack tab: confirm queues skill 3 at level 1 on the default target, without
            // opening the target picker.
            case 21:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 16);
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        resetSavedMenuPosition(activeIndex);
                        // Storing 0 in both values of tab 2 makes the unit-select state reopen
                        // this tab next time.
                        savedMenuPositions[activeIndex][2][0] = 0;
                        savedMenuPositions[activeIndex][2][1] = 0;
                        short cost = host.calcSkillCost(playerUnits[activeIndex], GameMain.skillDefs[3], 0);
                        energyCosts[queueIndex] = cost;
                        queuedCommands[queueIndex][0] = 3;
                        queuedCommands[queueIndex][1] = 1;
                        queuedCommands[queueIndex][2] = activeIndex;
                        prepareSkill(3, 1, activeIndex);
                        selectDefaultTarget();
                        host.applySkillCost(playerUnits[activeIndex], GameMain.skillDefs[3], skillLevel, 0);
                        queuedTargets.addElement(collectTargets(targetType));
                        actionPhase = 0;
                        queueIndex++;
                        playerUnits[activeIndex].gotoState((byte) 1);
                        int length = playerUnits.length;
                        for (int i = 1; i < length; i++) {
                            int next = (activeIndex + i) % length;
                            if (playerUnits[next] != null && playerUnits[next].hp > 0 && playerUnits[next].actionCount > 0) {
                                activeIndex = (byte) next;
                                break;
                            }
                        }
                        if (queueIndex >= countActiveUnits(playerUnits)) {
                            setState((byte) 15);
                            queueIndex = 0;
                            energy = savedEnergy;
                            break;
                        }
                        setState((byte) 16);
                        break;
                    }
                    case -4:
                    case 54:
                        setState((byte) 9);
                        break;
                    case -3:
                    case 52:
                        buildItemList(new byte[]{0, 1});
                        setState((byte) 7);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the previous valid slot before current for the target picker, or current when none
     * qualifies. Type 1 cycles through living players. Types 3, 4 and 6 cycle through living
     * enemies; in mode 2, a back-row slot s is allowed only when slot s - 3 is empty or down. Type
     * 5 toggles rows by adding 3 modulo 6 (slot 1 → 4 → 1) unless mode is 2. Type 8 cycles through
     * every present player, alive or not.
     */
    public int prevTarget(int current, byte type, byte mode) {
        switch (type) {
            case 1: {
                int length = playerUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + length - i) % length;
                    if (playerUnits[slot] != null && playerUnits[slot].hp > 0) {
                        return slot;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 6: {
                int length = enemyUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + length - i) % length;
                    if (enemyUnits[slot] != null && enemyUnits[slot].hp > 0) {
                        if (slot < 3) {
                            return slot;
                        }
                        if (mode != 2 || enemyUnits[slot - 3] == null || enemyUnits[slot - 3].hp <= 0) {
                            return slot;
                        }
                    }
                }
                break;
            }
            case 5:
                if (mode != 2) {
                    int slot = current;
                    slot += 3;
                    return slot % enemyUnits.length;
                }
                break;
            case 8: {
                int length = playerUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + length - i) % length;
                    if (playerUnits[slot] != null) {
                        return slot;
                    }
                }
                break;
            }
            default:
                break;
        }
        return current;
    }

    /**
     * Forward counterpart of prevTarget. It uses the same rules for each target type, stepping to
     * higher slots and wrapping past the last one.
     */
    public int nextTarget(int current, byte type, int mode) {
        switch (type) {
            case 1: {
                int length = playerUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + i) % length;
                    if (playerUnits[slot] != null && playerUnits[slot].hp > 0) {
                        return slot;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 6: {
                int length = enemyUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + i) % length;
                    if (enemyUnits[slot] != null && enemyUnits[slot].hp > 0) {
                        if (slot < 3) {
                            return slot;
                        }
                        if (mode != 2 || enemyUnits[slot - 3] == null || enemyUnits[slot - 3].hp <= 0) {
                            return slot;
                        }
                    }
                }
                break;
            }
            case 5:
                if (mode != 2) {
                    int slot = current;
                    slot += 3;
                    return slot % enemyUnits.length;
                }
                break;
            case 8: {
                int length = playerUnits.length;
                for (int i = 1; i < length; i++) {
                    int slot = (current + i) % length;
                    if (playerUnits[slot] != null) {
                        return slot;
                    }
                }
                break;
            }
            default:
                break;
        }
        return current;
    }

    /**
     * Plays the return animation for each queued hero. It walks the vector backwards so removing a
     * finished entry skips none. returnPhase and returnTick are single fields, so all queued
     * heroes share one counter, and each call advances it.
     */
    private void updateReturns() {
        if (returningUnits.size() > 0) {
            for (int i = returningUnits.size() - 1; i >= 0; i--) {
                Hero hero = (Hero) returningUnits.elementAt(i);
                animateReturn(hero, hero.facing == 0 ? 0 : 1);
                if (returnPhase == 2) {
                    returningUnits.removeElementAt(i);
                    returnPhase = 0;
                }
            }
        }
    }

    /**
     * Two-phase teleport home driven by returnTick. In phase 0, an effect appears beside the unit
     * at tick 4, the unit is hidden at tick 6, and phase 1 begins after tick 8. In phase 1, the
     * unit jumps home at tick 0, a second effect appears at tick 2 and the unit is shown at tick
     * 4. After tick 6 the phase becomes 2, so updateReturns drops the unit.
     */
    public void animateReturn(Hero hero, int direction) {
        switch (returnPhase) {
            case 0:
                if (returnTick == 4) {
                    // The effect sits 5 pixels to the right for direction 0 (units facing 0) and 5
                    // pixels to the left otherwise.
                    int offset = direction == 0 ? 5 : -5;
                    EffectManager.addEffect(hero.posX + offset, hero.posY - 18, 8, direction, hero.posY - 50);
                }
                if (returnTick == 6) {
                    hero.disableDraw();
                }
                if (++returnTick > 8) {
                    returnPhase = 1;
                    returnTick = 0;
                }
                break;
            case 1:
                if (returnTick == 0) {
                    hero.setPosition(hero.homeX, hero.homeY);
                }
                if (!specialActive) {
                    if (returnTick == 2) {
                        int offset = hero.facing == 0 ? 25 : -25;
                        EffectManager.addEffect(hero.posX + offset, hero.posY - 18, 24, direction, hero.posY - 50);
                    }
                    if (returnTick == 4) {
                        hero.enableDraw();
                    }
                } else if (allActed(playerUnits) && hero.facing == 1) {
                    if (returnTick == 2) {
                        int offset = hero.facing == 0 ? 25 : -25;
                        EffectManager.addEffect(hero.posX + offset, hero.posY - 18, 24, direction, hero.posY - 50);
                    }
                    if (returnTick == 4) {
                        hero.enableDraw();
                    }
                }
                if (++returnTick > 6) {
                    returnPhase = 2;
                    returnTick = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flashes the screen while GameMain.flashFrames is not zero. Positive counts drop by one each
     * frame; negative values are left unchanged, so the flash continues while they stay set. Mode
     * 0 alternates two colours each tick, mode 1 alternates between a colour and no flash (colour
     * -1 is skipped), and mode 2 draws one steady colour.
     */
    public void drawScreenFlash() {
        if (GameMain.flashFrames != 0) {
            if (GameMain.flashFrames > 0) {
                GameMain.flashFrames--;
            }
            int color = 0;
            switch (GameMain.flashMode) {
                case 0:
                    color = GameMIDlet.tickCount % 2 == 0 ? 0 : 16777215;
                    break;
                case 1:
                    color = GameMIDlet.tickCount % 2 == 0 ? -1 : 16711680;
                    break;
                case 2:
                    color = 16777215;
                    break;
                default:
                    break;
            }
            if (color != -1) {
                SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, color, GameMain.flashMode != 2 ? 5000 : 20);
            }
        }
    }

    /**
     * Per-frame battle logic. Return animations, the screen flash, effects and unit poses always
     * advance; everything after that stops while paused. The states are: 0 intro, 1 result check,
     * 3 enemy turn, 5 action animation, 6 turn advance, 12 escape, 15 start of a queued command,
     * and 19 level-up reports.
     */
    public void update() {
        updateReturns();
        drawScreenFlash();
        EffectManager.updateEffects();
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null) {
                playerUnits[i].updateStage();
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                enemyUnits[i].updateStage();
            }
        }
        if (paused) {
            return;
        }
        switch (state) {
            case 0:
                // The intro lasts 16 frames, counted in menuCursor; at frame 5 the energy gauge
                // begins sliding in.
                if (menuCursor == 5) {
                    gaugeSlide = 1;
                }
                if (++menuCursor > 15) {
                    // Starting energy is ten times GameMain.getSkillLevel(15), so level 3 gives
                    // 30. The same value becomes the round snapshot.
                    byte startEnergy = GameMain.getSkillLevel(15);
                    energy = startEnergy * 10;
                    savedEnergy = startEnergy * 10;
                    activeCount = (byte) countActiveUnits(playerUnits);
                    activeIndex = pickActiveUnitIndex();
                    setState((byte) 1);
                }
                break;
            // Runs after every action: it judges the battle, then loses, starts the next turn or
            // collects the rewards.
            case 1:
                checkBattleState();
                switch (battleResult) {
                    case -1:
                        // On defeat, every 10 frames either the defeat message (state 14) is shown
                        // when defeatAllowed is set, or event 2 is triggered when its flag is set.
                        // If neither applies, the counter simply restarts.
                        if (++menuCursor > 10) {
                            menuCursor = 0;
                            if (defeatAllowed) {
                                setState((byte) 14);
                                setMessage(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
                            } else if (EventFlags.isSet(GameCanvas.eventFlags.get(2))) {
                                GameCanvas.triggerEvent(2);
                                return;
                            }
                        }
                        return;
                    case 0:
                        // When nobody on either side has an action left, a new round begins. Each
                        // living unit gets one action, cleanse passives roll, and units under
                        // statusFlags[1] lose their action for this round.
                        newRound = false;
                        if (startNextRound()) {
                            refreshTurns();
                            for (int i = 0; i < playerUnits.length; i++) {
                                if (playerUnits[i] != null) {
                                    applyCleanse(playerUnits[i]);
                                    if (playerUnits[i].statusFlags[1][0] > 0) {
                                        playerUnits[i].actionCount = 0;
                                    }
                                }
                            }
                            activeCount = (byte) countActiveUnits(playerUnits);
                            activeIndex = pickActiveUnitIndex();
                        }
                        // State 6 then decides whether to continue the queue, ask for commands, or
                        // let the enemies act.
                        setState((byte) 6);
                        break;
                    case 1:
                        // On victory, menuCursor counts frames. Frame 4 does all the reward
                        // bookkeeping once, and frame 5 opens the gold panel.
                        if (++menuCursor > 3) {
                            if (menuCursor == 4) {
                                // For task entries of type 1, heroes who fell in this battle are
                                // passed to TaskQueue.releaseMember. If a kill task is pending, it
                                // is advanced once for every enemy present.
                                for (int i = 0; i < TaskQueue.tasks.size(); i++) {
                                    byte[] task = (byte[]) TaskQueue.tasks.elementAt(i);
                                    if (task[0] == 1) {
                                        for (int j = 0; j < playerUnits.length; j++) {
                                            if (playerUnits[j] != null && playerUnits[j].heroId == task[1] && playerUnits[j].hp <= 0) {
                                                TaskQueue.releaseMember(task[1], 1);
                                            }
                                        }
                                    }
                                }
                                if (TaskQueue.hasPendingKillTask()) {
                                    for (int i = 0; i < enemyUnits.length; i++) {
                                        if (enemyUnits[i] != null) {
                                            TaskQueue.advanceTask(enemyUnits[i].heroId);
                                        }
                                    }
                                }
                                // Gold and experience are granted before fallen heroes are
                                // revived, so heroes at 0 hp get no experience.
                                goldReward = grantGold();
                                expReward = grantExperience();
                                for (int i = 0; i < playerUnits.length; i++) {
                                    // Fallen heroes come back with 1 hp and stage 0.
                                    if (playerUnits[i] != null && playerUnits[i].hp <= 0) {
                                        playerUnits[i].hp = 1;
                                        playerUnits[i].stage = 0;
                                    }
                                }
                            }
                            if (menuCursor > 4) {
                                setState((byte) 18);
                            }
                        }
                        return;
                    default:
                        break;
                }
                // Reached only while the battle goes on; the next action starts from phase 0.
                actionPhase = 0;
                break;
            case 3:
                enemyTurn();
                break;
            case 5:
                // activeIndex values from sideSize upward name enemy slots.
                performAction(activeIndex < sideSize ? playerUnits[activeIndex] : enemyUnits[activeIndex - sideSize]);
                break;
            case 6:
                advanceTurn();
                break;
            case 12:
                tryEscape(playerUnits[activeIndex]);
                break;
            case 15: {
                // Loads the next queued command. prepareSkill also sets activeIndex to the queued
                // actor, which the status tick, healing and cost lines below rely on. executeIndex
                // moves on before the action runs.
                prepareSkill(queuedCommands[executeIndex][0], queuedCommands[executeIndex][1], queuedCommands[executeIndex][2]);
                targets = (Hero[]) queuedTargets.elementAt(executeIndex);
                executeIndex++;
                resetHitTargets();
                // Skills 31, 46 and 59 strike one random target on each hit frame.
                if (skillId == 31 || skillId == 46 || skillId == 59) {
                    randomizeHitTargets(currentSkill, targets);
                }
                tickStatus(playerUnits[activeIndex]);
                if (playerUnits[activeIndex].learnedSkills != null) {
                    for (int i = 0; i < playerUnits[activeIndex].learnedSkills.length; i++) {
                        // Learned skill 15 heals 200 × (level + 1) hp at the start of every queued
                        // action: level 0 heals 200 and level 2 heals 600.
                        if (playerUnits[activeIndex].learnedSkills[i][0] == 15) {
                            playerUnits[activeIndex].heal(200 * (playerUnits[activeIndex].learnedSkills[i][1] + 1), 0, 0, 0, false);
                        }
                    }
                    // Actions whose skill element is 6, and skill 77, get no cost here. Every
                    // other queued skill has applySkillCost called again now that energy was reset
                    // to the round snapshot.
                    if (currentSkill.element != 6 && skillId != 77) {
                        host.applySkillCost(playerUnits[activeIndex], currentSkill, skillLevel, 0);
                    }
                }
                // Using a learned skill gives that skill experience.
                int skillIndex = playerUnits[activeIndex].findSkillIndex(skillId);
                if (skillIndex != -1) {
                    playerUnits[activeIndex].addSkillExp(skillIndex);
                }
                setState((byte) 5);
                break;
            }
            case 19:
                // checkLevelUp reports one level-up per call, so state 19 keeps calling it until
                // it returns true.
                if (checkLevelUp()) {
                    resultsDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Round-start roll for learned skill 11. With a chance of 10 + level × 10 percent (30 percent
     * at level 2), every status duration drops to 0, and clearExpiredStatus then zeroes the
     * strength of every expired status.
     */
    public void applyCleanse(Hero hero) {
        if (hero.learnedSkills == null) {
            return;
        }
        for (int i = 0; i < hero.learnedSkills.length; i++) {
            if (hero.learnedSkills[i][0] == 11) {
                int chance = 10 + hero.learnedSkills[i][1] * 10;
                if (GameMain.randomUpTo(100) < chance) {
                    for (int j = 0; j < hero.statusFlags.length; j++) {
                        hero.statusFlags[j][0] = 0;
                    }
                }
                clearExpiredStatus(hero);
            }
        }
    }

    /**
     * Escape attempt from state 12. When escape is disabled, it shows a message and moves to the
     * action state. Otherwise it succeeds half the time and leaves the battle; a failure also
     * moves to the action state.
     */
    private void tryEscape(Hero hero) {
        if (!canEscape) {
            GameCanvas.queueText("\u65e0\u6cd5\u9003\u8dd1");
            setState((byte) 5);
            return;
        }
        display.setCaption("\u9003\u8dd1", false);
        if (SpritePool.rollPercent(50)) {
            hero.gotoState((byte) 0);
            returningFromBattle = true;
            GameCanvas.setScreen((byte) 14);
        } else {
            GameCanvas.queueText("\u9003\u8dd1\u5931\u8d25\uff01");
            setState((byte) 5);
        }
    }

    /**
     * Prepares the unit's default skill at level 0 against a random living enemy and jumps
     * straight to the action state.
     */
    private void prepareDefaultAction() {
        prepareSkill(playerUnits[activeIndex].defaultSkill, 0, activeIndex);
        targetIndex = randomLivingEnemy();
        targets = collectTargets(targetType);
        setState((byte) 5);
        actionPhase = 0;
    }

    /**
     * Fills skillCosts in learnedSkills order, so the skill list can show costs without
     * recomputing them every frame.
     */
    public void computeSkillCosts(Hero hero) {
        if (hero.learnedSkills == null) {
            return;
        }
        for (int i = 0; i < hero.learnedSkills.length; i++) {
            byte[] entry = hero.learnedSkills[i];
            skillCosts[i] = host.calcSkillCost(hero, GameMain.skillDefs[entry[0]], entry[1]);
        }
    }

    /**
     * Draws the command panel and skill list at the fixed panel origin (36, 62). When idle is
     * true, one basic-attack row is drawn instead of the skills.
     */
    private void drawSkillMenu(Hero hero, int x, int y, int z, boolean idle) {
        int panelX = 36;
        int panelY = 62;
        drawCommandPanel(hero, panelX, panelY, z);
        drawSkillList(hero, panelX, panelY, z, idle);
    }

    /**
     * Draws the frame shared by all three tabs: a shaded box, the panel, the description area at y
     * + 185, a header with name, hp bar and level, and the tab strip. The selected tab follows the
     * state: 9 skills, 7 items, 21 basic attack.
     */
    public void drawCommandPanel(Hero hero, int x, int y, int z) {
        SpritePool.addRectSlot(x, y, 165, 155, fadeColors[fadeStep], z);
        GameCanvas.drawPanel(x, y, 165, panelStyle, z, true, true);
        GameCanvas.drawBorder(MapRenderer.viewX, y + 185 - 11, 240, z, 0);
        SpritePool.addRectSlot(MapRenderer.viewX, y + 185, 240, 100, GameCanvas.panelColors[GameCanvas.colorIndex], z);
        GameCanvas.drawName(hero.name, MapRenderer.viewX + 5, MapRenderer.viewY + 1, 20, 0, 16777215, z + 10);
        GameCanvas.drawHpBar(MapRenderer.viewX + 80, MapRenderer.viewY + 5, 999, hero);
        SpritePool.drawNumberSpaced(hero.level, 293, 0, MapRenderer.viewX + 240 - 37, MapRenderer.viewY + 5 + 11, 7, 11, 0, 1, 999);
        SpritePool.addImage(263, MapRenderer.viewX + 240 - 30, MapRenderer.viewY + 5, 20, (byte) 0, 999);
        if (state == 9) {
            SpritePool.addImage(419, x + 160 - 40, y + 22, 20, (byte) 0, z + 100);
        }
        byte[] tabIcons = {2, 0, 5};
        int tab = 0;
        switch (state) {
            case 7:
                tab = 1;
                break;
            case 9:
                tab = 0;
                break;
            case 21:
                tab = 2;
                break;
            default:
                break;
        }
        display.drawTabs(x + 8, y + 11 - 3, z, tab, 50, 2);
        for (int i = 0; i < 3; i++) {
            // Unselected tabs use small icons from image 256 and the selected tab a larger one
            // from image 258. On the basic-attack tab, all three small icons are drawn instead.
            if (i != tab || tab == 2) {
                SpritePool.addImageRegion(256, x + 8 + i * 50 + 8, y + 11 + 1, tabIcons[i] * 23, 0, 23, 22, 20, (byte) 0, z);
            }
        }
        if (tab != 2) {
            SpritePool.addImageRegion(258, x + 8 + tab * 50 + 4, y + 11 + 3, 0, tabIcons[tab] * 18, 32, 18, 20, (byte) 0, z);
        }
    }

    /**
     * Draws the visible skill rows with icon, name and cost, then the scroll bar, then the
     * highlighted skill's description followed by a percentage. Passive skills (usable 0) are
     * drawn in a separate colour and show no cost. The cost icon changes with the cost's sign, and
     * the absolute value is printed.
     */
    public void drawSkillList(Hero hero, int x, int y, int z, boolean idle) {
        int count = 0;
        // Idle mode draws one fixed highlighted row with a constant label and skips the
        // description.
        if (idle) {
            SpritePool.addShapeChecked((byte) 1, x, y + 36 + menuCursor * rowHeight, 165, 22, true, 20, 16777164, z);
            SpritePool.addShapeChecked((byte) 1, x, y + 37 + menuCursor * rowHeight, 165, 20, true, 20, 13421721, z);
            SpritePool.addImage(9, x + 22, y + 37 + menuCursor * rowHeight, 20, (byte) 0, z);
            SpritePool.addText((byte) 4, "\u5f85\u673a", x + 31, y + 37 + (22 - textHeight) / 2 + 0 * rowHeight, 20,
                    0 == menuCursor ? rowDisabled ? 6974058 : 16700939 : rowDisabled ? 6974058 : 2367526, z);
        } else if (hero.learnedSkills != null) {
            SpritePool.addShapeChecked((byte) 1, x, y + 36 + menuCursor * rowHeight, 165, 22, true, 20, 16777164, z);
            SpritePool.addShapeChecked((byte) 1, x, y + 37 + menuCursor * rowHeight, 165, 20, true, 20, 13421721, z);
            SpritePool.addImage(9, x + 22, y + 37 + menuCursor * rowHeight, 20, (byte) 0, z);
            for (int row = 0; row < lineCount; row++) {
                if (row + menuScroll < hero.learnedSkills.length) {
                    String skillName = GameMain.skillDefs[hero.learnedSkills[row + menuScroll][0]].name;
                    short icon = GameMain.skillDefs[hero.learnedSkills[row + menuScroll][0]].icon;
                    host.canvas.drawIcon(x + 5, y + 37 + 3 + row * rowHeight, 20, z, icon);
                    if (GameMain.skillDefs[hero.learnedSkills[row + menuScroll][0]].usable == 0) {
                        rowDisabled = true;
                    } else {
                        rowDisabled = false;
                    }
                    SpritePool.addText((byte) 4, skillName, x + 31, y + 37 + (22 - textHeight) / 2 + row * rowHeight, 20,
                            row == menuCursor ? rowDisabled ? 6974058 : 16700939 : rowDisabled ? 6974058 : 16777215, z);
                    if (GameMain.skillDefs[hero.learnedSkills[row + menuScroll][0]].usable != 0) {
                        short cost = skillCosts[row + menuScroll];
                        SpritePool.addImageRegion(7, x + 165 - 8 - 24 - 8 - 2, y + 37 + 7 + row * rowHeight, cost < 0 ? 0 : 8, 0, 8, 7, 20, (byte) 0, z);
                        SpritePool.drawNumberSpaced(Math.abs(cost), 294, 0, x + 165 - 8 - 24, y + 37 + 7 + row * rowHeight + 7, 8, 7, 0, 3, z);
                    }
                }
                count = hero.learnedSkills.length;
            }
            GameCanvas.drawScrollBar(x + 165 - 8, y + 11 + 25, lineCount * 25 - 2, lineCount, count, menuCursor + menuScroll, z);
            // Needs a non-empty learnedSkills and a cursor inside it, because the highlighted
            // entry is read directly.
            Item skill = GameMain.skillDefs[hero.learnedSkills[menuCursor + menuScroll][0]];
            byte level = hero.learnedSkills[menuCursor + menuScroll][1];
            int percent = 0;
            // Growth type 0 shows the average hit power plus growth × level plus extra; powers
            // {100, 120}, growth 10, level 2 and extra 0 give 110 + 20 = 130. Types 1 and 2 show
            // the buff or debuff chance (index 1) or strength (index 2) plus growth × level +
            // extra. When both buff and debuff values are positive, the debuff value wins.
            switch (skill.growthType) {
                case 0: {
                    short hits = 0;
                    for (int i = 0; i < skill.powers.length; i++) {
                        percent += skill.powers[i];
                        hits++;
                    }
                    if (hits > 0) {
                        percent = percent / hits + skill.growth * level;
                    }
                    percent += skill.extra;
                    break;
                }
                case 1: {
                    short buffValue = skill.buffData != null ? skill.buffData[1] : 0;
                    short debuffValue = skill.debuffData != null ? skill.debuffData[1] : 0;
                    if (buffValue > 0) {
                        percent = (short) (buffValue + skill.growth * level + skill.extra);
                    }
                    if (debuffValue > 0) {
                        percent = (short) (debuffValue + skill.growth * level + skill.extra);
                    }
                    break;
                }
                case 2: {
                    short buffValue = skill.buffData != null ? skill.buffData[2] : 0;
                    short debuffValue = skill.debuffData != null ? skill.debuffData[2] : 0;
                    if (buffValue > 0) {
                        percent = (short) (buffValue + skill.growth * level + skill.extra);
                    }
                    if (debuffValue > 0) {
                        percent = (short) (debuffValue + skill.growth * level + skill.extra);
                    }
                    break;
                }
                default:
                    break;
            }
            // The percentage is appended only when the skill has positive growth.
            GameCanvas.drawText(new StringBuffer().append(skill.description)
                    .append(skill.growth > 0 ? new StringBuffer().append("").append(percent).append("%").toString() : "").toString(),
                    MapRenderer.viewX + 5, y + 190, 230, 66, 0, z);
        }
    }

    private void drawItemMenu(Hero hero, int x, int y, int z) {
        int panelX = 36;
        int panelY = 62;
        drawCommandPanel(hero, panelX, panelY, z);
        drawItemList(hero, panelX, panelY, z);
    }

    /**
     * Rebuilds itemEntries from GameMain.ownedItems, leaving out each entry whose trade definition
     * kind appears in excludedCategories. The same short[] objects held in ownedItems are stored.
     */
    public void buildItemList(byte[] excludedCategories) {
        itemEntries.removeAllElements();
        for (int i = 0; i < GameMain.ownedItems.size(); i++) {
            short[] entry = (short[]) GameMain.ownedItems.elementAt(i);
            boolean include = true;
            for (int j = 0; j < excludedCategories.length; j++) {
                if (GameMain.tradeDefs[entry[0]].kind == excludedCategories[j]) {
                    include = false;
                }
            }
            if (include) {
                itemEntries.addElement(entry);
            }
        }
    }

    /**
     * Draws up to itemListRows item rows with icon, name and count, plus the highlight bar and the
     * description of the highlighted entry.
     */
    public void drawItemList(Hero hero, int x, int y, int z) {
        if (itemEntries.size() > 0) {
            SpritePool.addShapeChecked((byte) 1, x, y + 36 + menuCursor * 25, 165, 22, true, 20, 16777164, z);
            SpritePool.addShapeChecked((byte) 1, x, y + 37 + menuCursor * 25, 165, 20, true, 20, 13421721, z);
            SpritePool.addImage(9, x + 22, y + 37 + menuCursor * 25, 20, (byte) 0, z);
        }
        for (int row = 0; itemEntries.size() > 0 && row < itemListRows; row++) {
            if (row + menuScroll < itemEntries.size()) {
                short[] entry = (short[]) itemEntries.elementAt(row + menuScroll);
                GameCanvas.game.drawIcon(x + 5, y + 37 + 3 + row * rowHeight, 20, z, GameMain.tradeDefs[entry[0]].icon);
                SpritePool.addText((byte) 4, GameMain.tradeDefs[entry[0]].name, x + 31, y + 37 + (25 - textHeight) / 2 + 25 * row, 20,
                        row == menuCursor ? 16700939 : 2367526, z);
                SpritePool.drawNumberSpaced(entry[1], 294, 0, x + 140, y + 37 + 9 + row * 25 + 7, 8, 7, 0, 20, z);
            }
        }
        if (itemEntries.size() > 0) {
            short[] entry = (short[]) itemEntries.elementAt(menuCursor + menuScroll);
            GameCanvas.drawText(GameMain.tradeDefs[entry[0]].description, MapRenderer.viewX + 5, y + 190, 230, 42, 16777215, z);
        }
        GameCanvas.drawScrollBar(x + 165 - 8, y + 11 + 25, itemListRows * 25 - 2, itemListRows, itemEntries.size(), menuCursor + menuScroll, z);
    }

    /**
     * Status handling at the start of an action. statusFlags[1] skips the action (actionCount 0,
     * phase -1) and uses up one turn of that status. statusFlags[0] sends the action to phase -2
     * and is not counted down here. statusFlags 2 and 3 and battleBuffs 0 to 2 each lose one turn.
     * Any strength whose duration has reached 0 is then cleared.
     */
    public void tickStatus(Hero hero) {
        if (hero.statusFlags[1][0] > 0) {
            hero.statusFlags[1][0]--;
            hero.actionCount = 0;
            actionPhase = -1;
        }
        if (hero.statusFlags[0][0] > 0) {
            actionPhase = -2;
        }
        if (hero.statusFlags[2][0] > 0) {
            hero.statusFlags[2][0]--;
        }
        if (hero.statusFlags[3][0] > 0) {
            hero.statusFlags[3][0]--;
        }
        if (hero.battleBuffs[0][0] > 0) {
            hero.battleBuffs[0][0]--;
        }
        if (hero.battleBuffs[1][0] > 0) {
            hero.battleBuffs[1][0]--;
        }
        if (hero.battleBuffs[2][0] > 0) {
            hero.battleBuffs[2][0]--;
        }
        clearExpiredStatus(hero);
    }

    /**
     * State 6, after each action. While queued commands remain (executeIndex from 1 to activeCount
     * - 1), it runs the next one. Otherwise it closes the command round: the enemies act (state 3)
     * once every player unit has acted, or command entry resumes (state 16).
     */
    private void advanceTurn() {
        boolean playersDone = allActed(playerUnits);
        if (executeIndex > 0 && executeIndex < activeCount) {
            setState((byte) 15);
        } else {
            // Lets checkBattleState look for group combos on its next run.
            comboPending = true;
            // After a whole queue has run, units still under statusFlags[1] tick their statuses
            // and take poison. The combo stage and hit matrix then restart for the next queue.
            if (allActed(playerUnits) && executeIndex > 0) {
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].statusFlags[1][0] > 0 && playerUnits[i].hp > 0) {
                        tickStatus(playerUnits[i]);
                        applyPoison(playerUnits[i]);
                    }
                }
                comboStage = 0;
                clearHits();
            }
            setState(allActed(playerUnits) ? (byte) 3 : (byte) 16);
            executeIndex = 0;
        }
        // Target lists are dropped only when the players are done, so an unfinished queue keeps
        // its lists.
        if (playersDone && queuedTargets.size() > 0) {
            queuedTargets.removeAllElements();
        }
    }

    /**
     * Counts units that are present, alive and still hold an action; this decides how many
     * commands to collect and execute.
     */
    public int countActiveUnits(Hero[] units) {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].hp > 0 && units[i].actionCount > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when every present unit has used its action or is in stage 3, the downed pose set by
     * checkBattleState. An array holding only nulls counts as done.
     */
    public boolean allActed(Hero[] units) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].stage != 3 && units[i].actionCount > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zeroes the strength (column 1) of every buff and status whose duration (column 0) has run
     * out.
     */
    void clearExpiredStatus(Hero hero) {
        for (int i = 0; i < hero.battleBuffs.length; i++) {
            if (hero.battleBuffs[i][0] == 0) {
                hero.battleBuffs[i][1] = 0;
            }
        }
        for (int i = 0; i < hero.statusFlags.length; i++) {
            if (hero.statusFlags[i][0] == 0) {
                hero.statusFlags[i][1] = 0;
            }
        }
    }

    /**
     * Wipes every buff and status completely; used for fallen heroes and by resetBattle.
     */
    void clearStatus(Hero hero) {
        for (int i = 0; i < hero.battleBuffs.length; i++) {
            hero.battleBuffs[i][0] = 0;
            hero.battleBuffs[i][1] = 0;
        }
        for (int i = 0; i < hero.statusFlags.length; i++) {
            hero.statusFlags[i][0] = 0;
            hero.statusFlags[i][1] = 0;
        }
    }

    /**
     * State 3. pickActiveUnitIndex returns the highest enemy slot with an action, plus sideSize.
     * That enemy ticks its statuses, chooses a skill and a target, and the state moves to the
     * action state. The subtraction uses playerUnits.length, which equals sideSize.
     */
    private void enemyTurn() {
        activeIndex = pickActiveUnitIndex();
        byte enemySlot = (byte) (activeIndex - playerUnits.length);
        actionPhase = 0;
        tickStatus(enemyUnits[enemySlot]);
        chooseEnemyAction(enemyUnits[enemySlot]);
        targets = collectTargets(targetType);
        if (skillId == 31 || skillId == 46 || skillId == 59) {
            randomizeHitTargets(currentSkill, targets);
        }
        setState((byte) 5);
    }

    /**
     * Returns either the whole side (all) or one unit: the first unit on that side with hp at or
     * below 0, or else a random slot. With sameSide true, a unit facing 0 gets playerUnits and any
     * other gets enemyUnits; with sameSide false, the mapping is reversed.
     */
    public static Hero[] selectTargets(Hero hero, boolean sameSide, boolean all) {
        Hero[] side;
        if (sameSide) {
            side = hero.facing == 0 ? playerUnits : enemyUnits;
        } else {
            side = hero.facing == 0 ? enemyUnits : playerUnits;
        }
        if (all) {
            return side;
        }
        for (int i = 0; i < side.length; i++) {
            if (side[i].hp <= 0) {
                return new Hero[]{side[i]};
            }
        }
        Hero[] result = new Hero[1];
        result[0] = side[GameMain.randomUpTo(side.length - 1)];
        return result;
    }

    /**
     * Picks an enemy skill by aiType. Type 0 always uses skill 1. Type 1 draws from skillPool
     * until it finds a usable skill other than ids 0, 2, 3, 4, 6 and 9, so at least one such entry
     * must exist. Type 2 takes entry battleTurns modulo the cycle length, so turn 4 of a 3-skill
     * cycle gives entry 1. Other types keep defaultSkill. The skill level is level / 13 clamped to
     * 1..9: level 50 gives 3.
     */
    private void chooseEnemyAction(Hero hero) {
        byte skill = hero.defaultSkill;
        switch (hero.aiType) {
            case 0:
                skill = 1;
                break;
            case 1: {
                // pick a random usable skill that is not one of the basic commands
                boolean picking = true;
                while (picking) {
                    skill = hero.skillPool[GameMain.randomUpTo(hero.skillPool.length - 1)];
                    if (GameMain.skillDefs[skill].usable != 0 && skill != 0 && skill != 2 && skill != 3 && skill != 4 && skill != 6 && skill != 9) {
                        picking = false;
                    }
                }
                break;
            }
            case 2:
                skill = hero.skillCycle[battleTurns % hero.skillCycle.length];
                break;
            default:
                break;
        }
        prepareSkill(skill, Math.max(Math.min(hero.level / 13, 9), 1), activeIndex);
        targetIndex = chooseEnemyTarget(targetType, GameMain.skillDefs[skill].targetMode);
    }

    /**
     * Ends an action: the actor spends one action and the state returns to the result check.
     */
    private void endAction(Hero hero) {
        hero.actionCount--;
        setState((byte) 1);
        effectFrame = 0;
        actionPhase = 0;
    }

    /**
     * Takes back the last queued command. Its target list is dropped, the actor regains its action
     * and pose 0 and becomes active again, and any item used and energy cost recorded are
     * refunded. If the actor's slot is now empty, the command stays in place.
     */
    private void undoCommand() {
        if (queueIndex > 0) {
            queueIndex--;
            if (playerUnits[queuedCommands[queueIndex][2]] == null) {
                queueIndex++;
                return;
            }
            int size = queuedTargets.size();
            if (size > 0) {
                queuedTargets.removeElementAt(size - 1);
            }
            playerUnits[queuedCommands[queueIndex][2]].actionCount = 1;
            playerUnits[queuedCommands[queueIndex][2]].gotoState((byte) 0);
            activeIndex = queuedCommands[queueIndex][2];
            if (usedItems[queueIndex] > 0) {
                GameMain.addStack(GameMain.ownedItems, GameMain.tradeDefs, usedItems[queueIndex], 1, false);
                usedItems[queueIndex] = 0;
            }
            energy += energyCosts[queueIndex];
            energyCosts[queueIndex] = 0;
        }
    }

    /**
     * Poison damage from statusFlags[0]: at least 1 and at most hp - 1, so from positive hp it
     * never kills. For example, hp 5 with strength 10 takes 4 and keeps 1. noDamage units lose no
     * hp but still show the popup and the hurt pose, and one turn of poison is used up.
     */
    public void applyPoison(Hero hero) {
        short damage = (short) Math.max(1, hero.statusFlags[0][1]);
        if (damage > hero.hp - 1) {
            damage = (short) (hero.hp - 1);
        }
        if (!hero.noDamage) {
            hero.hp -= damage;
        }
        addPopup(damage, POPUP_DAMAGE, hero.posX, hero.posY, 0);
        changePose(hero, (byte) 8);
        hero.statusFlags[0][0]--;
        if (hero.hp <= 0) {
            hero.actionCount--;
        } else {
            changePose(hero, (byte) 8);
        }
    }

    /**
     * Passive chance to strike again. Skill 14 applies to elements 1 to 3 with 10 + (level + 1) ×
     * 10 percent. Skills 37, 51, 62 and 74 apply to elements 2, 1, 3 and 6 with 5 + (level + 1) ×
     * 5 percent, which is 10 percent at level 0. Each matching entry rolls separately. On success,
     * the attacker is placed by the first target again and effectFrame restarts, so the repeat
     * pass replays every hit.
     */
    public void checkRepeat(Hero hero, Item skill) {
        if (hero.learnedSkills != null) {
            int count = 0;
            for (int i = 0; i < hero.learnedSkills.length; i++) {
                switch (hero.learnedSkills[i][0]) {
                    case 14: {
                        if (skill.element != 2 && skill.element != 1 && skill.element != 3) {
                            break;
                        }
                        int chance = 10 + (hero.learnedSkills[i][1] + 1) * 10;
                        if (GameMain.randomUpTo(100) < chance) {
                            repeatAction = true;
                            actionPhase = 4;
                        }
                        break;
                    }
                    case 37:
                        if (skill.element == 2) {
                            int chance = 5 + (hero.learnedSkills[i][1] + 1) * 5;
                            if (GameMain.randomUpTo(100) < chance) {
                                repeatAction = true;
                                actionPhase = 4;
                            }
                        }
                        break;
                    case 51:
                        if (skill.element == 1) {
                            int chance = 5 + (hero.learnedSkills[i][1] + 1) * 5;
                            if (GameMain.randomUpTo(100) < chance) {
                                repeatAction = true;
                                actionPhase = 4;
                            }
                        }
                        break;
                    case 62:
                        if (skill.element == 3) {
                            int chance = 5 + (hero.learnedSkills[i][1] + 1) * 5;
                            if (GameMain.randomUpTo(100) < chance) {
                                repeatAction = true;
                                actionPhase = 4;
                            }
                        }
                        break;
                    case 74:
                        if (skill.element == 6) {
                            int chance = 5 + (hero.learnedSkills[i][1] + 1) * 5;
                            if (GameMain.randomUpTo(100) < chance) {
                                repeatAction = true;
                                actionPhase = 4;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (repeatAction) {
                switch (animType) {
                    case 0:
                    case 2:
                        // animTypes 0 and 2 stand 35 pixels in front of the target's home;
                        // animType 1 stands 40 pixels away at the height of slot 1.
                        hero.setPosition(targets[0].homeX + (targets[0].facing == 0 ? 35 : -35), targets[0].homeY + 1);
                        break;
                    case 1:
                        hero.setPosition(targets[0].homeX + (targets[0].facing == 0 ? 40 : -40), slotPositions[1][1]);
                        break;
                    default:
                        break;
                }
                effectFrame = 0;
            }
        }
    }

    /**
     * Plays one action over many frames, keyed by actionPhase; most steps pass a frame id to
     * host.drawBattleFrame. Phases 2 and 5 call applyDamage every frame, so hits land when
     * effectFrame meets a hit frame. Phase 3 decides on a repeat, phase 6 applies statuses and
     * sends units home before moving to 8, and phase 8 ends the action.
     */
    private void performAction(Hero hero) {
        if (GameMain.titleActive) {
            return;
        }
        switch (actionPhase) {
            case -2:
                host.drawBattleFrame(13, hero, targets, hero.facing == 0 ? 1 : 0);
                break;
            case -1:
                // A unit stopped by statusFlags[1] (actionCount 0) goes straight to ending its
                // turn.
                if (hero.actionCount <= 0) {
                    actionPhase = 8;
                    break;
                }
                actionPhase++;
                break;
            case 0:
                // animTypes 0 to 2 move to the target, 3 is a full-screen special, and 4 (items)
                // stays in place.
                switch (animType) {
                    case 0:
                    case 1:
                    case 2:
                        changePose(hero, (byte) 0);
                        host.drawBattleFrame(0, hero, targets, hero.facing == 0 ? 1 : 0);
                        break;
                    case 3:
                        // While this flag is set, animateReturn re-shows only units facing 1, and
                        // only after every player unit has acted.
                        specialActive = true;
                        host.drawBattleFrame(11, hero, hero.facing == 0 ? enemyUnits : playerUnits, hero.facing == 0 ? 1 : 0);
                        break;
                    case 4:
                        hero.gotoState((byte) 1);
                        actionPhase++;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (animType) {
                    case 0:
                    case 2:
                        hero.setPosition(targets[0].homeX + (targets[0].facing == 0 ? 35 : -35), targets[0].homeY);
                        host.drawBattleFrame(1, hero, targets, hero.facing == 0 ? 1 : 0);
                        break;
                    case 1: {
                        // A dashing unit stands 30 pixels short of the middle slot on the other
                        // side: slot 7 for units facing 0, slot 1 otherwise.
                        int destX = hero.facing == 0 ? slotPositions[7][0] : slotPositions[1][0];
                        int destY = hero.facing == 0 ? slotPositions[7][1] : slotPositions[1][1];
                        hero.setPosition(destX + (hero.facing == 0 ? -30 : 30), destY);
                        host.drawBattleFrame(31, hero, targets, hero.facing == 0 ? 1 : 0);
                        break;
                    }
                    case 3:
                        // Each special skill chooses its own title image index for the host.
                        switch (skillId) {
                            case 31:
                                GameMain.titleIndex = 0;
                                break;
                            case 32:
                                GameMain.titleIndex = 1;
                                break;
                            case 45:
                                GameMain.titleIndex = 2;
                                break;
                            case 46:
                                GameMain.titleIndex = 3;
                                break;
                            case 59:
                                GameMain.titleIndex = 4;
                                break;
                            case 60:
                                GameMain.titleIndex = 5;
                                break;
                            default:
                                break;
                        }
                        host.drawBattleFrame(12, hero, targets, hero.facing == 0 ? 1 : 0);
                        break;
                    case 4:
                        actionPhase++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                host.drawBattleFrame(currentSkill.animation, hero, targets, hero.facing == 0 ? 1 : 0);
                applyDamage(hero, targets, currentSkill, skillLevel);
                display.setCaption(currentSkill.name, false);
                break;
            case 3:
                // Without a repeat, phases 4 and 5 are skipped.
                checkRepeat(hero, currentSkill);
                if (!repeatAction) {
                    actionPhase = 6;
                }
                break;
            case 4:
                host.drawBattleFrame(43, hero, targets, hero.facing == 0 ? 1 : 0);
                display.setCaption("\u518d\u6b21\u53d1\u52a8", false);
                break;
            case 5:
                host.drawBattleFrame(currentSkill.animation, hero, targets, hero.facing == 0 ? 1 : 0);
                applyDamage(hero, targets, currentSkill, skillLevel);
                display.setCaption(currentSkill.name, false);
                repeatAction = false;
                // The repeat is used up after one extra pass.
                break;
            case 6:
                // Targets are put back on their home slots before statuses are applied.
                for (int i = 0; i < targets.length; i++) {
                    targets[i].restoreHome();
                }
                // Only hits on the current targets are kept for the combo checks.
                pruneHits(targets);
                for (int i = 0; i < targets.length; i++) {
                    if (!targets[i].noDamage) {
                        applyStatusEffects(hero, targets[i], currentSkill, 0, 0);
                    }
                    // Item actions pass the item's effect to host.setHelpFlag for each target, and
                    // every action passes its skill effect to resetHeroState.
                    if (skillId == 76) {
                        host.setHelpFlag(item.effect, targets[i]);
                    }
                    host.resetHeroState(currentSkill.effect, targets[i]);
                }
                // Jumps from 6 to 8, skipping 7, so endAction runs on the next frame.
                actionPhase += 2;
                switch (animType) {
                    case 0:
                    case 1:
                    case 2:
                        returningUnits.addElement(hero);
                        break;
                    case 3:
                        // Ends the special's scene: the floor returns to rest, the panel shade is
                        // cleared, and every standing unit is shown at home again.
                        specialActive = false;
                        bgStatic = true;
                        bgAnimating = false;
                        fadeStep = 0;
                        resetPoses();
                        resetHitTargets();
                        break;
                    case 4:
                        resetHitTargets();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                endAction(hero);
                break;
            default:
                break;
        }
    }

    /**
     * Clears what a battle leaves behind: hit targets, the command queue, background, scroll,
     * gauge, poses, combo counts and queues, and rewards. It also resets each player's statuses,
     * noDamage and draw flags. Energy goes to 0, a new encounter threshold from 30 to 70 is drawn,
     * and fallen heroes are set back to 1 hp.
     */
    public void resetBattle() {
        resetHitTargets();
        clearCommandQueue();
        resetBackground();
        resetScroll();
        gaugeSlide = 0;
        resetPoses();
        clearHits();
        resetCombos();
        clearComboCounts();
        comboLabels.removeAllElements();
        bonusEffects.removeAllElements();
        resetRewards();
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null) {
                playerUnits[i].noDamage = false;
                playerUnits[i].drawEnabled = true;
                clearStatus(playerUnits[i]);
            }
        }
        encounterThreshold = (byte) GameMain.randomBetween(30, 70);
        energyCosts = new short[6];
        energy = 0;
        usedItems = new short[6];
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp <= 0) {
                playerUnits[i].hp = 1;
                playerUnits[i].stage = 0;
            }
        }
    }

    public void updateBonusEffects() {
        drawComboLabels();
        updateBonusEffect();
    }

    /**
     * Advances only the first queued bonus effect. At tick 0 it spawns effect kind + 72, and it is
     * removed once its tick passes bonusDuration, so with the default 15 each effect holds the
     * head for 16 frames.
     */
    public void updateBonusEffect() {
        if (bonusEffects.size() <= 0) {
            return;
        }
        int[] effect = (int[]) bonusEffects.elementAt(0);
        int x = effect[0];
        int y = effect[1];
        int kind = effect[2];
        int tick = effect[3];
        int z = effect[4];
        if (tick == 0) {
            EffectManager.addEffect(x, y, kind + 72, 0, z);
        }
        if (++effect[3] > bonusDuration) {
            bonusEffects.removeElementAt(0);
        }
    }

    /**
     * Clears the combo counters and stage; resetBattle calls it.
     */
    public void resetCombos() {
        goldCombos = 0;
        expCombos = 0;
        extraCombos = 0;
        comboStage = 0;
    }

    public static void addBonusEffect(int x, int y, int kind, int tick, int z) {
        bonusEffects.addElement(new int[]{x, y, kind, tick, z});
    }

    public static void addComboLabel(int x, int y, int value, int tick, int z) {
        comboLabels.addElement(new int[]{x, y, value, tick, z});
    }

    /**
     * Advances every combo label. Tick 1 spawns an effect, and ticks 4 to 14 draw the label, since
     * it is removed once its tick passes labelDuration. Values 1 and 2 draw fixed glyph pairs.
     * Values 3 to 5 and 103 draw two glyphs sliding apart by tick × 3 / 2 - 3 pixels (3 at tick 4,
     * 18 at tick 14) over a horizontal line. Other values draw the number followed by a glyph.
     */
    public void drawComboLabels() {
        for (int i = 0; i < comboLabels.size(); i++) {
            int[] label = (int[]) comboLabels.elementAt(i);
            int x = label[0];
            int y = label[1];
            int value = label[2];
            int tick = label[3];
            int z = label[4];
            if (tick == 1) {
                EffectManager.addEffect(x, y, 25, 0, y + 30);
            }
            if (tick > 3 && tick < 16) {
                switch (value) {
                    case 1:
                        SpritePool.addImageRegion(33, x - 10, y - 2, 42, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10, y - 2, 14, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    case 2:
                        SpritePool.addImageRegion(33, x - 10, y - 2, 42, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10, y - 2, 28, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    case 3:
                        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, y - 2 - 7, 260, 3 - tick / 3, true, 36, 16711680, z - 100);
                        SpritePool.addImageRegion(33, x - 10 - (tick * 3 / 2 - 3), y - 2, 14, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10 + (tick * 3 / 2 - 3), y - 2, 28, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    case 4:
                        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, y - 2 - 7, 260, 3 - tick / 3, true, 36, 16711680, z - 100);
                        SpritePool.addImageRegion(33, x - 10 - (tick * 3 / 2 - 3), y - 2, 56, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10 + (tick * 3 / 2 - 3), y - 2, 28, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    case 5:
                        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, y - 2 - 7, 260, 3 - tick / 3, true, 36, 16711680, z - 100);
                        SpritePool.addImageRegion(33, x - 10 - (tick * 3 / 2 - 3), y - 2, 70, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10 + (tick * 3 / 2 - 3), y - 2, 28, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    case 103:
                        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX - 10, y - 2 - 7, 260, 3 - tick / 3, true, 36, 16711680, z - 100);
                        SpritePool.addImageRegion(33, x - 10 - (tick * 3 / 2 - 3), y - 2, 84, 0, 14, 15, 36, (byte) 0, z);
                        SpritePool.addImageRegion(33, x + 14 - 10 + (tick * 3 / 2 - 3), y - 2, 28, 0, 14, 15, 36, (byte) 0, z);
                        break;
                    default:
                        SpritePool.drawNumberSpaced(value, 32, 0, x - 10, y - 2, 10, 14, 0, 1, z);
                        SpritePool.addImageRegion(33, x + 2, y - 2, 0, 0, 14, 15, 36, (byte) 0, z);
                        break;
                }
            }
            if (++label[3] > labelDuration) {
                comboLabels.removeElementAt(i);
                // Steps back after a removal so the next label is not skipped.
                i--;
            }
        }
    }

    /**
     * Per-target hit combo. It returns early when units holds any unit facing 1. comboCounts is
     * rebuilt from hitMatrix as the total hits each target slot took. A slot with 6 or more hits
     * gets a label and at most one reward step per call. The first step needs 6 hits, later ones
     * 12, 18, 24 and 30 (experience), then 40 (gold). With comboStage 1 and 13 hits, the 12-hit
     * step pays and the stage becomes 2.
     */
    public void countCombos(Hero[] units) {
        if (units == null) {
            return;
        }
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].facing == 1) {
                    return;
                }
            }
        }
        clearComboCounts();
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < hitMatrix[0].length; j++) {
                if (hitMatrix[j][units[i].slotIndex] > 0) {
                    comboCounts[units[i].slotIndex] += (byte) hitMatrix[j][units[i].slotIndex];
                }
            }
        }
        for (int i = 0; i < comboCounts.length; i++) {
            if (comboCounts[i] >= 6) {
                // Labels go over the side being hit: enemy homes while a player acts (activeIndex
                // below sideSize), player homes otherwise.
                int px = activeIndex < sideSize ? slotPositions[i][0] : slotPositions[i + 6][0];
                int py = activeIndex < sideSize ? slotPositions[i][1] : slotPositions[i + 6][1];
                addComboLabel(px, py - 45, comboCounts[i], 0, 2000);
                byte count = comboCounts[i];
                if (count >= 6 && comboStage < 1) {
                    addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                    expCombos++;
                    comboStage++;
                } else if (count >= 12 && comboStage < 2) {
                    addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                    expCombos++;
                    comboStage++;
                } else if (count >= 18 && comboStage < 3) {
                    addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                    expCombos++;
                    comboStage++;
                } else if (count >= 24 && comboStage < 4) {
                    addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                    expCombos++;
                    comboStage++;
                } else if (count >= 30 && comboStage < 5) {
                    addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                    expCombos++;
                    comboStage++;
                } else if (count >= 40 && comboStage < 6) {
                    addBonusEffect(px, py, BONUS_GOLD, 0, 2000);
                    goldCombos++;
                    comboStage++;
                }
            }
        }
    }

    public void clearComboCounts() {
        for (int i = 0; i < 6; i++) {
            hitCounts[i] = 0;
            spareCounts[i] = 0;
            comboCounts[i] = 0;
        }
    }

    /**
     * Group combo. hitCounts[j] gains one for every attacker row with at least one hit on target
     * slot j. Each slot reached by 4 or more attackers gets a label, an experience effect and one
     * more expCombos. Downed targets with 4 or more attackers are marked 99, then every 99 is set
     * back to 0. It returns early when any unit faces 1, and it clears comboPending.
     */
    public void checkGroupCombo(Hero[] units) {
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].facing == 1) {
                    return;
                }
            }
        }
        for (int i = 0; i < hitMatrix.length; i++) {
            for (int j = 0; j < hitMatrix[0].length; j++) {
                if (hitMatrix[i][j] > 0) {
                    hitCounts[j]++;
                }
            }
        }
        countAlive(playerUnits);
        for (int i = 0; i < hitCounts.length; i++) {
            if (hitCounts[i] >= 4) {
                int px = activeIndex < sideSize ? slotPositions[i][0] : slotPositions[i + 6][0];
                int py = activeIndex < sideSize ? slotPositions[i][1] : slotPositions[i + 6][1];
                addComboLabel(px, py - 30, 1, 0, 2000);
                addBonusEffect(px, py, BONUS_EXP, 0, 2000);
                expCombos++;
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp <= 0 && hitCounts[units[i].slotIndex] >= 4) {
                hitCounts[units[i].slotIndex] = 99;
            }
        }
        for (int i = 0; i < hitCounts.length; i++) {
            if (hitCounts[i] == 99) {
                hitCounts[i] = 0;
            }
        }
        comboPending = false;
    }

    /**
     * Counts one landed hit from the attacker's slot onto the target's slot; both slotIndex values
     * must be 0 to 5.
     */
    public void recordHit(Hero target, Hero attacker) {
        hitMatrix[attacker.slotIndex][target.slotIndex]++;
    }

    public void clearHits() {
        for (int i = 0; i < hitMatrix.length; i++) {
            for (int j = 0; j < hitMatrix[i].length; j++) {
                hitMatrix[i][j] = 0;
            }
        }
    }

    /**
     * Zeroes every hitMatrix column whose slot is not held by one of units. For targets in slots 1
     * and 4, columns 0, 2, 3 and 5 are cleared in every attacker row.
     */
    public void pruneHits(Hero[] units) {
        if (units == null) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < hitMatrix.length; i++) {
            for (int j = 0; j < hitMatrix[i].length; j++) {
                for (int k = 0; k < units.length; k++) {
                    if (units[k].slotIndex == j) {
                        found = true;
                    }
                }
                if (found) {
                    found = false;
                } else {
                    hitMatrix[i][j] = 0;
                }
            }
        }
    }

    /**
     * The value 99 in every entry means each hit frame strikes all targets.
     */
    public void resetHitTargets() {
        for (int i = 0; i < hitTargets.length; i++) {
            hitTargets[i] = 99;
        }
    }

    /**
     * Draws a random index into units for each hit frame; a skill may have at most 20 hit frames,
     * the size of hitTargets.
     */
    public void randomizeHitTargets(Item skill, Hero[] units) {
        for (int i = 0; i < skill.hitFrames.length; i++) {
            hitTargets[i] = (byte) GameMain.randomUpTo(units.length - 1);
        }
    }

    /**
     * Runs once per animation frame and increments effectFrame; a hit is dealt only when
     * effectFrame equals one of the skill's hit frames. Power comes from strength or the element's
     * attack stat, scaled by rate, buffs and weakening, with ±5 percent randomness: power 200 and
     * rate 150 without buffs give 300, then 285 to 315. Elements 1 to 3 deal damage reduced by
     * defence, 4 passes a fixed amount to performAttack, 5 heals from spirit, and 6 heals from the
     * item.
     */
    private void applyDamage(Hero attacker, Hero[] units, Item skill, byte level) {
        // A non-zero extra value names the frame at which every target shows the hurt pose.
        if (skill.extra != 0 && skill.extra == effectFrame) {
            for (int i = 0; i < units.length; i++) {
                changePose(units[i], (byte) 8);
            }
        }
        for (int hit = 0; hit < skill.hitFrames.length; hit++) {
            if (effectFrame == skill.hitFrames[hit]) {
                // A hit from any skill other than 1 and 18 with element below 4 raises bgmIndex to
                // 2 when it is lower.
                if (GameMain.bgmIndex < 2 && skillId != 1 && skillId != 18 && skill.element < 4) {
                    GameMain.bgmIndex = 2;
                }
                int power = attacker.strength;
                switch (skill.element) {
                    case 1:
                        power = attacker.attack1;
                        break;
                    case 2:
                        power = attacker.attack0;
                        break;
                    case 3:
                        power = attacker.attack2;
                        break;
                    default:
                        break;
                }
                if (attacker.learnedSkills != null) {
                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                        // Learned skill 13 raises power by the missing hp: 102 percent plus max(1,
                        // missing percent / 10) × 2 × (level + 1). At 400 of 1000 hp and level 0,
                        // that is 102 + 12 = 114 percent, so power 200 becomes 228.
                        if (attacker.learnedSkills[i][0] == 13) {
                            power = power * (102 + Math.max(1, (attacker.maxHp - attacker.hp) * 100 / attacker.maxHp / 10) * 2 * (attacker.learnedSkills[i][1] + 1))
                                    / 100;
                        }
                    }
                }
                // Growth type 0 adds level × growth to the hit's rate.
                int rate = skill.powers[hit];
                if (skill.growthType == 0) {
                    rate = skill.powers[hit] + level * skill.growth;
                }
                // The attacker's battleBuffs[3] and battleBuffs[0] raise the damage and
                // statusFlags[2] lowers it. Each is a percentage step applied in integer
                // arithmetic, from left to right.
                int base = power * (100 + attacker.battleBuffs[3][1]) / 100 * (100 + attacker.battleBuffs[0][1] - attacker.statusFlags[2][1]) / 100 * rate / 100;
                int damage = base * GameMain.randomBetween(95, 105) / 100;
                for (int index = 0; index < units.length; index++) {
                    if (targets[index] != null) {
                        switch (skill.element) {
                            case 1:
                            case 2:
                            case 3: {
                                // With random hit targets, a hit skips every target except the
                                // chosen one.
                                if (hitTargets[hit] != 99 && index != hitTargets[hit]) {
                                    break;
                                }
                                // Defence d = defence × 60 / 1000 cuts damage by d × 100 / (30 +
                                // d) percent, so defence 500 gives d = 30 and halves the damage.
                                // The target's battleBuffs[1] minus statusFlags[3] then removes a
                                // further percentage.
                                int dealt = damage * (100 - targets[index].defense * 60 / 1000 * 100 / (30 + targets[index].defense * 60 / 1000))
                                        / 100 * (100 - (targets[index].battleBuffs[1][1] - targets[index].statusFlags[3][1])) / 100;
                                if (attacker.learnedSkills != null) {
                                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                        // Learned skill 36 ignores the defence cut with a chance
                                        // of 5 + (level + 1) × 5 percent; each entry rolls
                                        // separately.
                                        if (attacker.learnedSkills[i][0] == 36) {
                                            int roll = GameMain.randomUpTo(100);
                                            if (5 + (attacker.learnedSkills[i][1] + 1) * 5 > roll) {
                                                dealt = damage;
                                            }
                                        }
                                    }
                                }
                                units[index].performAttack(dealt, SpritePool.rollPercent(attacker.critRate), true, true, hit == skill.hitFrames.length - 1, skill.hitType, level, skillId);
                                if (units[index].lastHitCount > 0) {
                                    if (attacker.learnedSkills != null) {
                                        for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                            // Learned skill 17 heals the attacker by 5 + (level +
                                            // 1) × 2 percent of the target's lastHitCount, which
                                            // is 7 percent at level 0.
                                            if (attacker.learnedSkills[i][0] == 17) {
                                                int percent = 5 + (attacker.learnedSkills[i][1] + 1) * 2;
                                                attacker.heal(units[index].lastHitCount * percent / 100, 0, 0, 0, false);
                                            }
                                        }
                                    }
                                }
                                if (attacker.learnedSkills != null) {
                                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                        // Learned skill 16 adds level + 1 to the shared energy
                                        // pool on each hit and passes the same value to heal.
                                        if (attacker.learnedSkills[i][0] == 16) {
                                            int gain = (attacker.learnedSkills[i][1] + 1) * 1;
                                            energy += gain;
                                            attacker.heal(0, 0, gain, gain, false);
                                        }
                                    }
                                }
                                recordHit(units[index], attacker);
                                break;
                            }
                            case 4: {
                                // Without an item, the amount is 1. Three item values are special:
                                // 888 becomes level × 100, 9999 becomes the larger of the target's
                                // maxHp and 9999, and 999 becomes the larger of maxHp × 10 + 200
                                // and 9999.
                                int amount = item != null ? item.hpAmount : 1;
                                if (amount == 888) {
                                    amount = Math.max(attacker.level * 100, 1);
                                }
                                if (amount == 9999) {
                                    amount = Math.max(targets[index].maxHp, 9999);
                                }
                                if (amount == 999) {
                                    amount = Math.max(targets[index].maxHp * 10 + 200, 9999);
                                }
                                if (attacker.learnedSkills != null) {
                                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                        // Skill 7 scales with the user's missing hp as (level + 1)
                                        // × 50 × (missing + 1) / 100, so level 0 with 300 missing
                                        // gives 150. Skill 8 uses (level + 10) × energy.
                                        if (attacker.learnedSkills[i][0] == 7 && skillId == 7) {
                                            amount = (attacker.learnedSkills[i][1] + 1) * 50 * (attacker.maxHp - attacker.hp + 1) / 100;
                                        }
                                        if (attacker.learnedSkills[i][0] == 8 && skillId == 8) {
                                            amount = (attacker.learnedSkills[i][1] + 10) * energy;
                                        }
                                    }
                                }
                                units[index].performAttack(amount, false, false, false, hit == skill.hitFrames.length - 1, skill.hitType, level, skillId);
                                break;
                            }
                            case 5: {
                                // Spirit 100 at level 2 gives 100 × 40 / 100 = 40.
                                int amount = attacker.spirit * (level * 10 + 20) / 100;
                                units[index].heal(amount, 0, 0, 0, false);
                                break;
                            }
                            case 6: {
                                // Flat bonuses from skill 72 are all added before any percentage
                                // from skill 71, then spirit scales the total. For example, 100
                                // base, skill 72 level 0 (+50), skill 71 level 0 (×110 / 100) and
                                // spirit 200 (×1200 / 1000) give 198. Units in stage 3 are not
                                // healed.
                                int spirit = attacker.spirit;
                                int value = item.hpAmount;
                                if (attacker.learnedSkills != null) {
                                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                        switch (attacker.learnedSkills[i][0]) {
                                            case 72:
                                                value += (attacker.learnedSkills[i][1] + 1) * 50;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    for (int i = 0; i < attacker.learnedSkills.length; i++) {
                                        switch (attacker.learnedSkills[i][0]) {
                                            case 71:
                                                value = value * (105 + (attacker.learnedSkills[i][1] + 1) * 5) / 100;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                int amount = value * (spirit + 1000) / 1000;
                                host.resetHeroState(item.effect, targets[index]);
                                if (units[index].stage != 3) {
                                    units[index].heal(amount, 0, 0, 0, false);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        effectFrame++;
    }

    /**
     * Applies the skill's buff and debuff groups, plus the extra debuffs of learned skills 49 and
     * 65. Each group of four shorts holds slot index, chance, strength and duration, and a
     * successful roll writes the duration and strength into that slot. Growth type 2 adds
     * skillLevel × growth to the strength, while growth type 1 raises the chance inside the roll.
     */
    private void applyStatusEffects(Hero attacker, Hero target, Item skill, int unusedA, int unusedB) {
        if (skill.buffData != null) {
            int length = skill.buffData.length;
            for (int i = 0; i < length; i += 4) {
                if (rollBuff(target, skill, i)) {
                    int bonus = 0;
                    if (skill.growthType == 2) {
                        bonus = skillLevel * skill.growth;
                    }
                    target.battleBuffs[skill.buffData[i + 0]][0] = skill.buffData[i + 3];
                    target.battleBuffs[skill.buffData[i + 0]][1] = (short) (skill.buffData[i + 2] + bonus);
                }
            }
        }
        if (skill.debuffData != null) {
            int length = skill.debuffData.length;
            for (int i = 0; i < length; i += 4) {
                if (rollDebuff(target, skill, i)) {
                    int bonus = 0;
                    if (skill.growthType == 2) {
                        bonus = skillLevel * skill.growth;
                    }
                    target.statusFlags[skill.debuffData[i + 0]][0] = skill.debuffData[i + 3];
                    target.statusFlags[skill.debuffData[i + 0]][1] = (short) (skill.debuffData[i + 2] + bonus);
                }
            }
        }
        // Target types 0 and 1 are excluded, so these passive debuffs apply only to actions with
        // other target types.
        if (skill.targetType != 0 && skill.targetType != 1 && attacker.learnedSkills != null) {
            for (int i = 0; i < attacker.learnedSkills.length; i++) {
                switch (attacker.learnedSkills[i][0]) {
                    case 49: {
                        short[] data = GameMain.skillDefs[49].debuffData;
                        // Skill 49 adds (level + 1) × growth to its strengths; skill 65 below adds
                        // level × growth.
                        int bonus = (attacker.learnedSkills[i][1] + 1) * GameMain.skillDefs[49].growth;
                        int length = data.length;
                        for (int j = 0; j < length; j += 4) {
                            if (rollDebuff(target, GameMain.skillDefs[49], j)) {
                                target.statusFlags[data[j + 0]][0] = data[j + 3];
                                target.statusFlags[data[j + 0]][1] = (short) (data[j + 2] + bonus);
                            }
                        }
                        break;
                    }
                    case 65: {
                        short[] data = GameMain.skillDefs[65].debuffData;
                        int length = data.length;
                        int bonus = attacker.learnedSkills[i][1] * GameMain.skillDefs[65].growth;
                        for (int j = 0; j < length; j += 4) {
                            if (rollDebuff(target, GameMain.skillDefs[65], j)) {
                                target.statusFlags[data[j + 0]][0] = data[j + 3];
                                target.statusFlags[data[j + 0]][1] = (short) (data[j + 2] + bonus);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Buff roll using the current skill's chance (index 1 of the group) plus skillLevel × growth
     * for growth type 1. A target at 0 hp never receives the buff.
     */
    private boolean rollBuff(Hero unit, Item skill, int offset) {
        int bonus = 0;
        if (currentSkill.growthType == 1) {
            bonus = skillLevel * currentSkill.growth;
        }
        if (skill.buffData != null && SpritePool.rollPercent(currentSkill.buffData[1 + offset] + bonus) && unit.hp > 0) {
            return true;
        }
        return false;
    }

    /**
     * A target with learned skills resists completely if it knows skill 12, and otherwise resists
     * with its resistChance percent. If it does not resist, the debuff lands on the group chance
     * plus the growth-type-1 bonus, and only while its hp is above 0. A target whose learnedSkills
     * is null receives the debuff without any roll.
     */
    private boolean rollDebuff(Hero unit, Item skill, int offset) {
        if (unit.learnedSkills != null) {
            for (int i = 0; i < unit.learnedSkills.length; i++) {
                if (unit.learnedSkills[i][0] == 12) {
                    return false;
                }
            }
            if (GameMain.randomUpTo(100) < unit.resistChance) {
                return false;
            }
            int bonus = 0;
            if (currentSkill.growthType == 1) {
                bonus = skillLevel * currentSkill.growth;
            }
            if (SpritePool.rollPercent(skill.debuffData[1 + offset] + bonus) && unit.hp > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Starts a pose only when it differs from the current stage, restarting its frames. A second
     * hurt pose (8) while already hurt goes into nextState, so it plays after the current one.
     */
    private void changePose(Hero hero, byte pose) {
        if (hero.stage == 8 && pose == 8) {
            hero.nextState = 8;
            return;
        }
        if (hero.stage != pose) {
            hero.frameIndex = 0;
            hero.gotoState(pose);
        }
    }

    /**
     * Draws each popup and advances its frame. Damage and bounce popups use image 22, heal and
     * restore use 23, and critical uses the larger digits of image 36. Values are capped at 99999
     * and centred by their width, digits × digitWidth + (digits - 1); 1234 with 8-pixel digits is
     * 35 pixels wide. Each popup is removed after eight frames.
     */
    private void drawPopups() {
        for (int i = 0; i < popups.size(); i++) {
            int[] popup = (int[]) popups.elementAt(i);
            int digitWidth = 8;
            int digitHeight = 7;
            int image = 0;
            switch (popup[1]) {
                case POPUP_DAMAGE:
                case POPUP_BOUNCE:
                    image = 22;
                    break;
                case POPUP_HEAL:
                case POPUP_RESTORE:
                    image = 23;
                    break;
                case POPUP_CRITICAL:
                    image = 36;
                    digitWidth = 10;
                    digitHeight = 10;
                    break;
                default:
                    break;
            }
            popup[0] = Math.min(99999, popup[0]);
            byte digits = (byte) SpritePool.digitCount(popup[0]);
            int width = digitWidth * digits + (digits - 1);
            if (popup[1] == POPUP_BOUNCE) {
                SpritePool.drawNumberSpaced(popup[0], image, 0, popup[2] - width / 2 + bounceOffsets[0][popup[4]] * popup[5], popup[3] + bounceOffsets[1][popup[4]], digitWidth, digitHeight, 0, 3, popup[3] + 5000);
            } else if (popup[1] == POPUP_MISS) {
                SpritePool.addImage(286, popup[2] - 15, popup[3] + popupOffsets[1][popup[4]], 3, (byte) 0, popup[3] + 5000);
            } else {
                SpritePool.drawNumberSpaced(popup[0], image, 0, popup[2] - width / 2 + popupOffsets[0][popup[4]], popup[3] + popupOffsets[1][popup[4]], digitWidth, digitHeight, 0, 3, popup[3] + 5000);
            }
            if (++popup[4] >= popupOffsets[0].length) {
                popups.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * kind is one of the POPUP constants; direction matters only for POPUP_BOUNCE.
     */
    static void addPopup(int value, int kind, int x, int y, int direction) {
        popups.addElement(new int[]{value, kind, x, y, 0, direction});
    }

    /**
     * The single state transition. The old state goes into prevState, which the target picker
     * returns to, and menuCursor and menuScroll restart at 0. Any restored cursor must therefore
     * be set after this call.
     */
    public void setState(byte newState) {
        menuCursor = 0;
        menuScroll = 0;
        prevState = this.state;
        this.state = newState;
    }

    /**
     * Puts every standing unit back at home and makes it visible. Players in stage 3 and enemies
     * in stage 11 are left as they are.
     */
    public void resetPoses() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].stage != 3) {
                playerUnits[i].restoreHome();
                playerUnits[i].enableDraw();
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].stage != 11) {
                enemyUnits[i].restoreHome();
                enemyUnits[i].enableDraw();
            }
        }
    }

    public void resetBackground() {
        bgScale = 120;
        bgImageIndex = 0;
    }

    /**
     * Draws the floor as 79 two-pixel strips taken from the bottom of the source image upwards,
     * spread over bgHeight pixels, with the right half mirrored. While bgStatic is off, the scale
     * drops by 2 per frame from 120 to 100. During those ten frames, standing units call stepDown
     * with 27, 17 or 5 for slots 0/3, 1/4 and 2/5.
     */
    public void drawBackgroundLayers(int x, int y, int z, int unused, Graphics graphics) {
        bgLines = 79;
        int[] images = {14, 15};
        if (bgStatic) {
            resetBackground();
        } else {
            if (bgScale > 100) {
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].stage != 3) {
                        if (i == 0 || i == 3) {
                            playerUnits[i].stepDown(27, 10);
                        }
                        if (i == 1 || i == 4) {
                            playerUnits[i].stepDown(17, 10);
                        }
                        if (i == 2 || i == 5) {
                            playerUnits[i].stepDown(5, 10);
                        }
                    }
                }
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i] != null && enemyUnits[i].stage != 11) {
                        if (i == 0 || i == 3) {
                            enemyUnits[i].stepDown(27, 10);
                        }
                        if (i == 1 || i == 4) {
                            enemyUnits[i].stepDown(17, 10);
                        }
                        if (i == 2 || i == 5) {
                            enemyUnits[i].stepDown(5, 10);
                        }
                    }
                }
            }
            bgScale -= 2;
        }
        bgScale = Math.max(100, bgScale);
        bgScale = Math.min(120, bgScale);
        bgHeight = bgScale;
        // A fadeStep above 5 switches to the second floor image.
        if (fadeStep > 5) {
            bgImageIndex = 1;
        }
        for (int i = 0; i < bgLines; i++) {
            SpritePool.addImageRegion(images[bgImageIndex], x, y - bgHeight * i / bgLines, 0, 2 * (bgLines - 1 - i), 120, 2, 36, (byte) 0, z);
            SpritePool.addImageRegion(images[bgImageIndex], x + 120, y - bgHeight * i / bgLines, 0, 2 * (bgLines - 1 - i), 120, 2, 36, (byte) 1, z);
        }
    }

    /**
     * Draws the two mirrored halves of the backdrop at the view origin and the floor 30 pixels
     * above the bottom of the screen.
     */
    public void drawBackground(int x, int y, int z, Graphics graphics) {
        SpritePool.addImage(13, MapRenderer.viewX, MapRenderer.viewY, 20, (byte) 0, z);
        SpritePool.addImage(13, MapRenderer.viewX + 120, MapRenderer.viewY, 20, (byte) 1, z);
        drawBackgroundLayers(x, y + MapRenderer.screenHeight - 30, z, 14, graphics);
    }

    /**
     * Sets up a scroll over the given number of steps. Each step is the integer share target /
     * steps, so 50 over 4 steps moves 12 per step; steps must not be 0. Any earlier scroll is
     * undone first.
     */
    public static void startScroll(int targetX, int targetY, int steps) {
        resetScroll();
        scrollTargetX = targetX;
        scrollTargetY = targetY;
        scrollSteps = steps;
        scrollStepX = scrollTargetX / scrollSteps;
        scrollStepY = scrollTargetY / scrollSteps;
    }

    /**
     * Moves every unit back up by the accumulated scrollY, then zeroes all scroll fields.
     */
    public static void resetScroll() {
        if (scrollY > 0) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i] != null) {
                    enemyUnits[i].setPosition(enemyUnits[i].posX, enemyUnits[i].posY - scrollY);
                }
            }
            for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null) {
                    playerUnits[i].setPosition(playerUnits[i].posX, playerUnits[i].posY - scrollY);
                }
            }
        }
        scrollTargetX = 0;
        scrollTargetY = 0;
        scrollX = 0;
        scrollY = 0;
        scrollStepX = 0;
        scrollStepY = 0;
        scrollSteps = 0;
    }

    /**
     * Performs one scroll step per call while steps remain. scrollX and scrollY grow until they
     * reach their targets, and every unit moves down by scrollStepY on each remaining step.
     */
    public void updateScroll(int x, int y) {
        if (scrollSteps > 0) {
            if (scrollX < scrollTargetX) {
                scrollX += scrollStepX;
            }
            if (scrollY < scrollTargetY) {
                scrollY += scrollStepY;
            }
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i] != null) {
                    enemyUnits[i].setPosition(enemyUnits[i].posX, enemyUnits[i].posY + scrollStepY);
                }
            }
            for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null) {
                    playerUnits[i].setPosition(playerUnits[i].posX, playerUnits[i].posY + scrollStepY);
                }
            }
            scrollSteps--;
        }
    }

    /**
     * Scene layer of paint(): it advances the scroll, tints the screen, draws a strip along the
     * bottom, the backdrop shifted by the scroll, and the energy gauge.
     */
    private void drawScene(int x, int y, Graphics graphics) {
        updateScroll(x, y);
        GameMain.drawScreenTint(0, 10);
        SpritePool.addShapeChecked((byte) 1, x, y + 320, 240, 30, true, 36, 3480883, 10);
        drawBackground(x + scrollX, y + scrollY, 10, graphics);
        drawEnergyBar(x, y, 10);
    }

    /**
     * Draws the energy gauge once gaugeSlide is above 0. The bar fill is 181 × energy / 999
     * pixels, so 500 energy gives 90, and the value is printed below. One animated marker follows
     * the sliding edge while gaugeSlide is at most 320, and another sits at the left end once
     * gaugeSlide passes 30.
     */
    public void drawEnergyBar(int x, int y, int z) {
        if (gaugeSlide <= 0) {
            return;
        }
        SpritePool.addImageRegion(6, x, y + 320 - 30, 0, 0, gaugeSlide, 30, 20, (byte) 0, z);
        SpritePool.addImageRegion(6, x + 39, y + 320 - 30 + 19, 40, 33, 181 * energy / 999, 8, 20, (byte) 0, z);
        SpritePool.drawNumberSpaced(energy, 297, 0, x + 39, y + 320 - 14, 8, 7, 0, 3, z);
        if (gaugeSlide <= 320) {
            SpritePool.addImageRegion(8, x + gaugeSlide - 20, y + 320 - 27, GameMIDlet.tickCount % 9 / 3 * 26, 0, 26, 26, 20, (byte) 0, z);
        }
        if (gaugeSlide > 30) {
            SpritePool.addImageRegion(8, x + 11, y + 320 - 27, GameMIDlet.tickCount % 9 / 3 * 26, 0, 26, 26, 20, (byte) 0, z);
        }
        if (gaugeSlide <= 320) {
            gaugeSlide += 20;
        }
    }

    /**
     * Draws a frame in this order: scene, effects, host spotlight and particles, enemies then
     * players, combo labels and bonus effects, popups, a tint while paused, the current state's
     * overlay, and finally the host's title, bar, moon and hit marks.
     */
    public void paint(Graphics graphics) {
        drawScene(MapRenderer.viewX, MapRenderer.viewY, graphics);
        EffectManager.updatePendingEffects();
        host.drawSpotlight(MapRenderer.viewX + host.spotlightOffsetX, MapRenderer.viewY + host.spotlightOffsetY, 9000);
        host.updateParticles();
        host.drawParticles();
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                enemyUnits[i].draw();
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null) {
                playerUnits[i].draw();
            }
        }
        updateBonusEffects();
        drawPopups();
        if (paused) {
            GameMain.drawScreenTint(0, 1);
        }
        switch (state) {
            case 0:
                drawIntro();
                break;
            case 4:
                // The target cursor is drawn only for picks coming from the item or skill menu;
                // basic attacks and self skills never enter state 4.
                switch (prevState) {
                    case 7:
                    case 9:
                        drawTargetCursor(targetType);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                drawItemMenu(playerUnits[activeIndex], MapRenderer.viewX, MapRenderer.viewY, 800);
                break;
            case 9:
                drawSkillMenu(playerUnits[activeIndex], MapRenderer.viewX, MapRenderer.viewY, 800, false);
                break;
            case 10:
                display.drawList(MapRenderer.viewX, MapRenderer.viewY - 20, 800);
                break;
            case 11:
                display.drawDetail(MapRenderer.viewX, MapRenderer.viewY - 20, 800, 100);
                break;
            case 13:
            case 14:
                drawMessage(MapRenderer.viewX + 120, MapRenderer.viewY + 160, 800);
                break;
            case 16:
                drawActiveUnit();
                break;
            case 17:
                drawRewardPanel(MapRenderer.viewX, MapRenderer.viewY + 160, 800, 1);
                break;
            case 18:
                drawRewardPanel(MapRenderer.viewX, MapRenderer.viewY + 160, 800, 0);
                break;
            case 21:
                drawSkillMenu(playerUnits[activeIndex], MapRenderer.viewX, MapRenderer.viewY, 800, true);
                break;
            default:
                break;
        }
        host.drawTitle(MapRenderer.viewX, MapRenderer.viewY + 80, 2000);
        host.drawBar(2000);
        host.drawMoon(MapRenderer.viewX, MapRenderer.viewY, 2000);
        host.drawHitMarks();
    }

    /**
     * Picks the first sensible target for the prepared action. Type 0 picks the actor, type 1 the
     * first living player, and type 8 the first present player even if fallen. Types 3 to 6 pick
     * the first living enemy. In mode 2, slots 0 to 3 qualify directly, and higher slots only when
     * the slot three lower is empty or down.
     */
    public void selectDefaultTarget() {
        targetIndex = 0;
        switch (targetType) {
            case 0:
                targetIndex = activeIndex;
                break;
            case 1: {
                int length = playerUnits.length;
                for (int i = 0; i < length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                        targetIndex = i;
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                int length = enemyUnits.length;
                if (targetMode != 2) {
                    for (int i = 0; i < length; i++) {
                        if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                            targetIndex = i;
                            break;
                        }
                    }
                    break;
                }
                for (int i = 0; i < length; i++) {
                    if (enemyUnits[i] != null && enemyUnits[i].hp > 0 && (i - 3 <= 0 || enemyUnits[i - 3] == null || enemyUnits[i - 3].hp <= 0)) {
                        targetIndex = i;
                        break;
                    }
                }
                break;
            }
            case 8: {
                int length = playerUnits.length;
                for (int i = 0; i < length; i++) {
                    if (playerUnits[i] != null) {
                        targetIndex = i;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads a skill or item into the current-action fields and makes actor the active unit. Id 76
     * means an item whose id travels in level, so prepareItem(level) fills the fields instead.
     */
    void prepareSkill(int id, int level, int actor) {
        if (id == 76) {
            prepareItem(level);
            activeIndex = (byte) actor;
        } else {
            currentSkill = GameMain.skillDefs[id];
            targetType = currentSkill.targetType;
            targetMode = currentSkill.targetMode;
            animType = currentSkill.animType;
            skillId = (byte) id;
            skillLevel = (byte) level;
            activeIndex = (byte) actor;
        }
    }

    /**
     * Item ids 18 to 20 act as skill 77 and all others as skill 76. Items always use animType 4
     * (no movement), targetMode 3 and level 1.
     */
    private void prepareItem(int id) {
        item = GameMain.tradeDefs[id];
        targetType = item.targetType;
        animType = 4;
        switch (id) {
            case 18:
            case 19:
            case 20:
                skillId = 77;
                currentSkill = GameMain.skillDefs[77];
                break;
            default:
                skillId = 76;
                currentSkill = GameMain.skillDefs[76];
                break;
        }
        targetMode = 3;
        skillLevel = 1;
    }

    /**
     * Marks the active player and the current target set for the picker, with a caption for the
     * target or group. Types 0, 1 and 8 show a player's hp bar and name, and 3 an enemy's hp bar,
     * name and level. Type 4 marks a column, 5 the target's row, 6 the row plus the unit behind
     * the target, 7 all living enemies, and 10 all living units on both sides.
     */
    private void drawTargetCursor(int type) {
        drawActiveMarker(playerUnits[activeIndex].posX, playerUnits[activeIndex].posY);
        switch (type) {
            case 0:
                GameCanvas.drawHpBar(MapRenderer.viewX + 80, MapRenderer.viewY + 7, 999, playerUnits[targetIndex]);
                display.setCaption(playerUnits[targetIndex].name, true);
                drawTargetMarker(playerUnits[targetIndex].posX - 30, playerUnits[targetIndex].posY - 15, true);
                break;
            case 1:
            case 8:
                GameCanvas.drawHpBar(MapRenderer.viewX + 80, MapRenderer.viewY + 7, 999, playerUnits[targetIndex]);
                display.setCaption(playerUnits[targetIndex].name, true);
                drawTargetMarker(playerUnits[targetIndex].posX - 30, playerUnits[targetIndex].posY - 15, true);
                break;
            case 2:
                display.setCaption("\u6211\u65b9\u5168\u4f53", false);
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                        drawTargetMarker(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
                    }
                }
                break;
            case 3:
                GameCanvas.drawHpBar(MapRenderer.viewX + 80, MapRenderer.viewY + 7, 999, enemyUnits[targetIndex]);
                display.setCaption(enemyUnits[targetIndex].iconName, true);
                SpritePool.drawNumberSpaced(enemyUnits[targetIndex].level, 293, 0, MapRenderer.viewX + 240 - 27, MapRenderer.viewY + 7 + 11, 7, 11, 0, 1, 999);
                SpritePool.addImage(263, MapRenderer.viewX + 240 - 20, MapRenderer.viewY + 7, 20, (byte) 0, 999);
                drawTargetMarker(enemyUnits[targetIndex].posX + 30, enemyUnits[targetIndex].posY - 15, false);
                break;
            case 4:
                display.setCaption("\u654c\u65b9\u7eb5\u5217", false);
                drawTargetMarker(enemyUnits[targetIndex].posX + 30, enemyUnits[targetIndex].posY - 15, false);
                if (targetIndex < 3 && enemyUnits[targetIndex + 3] != null && enemyUnits[targetIndex + 3].hp > 0) {
                    drawTargetMarker(enemyUnits[targetIndex + 3].posX + 30, enemyUnits[targetIndex + 3].posY - 15, false);
                }
                break;
            case 5:
                display.setCaption("\u654c\u65b9\u6a2a\u6392", false);
                for (int i = 0; i < 3; i++) {
                    if (targetIndex < 3) {
                        if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                            drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
                        }
                    } else if (enemyUnits[i + 3] != null && enemyUnits[i + 3].hp > 0) {
                        drawTargetMarker(enemyUnits[i + 3].posX + 30, enemyUnits[i + 3].posY - 15, false);
                    }
                }
                break;
            case 6:
                display.setCaption("\u654c\u65b9\u5341\u5b57", false);
                for (int i = 0; i < 3; i++) {
                    if (targetIndex < 3) {
                        if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                            drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
                        }
                    } else if (enemyUnits[i + 3] != null && enemyUnits[i + 3].hp > 0) {
                        drawTargetMarker(enemyUnits[i + 3].posX + 30, enemyUnits[i + 3].posY - 15, false);
                    }
                }
                if (targetIndex < 3 && enemyUnits[targetIndex + 3] != null && enemyUnits[targetIndex + 3].hp > 0) {
                    drawTargetMarker(enemyUnits[targetIndex + 3].posX + 30, enemyUnits[targetIndex + 3].posY - 15, false);
                }
                break;
            case 7:
                display.setCaption("\u654c\u65b9\u5168\u4f53", false);
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                        drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
                    }
                }
                break;
            case 10:
                display.setCaption("\u5168\u90e8", false);
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                        drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
                    }
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                        drawTargetMarker(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the array of units the action will hit. Which side counts as own or opposing depends
     * on whether activeIndex is a player slot (below sideSize). Types 0, 1 and 8 give the own-side
     * unit at targetIndex, 2 every present own-side unit, 3 the opposing unit at targetIndex, 4 a
     * column, 5 the living units of targetIndex's row, and 7 every living opposing unit.
     */
    Hero[] collectTargets(int type) {
        Hero[] result = null;
        switch (type) {
            case 0:
            case 1:
            case 8:
                result = new Hero[1];
                result[0] = activeIndex < sideSize ? playerUnits[targetIndex] : enemyUnits[targetIndex];
                break;
            case 2: {
                result = new Hero[countPresent(activeIndex < sideSize ? playerUnits : enemyUnits)];
                if (activeIndex < sideSize) {
                    byte count = 0;
                    for (int i = 0; i < playerUnits.length; i++) {
                        if (playerUnits[i] != null) {
                            result[count] = playerUnits[i];
                            count++;
                        }
                    }
                    break;
                }
                byte count = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i] != null) {
                        result[count] = enemyUnits[i];
                        count++;
                    }
                }
                break;
            }
            case 3:
                result = new Hero[1];
                result[0] = activeIndex < sideSize ? enemyUnits[targetIndex] : playerUnits[targetIndex];
                break;
            case 4: {
                Hero[] side = activeIndex < sideSize ? enemyUnits : playerUnits;
                // A back-row target (slot 3 to 5) is hit alone. A front-row target also hits the
                // unit behind it when that unit is alive.
                if (targetIndex > 2) {
                    result = new Hero[1];
                    result[0] = side[targetIndex];
                    break;
                }
                if (side[targetIndex + 3] != null && side[targetIndex + 3].hp > 0) {
                    result = new Hero[2];
                    result[0] = activeIndex < sideSize ? enemyUnits[targetIndex] : playerUnits[targetIndex];
                    result[1] = activeIndex < sideSize ? enemyUnits[targetIndex + 3] : playerUnits[targetIndex + 3];
                    break;
                }
                result = new Hero[1];
                result[0] = side[targetIndex];
                break;
            }
            case 5: {
                // The array size is the number of living units in the row. The loop walks the row
                // from slot i + skipped, adding to skipped for each fallen unit it passes.
                result = new Hero[countAliveInRow(activeIndex < sideSize ? enemyUnits : playerUnits, targetIndex < 3 ? 0 : 1)];
                if (activeIndex < sideSize) {
                    byte skipped;
                    byte end;
                    if (targetIndex < 3) {
                        skipped = 0;
                        end = 3;
                    } else {
                        skipped = 3;
                        end = (byte) enemyUnits.length;
                    }
                    for (int i = 0; i < result.length; i++) {
                        for (int j = i + skipped; j < end; j++) {
                            if (enemyUnits[j] != null) {
                                if (enemyUnits[j] != null && enemyUnits[j].hp > 0) {
                                    result[i] = enemyUnits[j];
                                    break;
                                }
                                skipped++;
                            }
                        }
                    }
                    break;
                }
                byte skipped;
                byte end;
                if (targetIndex < 3) {
                    skipped = 0;
                    end = 3;
                } else {
                    skipped = 3;
                    end = (byte) enemyUnits.length;
                }
                for (int i = 0; i < result.length; i++) {
                    for (int j = i + skipped; j < end; j++) {
                        if (playerUnits[j] != null) {
                            if (playerUnits[j].hp > 0) {
                                result[i] = playerUnits[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                }
                break;
            }
            // Collects living units in slot order. With slots [fallen, empty, B, C], i = 0 passes
            // two slots (skipped becomes 2) and takes B, and i = 1 starts at slot 3 and takes C.
            case 7: {
                result = new Hero[countAlive(activeIndex < sideSize ? enemyUnits : playerUnits)];
                if (activeIndex < sideSize) {
                    byte skipped = 0;
                    for (int i = 0; i < result.length; i++) {
                        for (int j = i + skipped; j < enemyUnits.length; j++) {
                            if (enemyUnits[j] != null && enemyUnits[j].hp > 0) {
                                result[i] = enemyUnits[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                    break;
                }
                byte skipped = 0;
                for (int i = 0; i < result.length; i++) {
                    for (int j = i + skipped; j < playerUnits.length; j++) {
                        if (playerUnits[j] != null && playerUnits[j].hp > 0) {
                            result[i] = playerUnits[j];
                            break;
                        }
                        skipped++;
                    }
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Counts units that are present with hp above 0.
     */
    byte countAlive(Hero[] units) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].hp > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts present units whether alive or not; a null array gives 0.
     */
    byte countPresent(Hero[] units) {
        byte count = 0;
        if (units == null) {
            return count;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Row 0 covers slots 0 to 2 and row 1 covers slots 3 to 5; any other row counts 0.
     */
    byte countAliveInRow(Hero[] units, int row) {
        byte count = 0;
        switch (row) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (units[i] != null && units[i].hp > 0) {
                        count++;
                    }
                }
                break;
            case 1:
                for (int i = 3; i < 6; i++) {
                    if (units[i] != null && units[i].hp > 0) {
                        count++;
                    }
                }
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Intro caption, not shown while paused.
     */
    private void drawIntro() {
        if (paused) {
            return;
        }
        display.setCaption("\u6218\u6597\u5373\u5c06\u5f00\u59cb\uff01", false);
    }

    /**
     * Header for the unit-select state: a marker under the active player, plus its name, hp bar
     * and level.
     */
    private void drawActiveUnit() {
        if (playerUnits[activeIndex] != null) {
            drawActiveMarker(playerUnits[activeIndex].posX, playerUnits[activeIndex].posY);
            GameCanvas.drawName(playerUnits[activeIndex].name, MapRenderer.viewX + 5, MapRenderer.viewY + 1, 20, 0, 16777215, 1009);
            GameCanvas.drawHpBar(MapRenderer.viewX + 80, MapRenderer.viewY + 5, 999, playerUnits[activeIndex]);
            SpritePool.drawNumberSpaced(playerUnits[activeIndex].level, 293, 0, MapRenderer.viewX + 240 - 37, MapRenderer.viewY + 5 + 11, 7, 11, 0, 1, 999);
            SpritePool.addImage(263, MapRenderer.viewX + 240 - 30, MapRenderer.viewY + 5, 20, (byte) 0, 999);
        }
    }

    /**
     * Cycles through frames 0, 1, 2, 1 of image 20, driven by GameCanvas.animTick.
     */
    public void drawActiveMarker(int x, int y) {
        byte[] frames = {0, 1, 2, 1};
        SpritePool.addImageRegion(20, x - 19, y + 7, 0, frames[GameCanvas.animTick % frames.length] * 14, 38, 14, 36, (byte) 0, 31);
    }

    /**
     * Same frame cycle, using image 19; mirrored for markers on player units.
     */
    public void drawTargetMarker(int x, int y, boolean mirrored) {
        byte[] frames = {0, 1, 2, 1};
        SpritePool.addImageRegion(19, x - 12, y + 6, 0, frames[GameCanvas.animTick % frames.length] * 13, 23, 13, 36, mirrored ? (byte) 1 : (byte) 0, y + 30 + 16);
    }

    /**
     * Victory experience: exp × level summed over every enemy present, doubled with doubleExp,
     * then raised by 10 percent per experience combo. Enemies (exp 5, level 10) and (exp 8, level
     * 12) give 146, and 3 combos make 146 × 130 / 100 = 189. Each living hero not in stage 3 and
     * without noExp receives the full amount. Those heroes' passive skills (usable 0) also gain
     * totalSpirit / 2 skill experience.
     */
    public int grantExperience() {
        int total = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                total += enemyUnits[i].exp * enemyUnits[i].level;
            }
        }
        int gained = total * (doubleExp ? 2 : 1) * (100 + expCombos * 10) / 100;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp > 0 && playerUnits[i].stage != 3 && !playerUnits[i].noExp) {
                playerUnits[i].exp += gained;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp > 0 && playerUnits[i].stage != 3 && playerUnits[i].learnedSkills != null) {
                for (int j = 0; j < playerUnits[i].learnedSkills.length; j++) {
                    if (GameMain.skillDefs[playerUnits[i].learnedSkills[j][0]].usable == 0) {
                        playerUnits[i].skillExp[j] += playerUnits[i].totalSpirit / 2;
                        playerUnits[i].checkSkillLevelUp(j);
                    }
                }
            }
        }
        return gained;
    }

    /**
     * Gold is the average enemy level times goldCombos, doubled with doubleGold, so a battle
     * without gold combos pays nothing. An average of 12 with 2 combos gives 24.
     */
    public int grantGold() {
        int gold = averageEnemyLevel() * goldCombos * (doubleGold ? 2 : 1);
        GameMain.gold += gold;
        return gold;
    }

    /**
     * Integer average over the enemies present; 1 when none is present.
     */
    public int averageEnemyLevel() {
        int total = 0;
        int count = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                total += enemyUnits[i].level;
                count++;
            }
        }
        int average;
        if (count > 0) {
            average = total / count;
        } else {
            average = 1;
        }
        return average;
    }

    /**
     * Runs at each result check. It updates combos and moves enemies at 0 hp into stage 11 once
     * the players are done. Fallen players are knocked back into stage 3 with statuses cleared.
     * Then battleResult is set: a loss outranks a win when both sides are wiped out, and the
     * result stays 0 while any player unit can still act.
     */
    public void checkBattleState() {
        battleResult = 0;
        boolean enemiesDefeated = true;
        boolean playersDefeated = true;
        boolean playersDone = allActed(playerUnits);
        countCombos(targets);
        if (comboPending && playersDone) {
            checkGroupCombo(targets);
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].hp <= 0 && playersDone && enemyUnits[i].stage != 11) {
                enemyUnits[i].gotoState((byte) 11);
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp <= 0) {
                if (playerUnits[i].stage != 3) {
                    // The knock-back uses a random distance of 10 to 12 and a random sideways
                    // value from -20 to 20. The stage check makes it happen once per fall.
                    int distance = GameMain.randomBetween(10, 12);
                    int spread = GameMain.randomUpTo(20);
                    playerUnits[i].setTarget(distance, spread * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
                    changePose(playerUnits[i], (byte) 3);
                    clearStatus(playerUnits[i]);
                }
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                enemiesDefeated = false;
                break;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                playersDefeated = false;
                break;
            }
        }
        if (playersDefeated) {
            battleResult = -1;
        } else if (enemiesDefeated) {
            battleResult = 1;
        }
        if (!allActed(playerUnits)) {
            battleResult = 0;
        }
    }

    private boolean allEnemiesDefeated() {
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false while any living unit on either side still has an action. Otherwise it counts
     * the turn, which drives aiType 2 skill cycles, and raises the round flags.
     */
    private boolean startNextRound() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].actionCount > 0 && playerUnits[i].hp > 0) {
                return false;
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].actionCount > 0 && enemyUnits[i].hp > 0) {
                return false;
            }
        }
        battleTurns++;
        newRound = true;
        newTurn = true;
        return true;
    }

    /**
     * Gives every living unit one action and stores energy in savedEnergy for this round.
     */
    private void refreshTurns() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                playerUnits[i].actionCount = 1;
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].hp > 0) {
                enemyUnits[i].actionCount = 1;
            }
        }
        savedEnergy = energy;
    }

    /**
     * Draws random slots until one holds an enemy with hp above 0. Every slot it may draw is read
     * directly, so each must hold an enemy, and at least one must be alive.
     */
    private byte randomLivingEnemy() {
        byte slot = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
        while (enemyUnits[slot].hp <= 0) {
            slot = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
        }
        return slot;
    }

    /**
     * Picks a target slot for an enemy action. Type 0 gives the enemy's own slot, 1 a random
     * living enemy not in stage 11, 2 the value 6, and 7 slot 0. Types 3, 4 and 6 draw random
     * living players not in stage 3; in mode 2 they draw front-row players, or back-row players
     * whose front slot is empty or down. Type 5 outside mode 2 draws a random living player; in
     * mode 2 it scans fixed slots, as below. The random loops need at least one valid slot.
     */
    private byte chooseEnemyTarget(byte type, int mode) {
        byte slot = 0;
        switch (type) {
            case 0:
                slot = (byte) (activeIndex - playerUnits.length);
                break;
            case 1:
                slot = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
                while (enemyUnits[slot] == null || enemyUnits[slot].hp <= 0 || enemyUnits[slot].stage == 11) {
                    slot = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
                }
                break;
            case 2:
                slot = 6;
                break;
            case 3:
            case 4:
            case 6:
                if (mode != 2) {
                    slot = (byte) GameMain.randomUpTo(playerUnits.length - 1);
                    while (playerUnits[slot] == null || playerUnits[slot].hp <= 0 || playerUnits[slot].stage == 3) {
                        slot = (byte) GameMain.randomUpTo(playerUnits.length - 1);
                    }
                    break;
                }
                // front-row only: a back-row unit is a valid target only when the unit in front of it is down
                searching = true;
                while (searching) {
                    slot = (byte) GameMain.randomUpTo(playerUnits.length - 1);
                    if (playerUnits[slot] == null || playerUnits[slot].hp <= 0) {
                        continue;
                    }
                    if (slot < 3 && playerUnits[slot].hp > 0) {
                        break;
                    }
                    if (playerUnits[slot - 3] != null && playerUnits[slot - 3].hp > 0) {
                        searching = true;
                        continue;
                    }
                    searching = false;
                }
                break;
            case 5:
                if (mode != 2) {
                    slot = (byte) GameMain.randomUpTo(playerUnits.length - 1);
                    while (playerUnits[slot] == null || playerUnits[slot] != null && playerUnits[slot].hp <= 0) {
                        slot = (byte) GameMain.randomUpTo(playerUnits.length - 1);
                    }
                    break;
                }
                // Mode 2 of type 5: when the front row has a living unit, this takes the last
                // living one among slots 0 and 1; otherwise it takes the last living unit in slots
                // 3 to 5.
                if (countAliveInRow(playerUnits, 0) > 0) {
                    for (int i = 0; i < 2; i++) {
                        if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                            slot = (byte) i;
                        }
                    }
                    break;
                }
                for (int i = 3; i < 6; i++) {
                    if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                        slot = (byte) i;
                    }
                }
                break;
            case 7:
                slot = 0;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Returns the first player slot that is alive and has an action, setting playerTurn. Otherwise
     * it returns the last such enemy slot plus sideSize, or 0 with playerTurn false when nobody
     * can act.
     */
    public byte pickActiveUnitIndex() {
        byte index = 0;
        playerTurn = false;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].actionCount > 0 && playerUnits[i].hp > 0) {
                index = (byte) i;
                playerTurn = true;
                break;
            }
        }
        if (!playerTurn) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i] != null && enemyUnits[i].actionCount > 0 && enemyUnits[i].hp > 0) {
                    index = (byte) (i + sideSize);
                }
            }
            return index;
        }
        return index;
    }

    /**
     * Sets the message box lines and restarts its slide-in counter.
     */
    static void setMessage(String[] lines) {
        menuCursor = 0;
        messageLines = lines;
    }

    public void resetRewards() {
        goldReward = 0;
        expReward = 0;
        revealedCount = 0;
        revealOffset = 0;
    }

    /**
     * Reward panel for gold (kind 0) or experience (kind 1). It slides in from 100 pixels right of
     * its resting place as menuCursor goes from 0 to 5. Then, while no text is queued, it counts
     * off one combo icon at a time: the icon at revealedCount drops 4 pixels per frame and is
     * counted when its offset passes 24, after 7 frames. Only uncounted icons are drawn, ten per
     * row. The figure shows expReward, or for gold revealedCount × the average enemy level.
     */
    public void drawRewardPanel(int x, int y, int z, int kind) {
        int width = 176;
        int height = 100;
        int panelX = x + (5 - menuCursor) * 20 + 32;
        int panelY = y - height / 2;
        GameCanvas.drawBorder(panelX, panelY - 16, width, z, 0);
        SpritePool.addRectSlot(panelX + 3, panelY - 5, width - 6, height, GameCanvas.panelColors[GameCanvas.colorIndex], z);
        GameCanvas.drawBorder(panelX, panelY + height - 5, width, z, 1);
        SpritePool.addImage(279, panelX + 7, panelY, 20, (byte) 0, z);
        SpritePool.addImageInts(34, panelX + 17, panelY + 3, titleFrames[kind], 20, (byte) 0, z);
        int boxX = panelX + (width - 145) / 2;
        SpritePool.addRectSlot(boxX, panelY + 27, 145, 40, -2007870906, z);
        byte combos = kind == 0 ? goldCombos : expCombos;
        for (int i = 0; i < combos; i++) {
            if (revealedCount <= i && revealedCount < combos) {
                if (i < 10) {
                    SpritePool.addImageInts(153, boxX + 14 + i * 12, panelY + 3 + 27 + (revealedCount == i ? revealOffset : 0), comboIconFrames[kind], 20, (byte) 0, z);
                } else {
                    SpritePool.addImageInts(153, boxX + 14 + i % 10 * 12, panelY + 3 + 27 + i / 10 * 14 + (revealedCount == i ? revealOffset : 0), comboIconFrames[kind], 20,
                            (byte) 0, z);
                }
            }
        }
        if (kind == 0) {
            for (int i = 0; i < extraCombos; i++) {
                SpritePool.addImageInts(153, boxX + 14 + i % 10 * 12, panelY + 3 + 47 + i / 10 * 14, comboIconFrames[2], 20, (byte) 0, z);
            }
        }
        if (kind == 1) {
            // With 3 icons counted, this gives (100 + 30) / 10 = 13.
            int percent = (100 + revealedCount * 10) / 10;
            SpritePool.addImageRegion(296, boxX + 5, panelY + 27 + 40 + 15, 70, 0, 7, 9, 36, (byte) 0, z);
            SpritePool.addImageRegion(296, boxX + 15 + 8, panelY + 27 + 40 + 15, 85, 0, 7, 9, 36, (byte) 0, z);
            SpritePool.drawNumberSpaced(percent, 296, 0, boxX + 15, panelY + 27 + 40 + 15, 7, 9, 8, 3, z);
            SpritePool.addImageRegion(296, boxX + 82, panelY + 27 + 40 + 15 + 1, 77, 0, 7, 9, 36, (byte) 0, z);
        }
        if (kind == 0) {
            SpritePool.addImageRegion(287, boxX + 72, panelY + 27 + 40 + 16, 0, 0, 10, 10, 36, (byte) 0, z);
            SpritePool.addImageRegion(296, boxX + 72 + 20, panelY + 27 + 40 + 15, 77, 0, 7, 9, 36, (byte) 0, z);
        }
        SpritePool.drawNumberSpaced(kind == 1 ? expReward : revealedCount * averageEnemyLevel(), 296, 0, boxX + 145 - 10, panelY + 27 + 40 + 15, 7, 9, 0, 1, z);
        if (menuCursor < 5) {
            menuCursor++;
        }
        if (menuCursor > 4 && GameCanvas.messages.size() <= 0 && revealedCount < combos) {
            revealOffset += 4;
            if (revealOffset > 24) {
                revealOffset = 0;
                revealedCount++;
            }
        }
    }

    /**
     * Message box centred on y, 25 pixels per line. The text slides in from 180 pixels to the left
     * at menuCursor 0 and reaches its place at menuCursor 3.
     */
    public void drawMessage(int x, int y, int z) {
        int height = messageLines.length * 25;
        int textX = x - Math.max(0, 3 - menuCursor) * 60;
        int top = y - height / 2;
        GameCanvas.drawBorder(MapRenderer.viewX, top - 11, 240, z, 0);
        SpritePool.addRectSlot(MapRenderer.viewX, top, 240, height, GameCanvas.panelColors[GameCanvas.colorIndex], z);
        GameCanvas.drawBorder(MapRenderer.viewX, top + height, 240, z, 1);
        for (int i = 0; i < messageLines.length; i++) {
            SpritePool.addText((byte) 4, messageLines[i], textX, top + 12 - GameCanvas.fontHeight / 2 + 25 * i, 17, 16777215, z);
        }
        if (menuCursor < 30) {
            menuCursor++;
        }
    }

    /**
     * Reports at most one event per call and returns false after a level-up, so the caller checks
     * again and a hero can rise several levels over several frames. The capped branch needs a
     * level from MAX_LEVEL up and below levelCap. Heroes at or above MAX_LEVEL with experience
     * skip the level-up branch. Returns true when nothing is left to report.
     */
    public boolean checkLevelUp() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null && playerUnits[i].hp > 0) {
                if (playerUnits[i].level >= MAX_LEVEL && playerUnits[i].exp > 0) {
                    if (playerUnits[i].level < levelCap) {
                        String[] lines = {new StringBuffer().append(playerUnits[i].name)
                                .append("\u7b49\u7ea7\u5df2\u8fbe\u4e0a\u9650").toString(),
                                "\u65e0\u6cd5\u83b7\u5f97\u7ecf\u9a8c"};
                        playerUnits[i].exp = 0;
                        GameCanvas.queueText(new StringBuffer().append(lines[0]).append(lines[1]).toString());
                        return true;
                    }
                } else if (playerUnits[i].exp >= playerUnits[i].expToNext) {
                    playerUnits[i].levelUp();
                    String[] lines = new String[1];
                    lines[0] = new StringBuffer().append(playerUnits[i].name).append("\u5347\u5230").append(playerUnits[i].level)
                            .append("\u7ea7").toString();
                    GameCanvas.queueText(lines[0]);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the first drop entry {id, kind} of each enemy present; an id below 0 means no drop. It
     * adds the drop to the matching store: kind 0 equipment, 1 trade items, 2 the skill-item
     * stack, 3 materials. The names are joined after a heading into one text, which is queued only
     * when at least one item dropped.
     */
    public boolean collectDrops() {
        Vector lines = new Vector();
        lines.addElement("\u83b7\u5f97\u7269\u54c1:");
        if (enemyUnits == null) {
            return false;
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null) {
                byte dropId = enemyUnits[i].drop[0][0];
                byte dropKind = enemyUnits[i].drop[0][1];
                if (dropId >= 0) {
                    switch (dropKind) {
                        case 0: {
                            String dropName = GameMain.equipDefs[dropId].name;
                            GameMain.addEquipment(dropId, false, true);
                            lines.addElement(new StringBuffer().append(" ").append(dropName).toString());
                            break;
                        }
                        case 1: {
                            String dropName = GameMain.tradeDefs[dropId].name;
                            GameMain.addStack(GameMain.ownedItems, GameMain.tradeDefs, dropId, 1, false);
                            lines.addElement(new StringBuffer().append(" ").append(dropName).toString());
                            break;
                        }
                        case 2: {
                            String dropName = GameMain.gongfuDefs[dropId].name;
                            GameMain.addStack(GameMain.skillItems, GameMain.gongfuDefs, dropId, 1, false);
                            lines.addElement(new StringBuffer().append(" ").append(dropName).toString());
                            break;
                        }
                        case 3: {
                            String dropName = GameMain.materialDefs[dropId].name;
                            GameMain.addStack(GameMain.materialItems, GameMain.materialDefs, dropId, 1, false);
                            lines.addElement(new StringBuffer().append(" ").append(dropName).toString());
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        if (lines.size() <= 1) {
            return false;
        }
        String[] parts = new String[lines.size()];
        lines.copyInto(parts);
        String text = "";
        for (int i = 0; i < parts.length; i++) {
            text = new StringBuffer().append(text).append(parts[i]).toString();
        }
        GameCanvas.queueText(text);
        return false;
    }
}
