/**
 * Holds one fighter's data and battle behaviour: load fills identity, base attributes, skills,
 * drop slots and image from the GameData tables, and recalcStats derives attack, defense, HP, MP,
 * dodge and crit from level, attributes, the three equipment rows and learned skill levels. Battle
 * code requests stages through gotoState or queueState; updateStage applies the request on its
 * next call and runStage plays that stage one tick at a time, moving posX/posY and the draw
 * position and picking the frame through setFrame and getFrameValue. draw then queues the sprite,
 * shadow, HP bar and status overlays to SpritePool. Damage, healing, items and bonuses adjust hp
 * and mp and choose a reaction stage, and a knocked-out fighter rolls its item drop.
 */
public final class Hero
{

    public static final byte KIND_0 = 0;

    public static final byte KIND_1 = 1;

    public static final byte KIND_2 = 2;

    public static final byte KIND_3 = 3;

    public static final byte KIND_4 = 4;

    public static final byte KIND_5 = 5;

    public static final byte KIND_6 = 6;

    public static final byte KIND_7 = 7;

    public static final byte KIND_8 = 8;

    public static final byte KIND_9 = 9;

    public static final byte KIND_10 = 10;

    public static final byte KIND_11 = 11;


    /**
     * Current animation stage run by runStage; it changes only inside updateStage, which copies
     * nextState in, so a gotoState call takes effect on the following update.
     */
    byte stage;


    /**
     * Logical position; the stage code moves it and the status marks and popups anchor to it,
     * while sprites are drawn at drawX/drawY.
     */
    int posX;


    int posY;


    /**
     * Per-frame offsets, row 0 for x and row 1 for y; advanceFrame indexes it by frameIndex, and
     * stages 5, 8, 9 and 10 replace it with their own table each tick and index it by phase.
     */
    short frameOffsets[][];


    /**
     * Facing used for drawing and movement; stage 9 and the knockout flights toggle it every tick
     * to spin the sprite, and restoreHome and stage 10 put back defaultFlipped.
     */
    boolean flipped;

    /**
     * Copied from flipped in setHome, where flipped comes from facing == 1.
     */
    boolean defaultFlipped;

    /**
     * Row into the current stage's frame bank; getFrameValue reads it, so it must stay below that
     * bank's length, which runStage keeps by wrapping before it calls setFrame.
     */
    int frameIndex;

    /**
     * Tick counter for the scripted stages 3, 5, 8, 9, 10 and 11; gotoState zeroes it.
     */
    int phase;

    int spare = 0;

    /**
     * Cell per frame read by advanceFrame, which needs it non-null.
     */
    byte frameMoves[];

    /**
     * Screen position handed to the sprite calls; stage 8 offsets it from posX/posY without moving
     * the fighter.
     */
    int drawX;

    int drawY;


    /**
     * Place set by setHome; the dodge, launch and rise stages snap back to it.
     */
    int homeX;


    int homeY;

    byte slotIndex;

    /**
     * Written only by setTarget; takeDamage fills it with random values when hp falls to zero or
     * below.
     */
    short targetX;

    short targetY;

    /**
     * Cell index read from column 0 of the frame attributes and passed to
     * SpritePool.addFramesBytes.
     */
    byte drawCell;


    /**
     * Requested stage; updateStage copies it into stage.
     */
    byte nextState;

    byte pendingMode;


    /**
     * When set, performAttack leaves hp unchanged and shows a zero in the popup.
     */
    boolean noDamage = false;

    // the unit gains no battle exp
    boolean noExp = false;

    // a guest member: not counted, not allowed into the carriage
    boolean temporary = false;

    // written by GameMain.resetHeroState (revive), read nowhere
    int hpTimer;

    int hpFrame;

    int statusTicks;


    /**
     * Cap used by setLevelTo; levelUp does not consult it.
     */
    static byte MAX_LEVEL = 40;


    byte heroId;

    String name;

    String description;

    String iconName;


    /**
     * Raised by levelUp and setLevelTo; load takes it from column 2 of the fighter stats unless a
     * start level is given.
     */
    byte level = 1;


    /**
     * Battle exp; levelUp subtracts expToNext from it, floored at zero.
     */
    int exp;


    /**
     * Recomputed from level by expForLevel in every recalcStats.
     */
    int expToNext;


    /**
     * Can go negative; the death stages set it to -1 when they finish, and the knockout stage
     * reads how far below zero it went.
     */
    int hp;

    int maxHp;

    int mp;

    int maxMp;


    /**
     * Base attributes; equipment adds to them in the total fields, and addStat refuses only once a
     * value is already 120 or more.
     */
    int strength;

    int bone;

    int spirit;


    /**
     * Read from column 15 of the fighter stats.
     */
    byte aiType = 0;

    boolean autoTriggered = false;


    int triggerCount = 0;

    /**
     * Attribute plus columns 5 to 7 of the three equipment rows, rebuilt by sumEquipStats; every
     * derived stat reads these totals.
     */
    int totalStrength;

    int totalBone;

    int totalSpirit;

    boolean canAct = true;

    /**
     * Zeroed by recalcStats.
     */
    byte pendingFlags;

    byte rank;


    int timer;

    /**
     * One flag per attack value; a zero read from fighter stats columns 11 to 14 forces the
     * matching attack to 0 after all bonuses.
     */
    byte attackEnabled[] = new byte[4];

    public static final byte CLASS_0 = 0;

    public static final byte CLASS_1 = 1;

    public static final byte CLASS_2 = 2;

    public static final byte CLASS_3 = 3;

    public static final byte GRADE_0 = 0;

    public static final byte GRADE_1 = 1;

    public static final byte GRADE_2 = 2;

    public static final byte GRADE_3 = 3;

    public static final byte GRADE_4 = 4;

    public static final byte GRADE_5 = 5;

    public static final byte GRADE_6 = 6;

    public static final byte GRADE_7 = 7;

    public static final byte ATTR_0 = 0;

    public static final byte ATTR_1 = 1;

    public static final byte ATTR_2 = 2;

    public static final byte ATTR_3 = 3;

    public static final byte ATTR_3B = 3;

    public static final byte ATTR_3C = 3;

    public static final byte ATTR_4 = 4;

    public static final byte ATTR_4B = 4;

    public static final byte ATTR_5 = 5;

    public static final byte ATTR_6 = 6;

    public static final byte ATTR_7 = 7;

    /**
     * Three rows of eight shorts: column 0 is the item id (-1 when empty), 1 the kind that decides
     * which stat column 3 feeds, 3 the main amount, 4 the crit or dodge amount, and 5 to 7 the
     * strength, bone and spirit additions.
     */
    short[][] equipment = new short[3][8];


    static final byte PART_0 = 0;

    static final byte PART_1 = 1;

    static final byte PART_2 = 2;

    static final byte PART_3 = 3;

    static final byte PART_4 = 4;

    static final byte PART_5 = 5;


    /**
     * One row of four bytes per skill: column 0 the skill id, 1 its level from 0 to 9, 2 set to -1
     * when a row is appended, 3 a bonus read by useItem; null when none are known.
     */
    byte learnedSkills[][];


    static final byte POS_0 = 0;

    static final byte POS_1 = 1;

    /**
     * Exp per learned skill, indexed by the same position as learnedSkills; twelve entries.
     */
    short skillExp[] = new short[12];

    /**
     * Element-by-element copy of the fighter's skill list made in load, so edits here leave the
     * GameData table unchanged.
     */
    byte[] skillPool;

    byte skillCycle[];

    short levelLimit = 99;

    /**
     * Sprite sheet index found from the name "f" plus imageIndex, then remapped in load.
     */
    short imageId;


    /**
     * Row into GameData.fightBanks, fightFrames and fightCells; -1 makes getFrameValue return 0.
     */
    byte imageIndex;


    byte defaultSkill;


    /**
     * Set to 1 by load and setHome, and to 0 once stage 3 hides the sprite.
     */
    byte ready;

    byte actionCount;


    /**
     * Damage dealt by the last performAttack, 0 when it was dodged.
     */
    int lastHitCount;


    /**
     * setHome sets flipped when this is 1; the hit effects and bounce popups mirror on it.
     */
    public int facing;

    /**
     * Seven rows of two; a nonzero column 0 in row 0 or 1 draws a floor overlay, and setHome
     * clears the whole table.
     */
    short[][] battleBuffs = new short[7][2];


    /**
     * Seven rows of two; a nonzero column 0 in rows 0 to 3 draws the matching status mark in
     * drawEffects.
     */
    short[][] statusFlags = new short[7][2];


    public static final byte FLAG_0 = ATTR_0;

    public static final byte FLAG_1 = ATTR_1;

    public static final byte LEVEL_0 = 0;

    public static final byte LEVEL_1 = 1;

    public static final byte LEVEL_2 = 2;

    public static final byte LEVEL_3 = 3;

    public static final byte RING_0 = 0;

    public static final byte RING_1 = 1;

    public static final byte RING_2 = 2;

    public static final byte RING_3 = 3;

    public static final byte BANK_0 = 0;

    public static final byte BANK_1 = 1;


    Hero parent;


    public void setParent(Hero hero)
    {
        parent = hero;
    }

    /**
     * Four item ids from fighter stats columns 7 to 10, tried by rollDrop.
     */
    byte dropIds[] = new byte[4];


    /**
     * Tries up to four rolls in a fixed order and takes the first that succeeds: slot 0 at
     * dropScale, slot 2 at five times it, slot 3 at eight times and slot 1 at five times, each
     * slot skipped when it holds the value it is compared against. The winner's id and slot go
     * into drop[0] with a bonus effect and one more extra combo. Example: dropScale 4 passes 4,
     * 20, 32 and 20 to rollPermille.
     */
    public void rollDrop()
    {
        if (SpritePool.rollPermille(dropScale) && dropIds[0] != 46) {
            // Column 1 records which dropIds slot won.
            drop[0][0] = dropIds[0];
            drop[0][1] = 0;
            BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_EXTRA, 0, 2000);
            BattleScene.extraCombos++;
        } else if (SpritePool.rollPermille(dropScale * 5) && dropIds[2] != 76) {
            drop[0][0] = dropIds[2];
            drop[0][1] = 2;
            BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_EXTRA, 0, 2000);
            BattleScene.extraCombos++;
        } else if (SpritePool.rollPermille(dropScale * 8) && dropIds[3] != 20) {
            drop[0][0] = dropIds[3];
            drop[0][1] = 3;
            BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_EXTRA, 0, 2000);
            BattleScene.extraCombos++;
        } else if (SpritePool.rollPermille(dropScale * 5) && dropIds[1] != 32) {
            drop[0][0] = dropIds[1];
            drop[0][1] = 1;
            BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_EXTRA, 0, 2000);
            BattleScene.extraCombos++;
        }
    }


    static final byte SIDE_0 = 0;

    static final byte SIDE_1 = 1;

    static final byte SIDE_2 = 2;

    static final byte SIDE_3 = 3;

    /**
     * Initialized while level still holds 1, so it starts at 1; the knockout stage resets it to
     * level / 5 (at least 1) and multiplies it by the overkill grade.
     */
    int dropScale = (byte) Math.max(level / 20, 1);

    /**
     * Single drop record: item id and the slot it came from; setHome writes -1 to the id to clear
     * it.
     */
    byte drop[][] = new byte[1][2];

    /**
     * Cleared by disableDraw; enableDraw will not set it again during stages 3 and 11.
     */
    boolean drawEnabled = true;

    /**
     * Three palettes of three row colours for the HP bar, chosen by barIndex.
     */
    int barColors[][] = {
        new int[] {0xE8FF7F,  0xA8DB58, 0x8BA752},
        new int[] {0xFF9550,  0xC19031, 0x78572D},
        new int[] {0xF8859A,  0xC19031, 0xC83035}
    };

    int barIndex = 0;

    byte labelOffset = 0;

    boolean showShadow = true;

    static boolean showHpBar = true;

    /**
     * Asks stage 9 to snap back to home when it ends; performAttack sets it for launching skills.
     */
    boolean returnHome;

    int knockX = 0;

    int knockY = 0;

    /**
     * Overkill grade 0 to 3 set at knockout phase 2; it picks the exit animation.
     */
    byte hitLevel = 0;

    /**
     * Frame to jump to on the next updateStage, -1 when none; it is applied only if it fits the
     * new stage's bank.
     */
    int pendingFrame = -1;

    /**
     * Scaling grade read by computeMaxHp and computeAttacks; 0 adds nothing.
     */
    int tier = SIDE_0;


    /**
     * Ticks into the current hit effect; updateEffect increments it once per draw.
     */
    int effectTick;

    int lastDamage;

    int effectDuration;

    int effectKind = 0;

    int effectStyle = 0;


    public static final byte EQUIP_0 = 0;

    public static final byte EQUIP_1 = 1;

    public static final byte EQUIP_2 = ATTR_2;

    public static final byte EQUIP_3 = LEVEL_3;

    public static final byte EQUIP_4 = PART_4;

    public static final byte EQUIP_5 = PART_5;

    public static final byte EQUIP_6 = 6;

    /**
     * Sprite shift taken from frame columns 3 to 5 and negated.
     */
    byte shiftX;

    byte shiftY;

    /**
     * Ticks left on the current frame; setFrame reloads it from frame column 2 once it has run
     * out.
     */
    byte holdTicks = 0;


    byte dirFlag;


    /**
     * Flip value passed to the sprite call; nonzero draws mirrored.
     */
    byte drawFlip;


    /**
     * Fills this fighter from row id of the GameData tables; startLevel 0 keeps the table's level.
     * Identity, skills, attributes, drops, attack flags and AI type come first, the image id next,
     * and the equipment rows are emptied before recalcStats so the derived stats see no equipment.
     */
    public void load(byte id, boolean fresh, boolean placeAtHome, byte startLevel)
    {
        heroId = id;
        name = GameData.fighterNames[id];
        description = GameData.fighterInfo[id];
        iconName = GameData.fighterTitles[id];
        if (GameData.fighterSkills[id] != null) {
            skillPool = new byte[GameData.fighterSkills[id].length];
            for (int idx = 0; idx < skillPool.length; idx++) {
                skillPool[idx] = GameData.fighterSkills[id][idx];
            }
        }
        if (GameData.fighterItems[id] != null) {
            skillCycle = new byte[GameData.fighterItems[id].length];
            for (int idx = 0; idx < skillCycle.length; idx++) {
                skillCycle[idx] = GameData.fighterItems[id][idx];
            }
        }
        defaultSkill = (byte) GameData.fighterStats[id][0];
        imageIndex = (byte) GameData.fighterStats[id][1];
        if (startLevel == 0) {
            level = (byte) GameData.fighterStats[id][2];
        } else {
            level = startLevel;
        }
        // Skills are built only once: a fighter that already has learnedSkills keeps them on
        // reload.
        if(learnedSkills == null && GameData.fighterSkills[id] != null) {
            learnedSkills = new byte[GameData.fighterSkills[id].length][4];
            for(int idx = 0; idx < learnedSkills.length; idx++) {
                 learnedSkills[idx][0] = GameData.fighterSkills[id][idx];
                 learnedSkills[idx][1] = 0;
                 // Starting skill level is level / 13 capped at 9; example level 27 gives 2.
                 learnedSkills[idx][1] = (byte) (level / 13);
                 if (learnedSkills[idx][1] > 9) {
                     learnedSkills[idx][1] = 9;
                 }
            }
        }
        exp = GameData.fighterStats[id][3];
        expToNext = expForLevel(id, level);
        // The byte casts store each table value as a signed byte.
        strength = (byte) GameData.fighterStats[id][4];
        bone = (byte) GameData.fighterStats[id][5];
        spirit = (byte) GameData.fighterStats[id][6];
        dropIds[0] = (byte) GameData.fighterStats[id][7];
        dropIds[1] = (byte) GameData.fighterStats[id][8];
        dropIds[2] = (byte) GameData.fighterStats[id][9];
        dropIds[3] = (byte) GameData.fighterStats[id][10];
        attackEnabled[0] = (byte) GameData.fighterStats[id][11];
        attackEnabled[1] = (byte) GameData.fighterStats[id][12];
        attackEnabled[2] = (byte) GameData.fighterStats[id][13];
        attackEnabled[3] = (byte) GameData.fighterStats[id][14];
        aiType = (byte) GameData.fighterStats[id][15];
        totalStrength = strength;
        totalBone = bone;
        totalSpirit = spirit;
        frameIndex = 0;
        gotoState((byte) 0);
        ready = 1;
        // The sheet is looked up by the name "f" followed by imageIndex.
        imageId = GameMain.findImageIndex((new StringBuffer()).append("f").append(imageIndex).toString());
        // several image ids are drawn with the sheet of another id
        if (imageId == 210)
            imageId = 199;
        if (imageId == 221)
            imageId = 320;
        if (imageId == 225)
            imageId = 224;
        if (imageId == 168)
            imageId = 226;
        if (imageId == 170)
            imageId = 169;
        if (imageId == 172)
            imageId = 171;
        if (imageId == 174)
            imageId = 173;
        if (imageId == 176)
            imageId = 175;
        if (imageId == 180)
            imageId = 179;
        if (imageId == 182)
            imageId = 181;
        if (imageId == 184)
            imageId = 183;
        if (imageId == 192)
            imageId = 326;
        if (imageId == 196 || imageId == 195)
            imageId = 194;
        if (imageId == 198 || imageId == 200)
            imageId = 197;
        if (imageId == 202 || imageId == 203)
            imageId = 201;
        if (imageId == 206 || imageId == 205)
            imageId = 204;
        if (imageId == 208 || imageId == 209)
            imageId = 207;
        if (imageId == 212 || imageId == 213)
            imageId = 211;
        if (imageId == 215 || imageId == 216)
            imageId = 214;
        if (imageId == 218 || imageId == 219)
            imageId = 217;
        if (imageId == 222 || imageId == 223)
            imageId = 220;
        if (imageId == 422)
            imageId = 332;
        // Marks each row empty by id and kind -1 so the stat passes skip it; the other columns
        // keep what they held.
        for (int i = 0; i < equipment.length; i++) {
            equipment[i][0] = -1;
            equipment[i][1] = -1;
        }
        // Must run before hp = maxHp so maxHp reflects this fighter's level and attributes.
        recalcStats();
        hp = maxHp;
        actionCount = 0;
        // Undoes the level and skill setup: resetTo drops to level 1 with no skills and refills hp
        // and mp.
        if (placeAtHome) {
            resetTo(id);
        }
        // mp otherwise keeps its old value, so this trims it to the new maxMp.
        clampStats();
    }


    /**
     * Returns to level 1 with zero exp and no learned skills, then refills hp and mp from the
     * recomputed maxima.
     */
    void resetTo(byte classId)
    {
        level = 1;
        exp = 0;
        expToNext = expForLevel(classId, level);
        learnedSkills = null;
        recalcStats();
        hp = maxHp;
        mp = maxMp;
    }


    /**
     * Places the fighter at a battle slot, which becomes its home point, and resets stage, frame,
     * buffs, facing and the pending drop.
     */
    public void setHome(int x, int y, int type)
    {
        slotIndex = (byte) type;
        posX = x;
        homeX = x;
        posY = y;
        homeY = y;
        ready = 1;
        stage = 0;
        nextState = 0;
        frameIndex = 0;
        clearBattleBuffs();
        flipped = facing == 1;
        defaultFlipped = flipped;
        drop[0][0] = -1;
    }


    /**
     * Moves down by distance / steps per call while the result stays within distance of homeY, and
     * returns the step. Example: distance 30 and steps 3 give 10, so calls move from homeY to
     * homeY + 30 and then stop. steps must be nonzero.
     */
    public int stepDown(int distance, int steps)
    {
        int step = distance / steps;
        if(posY <= homeY + distance - step)
            posY += step;
        return step;
    }


    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }


    public void restoreHome()
    {
        posY = homeY;
        posX = homeX;
        flipped = defaultFlipped;
    }


    public void clearBattleBuffs()
    {
        for (int idx = 0; idx < battleBuffs.length; idx++) {
            for (int col = 0; col < battleBuffs[idx].length; col++) {
                battleBuffs[idx][col] = 0;
            }
        }
    }


    /**
     * Adds amount to strength, bone or spirit for types ATTR_0 to ATTR_2; the cap check happens
     * before adding, so only a value already at 120 or more is refused with a notice and the
     * amount itself is not clipped. Other types only recalc.
     */
    public void addStat(int statType, int amount)
    {
        switch (statType) {
        case ATTR_0: {
            if (strength < 120)
                strength += amount;
            else
                GameCanvas.queueText("力量已到上限");
            break;
        }
        case ATTR_1: {
            if (bone < 120)
                bone += amount;
            else
                GameCanvas.queueText("根骨已到上限");
            break;
        }
        case ATTR_2: {
            if (spirit < 120)
                spirit += amount;
            else
                GameCanvas.queueText("悟性已到上限");
            break;
        }
        default:
            break;
        }
        recalcStats();
    }


    /**
     * Spends expToNext, raises level by one and refills hp; recalcStats also sets the new
     * expToNext, which lets applyBonus loop while exp >= expToNext.
     */
    public void levelUp()
    {
        exp = Math.max(0, exp - expToNext);
        level++;
        recalcStats();
        hp = maxHp;
    }


    /**
     * Only raises: a target at or below the current level does nothing. The result is capped at
     * MAX_LEVEL, exp is zeroed, and hp and mp are refilled.
     */
    void setLevelTo(int targetLevel)
    {
        if (targetLevel <= level) {
            return;
        }
        level = (byte) Math.min(targetLevel, MAX_LEVEL);
        recalcStats();
        exp = 0;
        hp = maxHp;
        mp = maxMp;
        expToNext = expForLevel(heroId, level);
    }


    /**
     * Appends a skill row with level 0 and column 2 at -1, copying row references into an array
     * one longer; an id already present is added again.
     */
    public void addSkill(byte skillId)
    {
        if(learnedSkills == null) {
            learnedSkills = new byte[][] {
                new byte[] {
                    skillId, 0, -1, 0
                }
            };
        } else {
            byte newSkills[][] = new byte[learnedSkills.length + 1][4];
            System.arraycopy(learnedSkills, 0, newSkills, 0, learnedSkills.length);
            newSkills[learnedSkills.length][0] = skillId;
            newSkills[learnedSkills.length][1] = 0;
            newSkills[learnedSkills.length][2] = -1;
            learnedSkills = newSkills;
        }
    }


    /**
     * Writes skillId into slot when that slot exists, otherwise appends as addSkill does; with
     * flag set each branch queues a learned message.
     */
    public void learnSkill(byte skillId, int slot, boolean flag)
    {
        if(learnedSkills == null) {
            learnedSkills = new byte[][] {
                new byte[] {
                    skillId, 0, -1, 0
                }
            };
            if(flag) {
                String skillName = GameMain.skillDefs[skillId].name;
                GameCanvas.queueText((new StringBuffer()).append("你已经学会").append(skillName).toString());
            }
        } else
        if (slot < learnedSkills.length) {
            // Columns 2 and 3 of the replaced row keep their old values.
            learnedSkills[slot][0] = skillId;
            learnedSkills[slot][1] = 0;
            if(flag) {
                String skillName = GameMain.skillDefs[skillId].name;
                GameCanvas.queueText((new StringBuffer()).append("你已经学会").append(skillName).toString());
            }
        } else {
            byte newSkills[][] = new byte[learnedSkills.length + 1][4];
            System.arraycopy(learnedSkills, 0, newSkills, 0, learnedSkills.length);
            newSkills[learnedSkills.length][0] = skillId;
            newSkills[learnedSkills.length][1] = 0;
            newSkills[learnedSkills.length][2] = -1;
            learnedSkills = newSkills;
            if(flag) {
                String skillName = GameMain.skillDefs[skillId].name;
                GameCanvas.queueText((new StringBuffer()).append("你已经学会").append(skillName).toString());
            }
        }
    }


    /**
     * Adds half of totalSpirit, doubled while BattleScene.doubleSkillExp is set; example
     * totalSpirit 31 gives 15, or 30 when doubled. The skill then levels if enough exp has built
     * up.
     */
    public void addSkillExp(int skillIndex)
    {
        skillExp[skillIndex] += totalSpirit / 2 * (BattleScene.doubleSkillExp ? 2 : 1);
        checkSkillLevelUp(skillIndex);
    }


    /**
     * Each level needs 500 * (level + 1) * 120 / 100 - 400 exp: 200 at level 0, 800 at level 1,
     * 5000 at level 8. While the stored exp exceeds it, the cost is subtracted, the level rises,
     * the new level plus one is announced and stats recalc, so one call can raise several levels.
     * At level 9 exp is pinned to 5600.
     */
    public void checkSkillLevelUp(int skillIdx)
    {
        if (learnedSkills[skillIdx][1] == 9) {
            skillExp[skillIdx] = 5600;
            return;
        }
        int expNeeded = 500 * (learnedSkills[skillIdx][1] + 1) * 120 / 100 - 400;
        do {
            // Exp exactly equal to the cost does not level.
            if (skillExp[skillIdx] <= expNeeded) {
                break;
            }
            skillExp[skillIdx] = (short) Math.max(skillExp[skillIdx] - expNeeded, 0);
            learnedSkills[skillIdx][1]++;
            String skillname = GameMain.skillDefs[learnedSkills[skillIdx][0]].name;
            GameCanvas.queueText((new StringBuffer()).append(skillname).append("升到第").append(learnedSkills[skillIdx][1] + 1).append("级").toString());
            expNeeded = 500 * (learnedSkills[skillIdx][1] + 1) * 120 / 100 - 400;
            recalcStats();
        } while (true);
    }


    /**
     * Copies every row whose id differs from skillId into an array one shorter, or sets null when
     * the only row is removed; nothing changes when the id is absent.
     */
    public void removeSkill(byte skillId)
    {
        if (learnedSkills == null)
            return;
        boolean found = false;
        for (int i = 0; i < learnedSkills.length; i++) {
            if (skillId == learnedSkills[i][0]) {
                found = true;
            }
        }

        if (found) {
            if (learnedSkills.length == 1) {
                learnedSkills = null;
                return ;
            }
            byte[][] newSkills = new byte[learnedSkills.length - 1][4];
            int next = 0;
            for (int i = 0; i < learnedSkills.length; i++) {
                if (skillId != learnedSkills[i][0] && next < newSkills.length) {
                    newSkills[next][0] = learnedSkills[i][0];
                    newSkills[next][1] = learnedSkills[i][1];
                    newSkills[next][2] = learnedSkills[i][2];
                    next++;
                }
            }
            learnedSkills = newSkills;
        }
    }


    /**
     * Stages 3 and 11 keep the sprite hidden once they have hidden it; stage 11 flashes by writing
     * drawEnabled directly.
     */
    public void enableDraw()
    {
        if (stage == 3 || stage == 11) {
            return;
        } else {
            drawEnabled = true;
            return;
        }
    }


    public void disableDraw()
    {
        drawEnabled = false;
    }

    /**
     * Set by computeMaxHp for tiers 1 to 4 and zeroed by clearResistChance.
     */
    byte resistChance;

    short baseAttack;

    /**
     * Four attack values from baseAttack plus equipment of kinds 0, 1, 2 and 4 (kind 6 adds to all
     * four), scaled by matching skills.
     */
    short attack0;

    short attack1;

    short attack2;

    short attack3;

    byte dodgeRate;

    byte critRate;

    short defense;

    /**
     * Derived from defense by computeDefenseRate.
     */
    short defenseRate;

    byte comboCount;

    byte comboFlag;


    /**
     * Queues a dark frame and a 28 by 3 inner box, then three one-pixel rows whose widths scale
     * with value / max: rows 0 and 2 run 25 pixels when full, row 1 runs 27. Example: value 50 and
     * max 100 give widths 12, 13 and 12 with palette 1. max must be nonzero whenever value is
     * positive.
     */
    void drawHpBar(int x, int y, int layer, int value, int max)
    {
        SpritePool.addShapeFlagged((byte) 0, x, y, 30, 5, 3, 3, true, 20, 0, layer);
        SpritePool.addShapeFlagged((byte) 0, x + 1, y + 1, 28, 3, 3, 3, true, 20, 0x343144, layer);
        // Palette 0 only when full, 1 from half up, 2 below half.
        if(value == max)
            barIndex = 0;
        else
            if(value >= max / 2)
                barIndex = 1;
            else
                barIndex = 2;
        for(int idx = 0; idx < 3; idx++) {
            if(value > 0) {
                SpritePool.addShapeChecked((byte) 1, x + 1 + (idx != 1 ? 1 : 0), y + 1 + idx, Math.max((idx != 1 ? 25 : 27) * value / max, 0), 1, true, 20, barColors[barIndex][idx], layer + 10);
            }
        }
    }


    /**
     * Does nothing while hidden or without an image or frame. The hit effect advances on every
     * call, so effect timing follows the draw rate. A fighter without a frame or cell table is
     * drawn as a whole image, otherwise as the current cell, and the layers derive from posY + 30.
     */
    public void draw()
    {
        if(!drawEnabled)
            return;
        if(imageId != -1 && frameIndex >= 0) {
            updateEffect();
            drawEffects();
            int baseY = posY + 30;
            if(GameData.fightFrames[imageIndex] == null)
                SpritePool.addImage(imageId, drawX + shiftX, drawY + shiftY, 36, drawFlip == 0 ? (byte) 0 : (byte) 1, baseY);
            else
                if(GameData.fightCells[imageIndex] == null)
                    SpritePool.addImage(imageId, drawX + shiftX, drawY + shiftY, 36, drawFlip == 0 ? (byte) 0 : (byte) 1, baseY);
                else
                    SpritePool.addFramesBytes(imageId, GameData.fightFrames[imageIndex], GameData.fightCells[imageIndex], drawX + shiftX, drawY + shiftY, drawCell, drawFlip != 0, baseY);
            if(showShadow)
                GameMain.drawCircleRing(drawX + labelOffset, posY, 28, 8, 0x1F1F1F, 30);
            if(showHpBar) {
                // The bar sits 61 pixels above posY and 15 pixels left of drawX + labelOffset, on
                // a layer 100 above the sprite's.
                drawHpBar((drawX + labelOffset - 14) - 1, (posY + 4) - 65, 100 + baseY, hp, maxHp);
            }
            return;
        } else {
            return;
        }
    }


    /**
     * Three bubbles run on a 30-tick loop, each six ticks behind the previous, and each shows only
     * during the first 9 ticks, switching rectangle every 3. Example tick 33: bubble 0 is at 3 and
     * shows rect 1, while bubbles 1 and 2 are at 9 and 15 and stay hidden. The parameters shadow
     * the position fields.
     */
    public void drawPoisonMark(int posX, int posY)
    {
        int rects[][] = {
            new int[] {
                0, 0, 6, 12
            }, new int[] {
                6, 0, 8, 12
            }, new int[] {
                14, 0, 10, 12
            }, new int[] {
                24, 0, 12, 12
            }
        };
        int offsets[][] = {
            new int[] {
                2, -23
            }, new int[] {
                -4, -21
            }, new int[] {
                6, -19
            }
        };
        for(int idx = 0; idx < 3; idx++) {
            int frame = (GameMIDlet.tickCount + idx * 6) % 30;
            if(frame < 9)
                SpritePool.addImageInts(391, posX + offsets[idx][0], posY + offsets[idx][1], rects[frame / 3], 3, (byte) 0, posY + 99);
        }

    }


    /**
     * Same scheme as the poison mark on a 21-tick loop with three rectangles.
     */
    public void drawAttackDownMark(int posX, int posY)
    {
        int rects[][] = {
            new int[] {
                0, 0, 10, 16
            }, new int[] {
                11, 0, 14, 16
            }, new int[] {
                25, 0, 19, 16
            }
        };
        int offsets[][] = {
            new int[] {
                -3, -22
            }, new int[] {
                6, -15
            }, new int[] {
                4, -28
            }
        };
        for(int idx = 0; idx < 3; idx++) {
            int frame = (GameMIDlet.tickCount + idx * 6) % 21;
            if(frame < 9)
                SpritePool.addImageInts(393, posX + offsets[idx][0], posY + offsets[idx][1], rects[frame / 3], 3, (byte) 0, posY + 99);
        }

    }


    /**
     * One image cycling through seven rectangle and offset pairs, each held 3 ticks of a 21-tick
     * loop; example tick 50 gives 50 % 21 = 8, so index 2.
     */
    public void drawDefenseDownMark(int posX, int posY)
    {
        int rects[][] = {
            new int[] {
                0, 3, 11, 21
            }, new int[] {
                12, 0, 10, 25
            }, new int[] {
                23, 19, 21, 8
            }, new int[] {
                45, 6, 29, 19
            }, new int[] {
                74, 3, 11, 22
            }, new int[] {
                86, 0, 25, 27
            }, new int[] {
                111, 6, 27, 19
            }
        };
        int offsets[][] = {
            new int[] {
                -22, -31
            }, new int[] {
                -22, -34
            }, new int[] {
                -18, -15
            }, new int[] {
                -4, -28
            }, new int[] {
                15, -31
            }, new int[] {
                0, -34
            }, new int[] {
                -20, -28
            }
        };
        SpritePool.addImageInts(394, posX + offsets[GameMIDlet.tickCount % 21 / 3][0], posY + offsets[GameMIDlet.tickCount % 21 / 3][1], rects[GameMIDlet.tickCount % 21 / 3], 20, (byte) 0, posY + 99);
    }


    /**
     * Nothing is drawn once hp is zero or below. statusFlags rows 0 to 3 pick four marks and
     * battleBuffs rows 0 and 1 pick two floor overlays, the region ones stepping through four
     * frames of animTick.
     */
    void drawEffects()
    {
        if (hp <= 0) {
            return ;
        }
        if (statusFlags[0][0] != 0)
        {
            drawPoisonMark(posX, posY);
        }
        if (statusFlags[1][0] != 0)
        {
            SpritePool.addImageRegion(392, posX - 9, posY - 41, GameCanvas.animTick % 4 * 19, 0, 19, 13, 36, (byte) 0, posY + 31);
        }
        if (statusFlags[2][0] != 0)
        {
            drawAttackDownMark(posX, posY);
        }
        if (statusFlags[3][0] != 0)
        {
            drawDefenseDownMark(posX, posY);
        }
        if (battleBuffs[0][0] != 0)
        {
            SpritePool.addImageRegion(395, posX - 18, posY + 8, GameCanvas.animTick % 4 * 34, 0, 34, 18, 36, (byte) 0, posY + 32);
        }
        if (battleBuffs[1][0] != 0)
        {
            SpritePool.addImageRegion(396, posX - 18, posY + 8, GameCanvas.animTick % 4 * 34, 0, 34, 18, 36, (byte) 0, posY + 31);
        }
    }


    /**
     * Reads frameMoves at frameIndex into drawCell and moves by that frame's offsets, mirroring x
     * when flipped.
     */
    void advanceFrame()
    {
        drawCell = frameMoves[frameIndex];
        posX += frameOffsets == null ? 0 : frameOffsets[0][frameIndex] * (flipped ? -1 : 1);
        posY += frameOffsets == null ? 0 : frameOffsets[1][frameIndex];
    }


    /**
     * Applies a pending stage, snapping to home x when leaving stage 5, then a pending frame that
     * fits the new bank, then runs the stage.
     */
    public void updateStage()
    {
        if(stage != nextState) {
            if(stage == 5)
                drawX = posX = homeX;
            stage = nextState;
        }
        // An out-of-range pending frame stays pending and is tried again on the next call.
        if(pendingFrame != frameIndex && pendingFrame != -1 && pendingFrame < GameData.fightBanks[imageIndex][stage].length) {
            frameIndex = pendingFrame;
            pendingFrame = -1;
        }
        // Every image index runs runStage.
        switch(imageIndex) {
        default:
            runStage();
            break;
        }
    }


    /**
     * One tick of the current stage. Stages 0, 1, 2 and 4 play their frame bank, 0 and 1 looping
     * and 2 and 4 returning to 0; the others are scripted by phase: 3 fades out a dead fighter, 5
     * slides back after a dodge, 8 shakes on a hit, 9 launches and spins, 10 rises and drops, and
     * 11 plays the knockout.
     */
    public void runStage()
    {
        int dx, dy;
        switch(stage) {
        case 0:
            // The wrap check must run before setFrame, which reads the bank at frameIndex.
            if(frameIndex == (GameData.fightBanks[imageIndex] == null ? 0 : GameData.fightBanks[imageIndex][0].length)) {
                frameIndex = 0;
                holdTicks = 0;
                gotoState((byte) 0);
            }
            drawX = posX;
            drawY = posY;
            setFrame((byte) 0, flipped);
            // Each frame is held for its column-2 tick count: with 3, setFrame loads 3 and the
            // counter falls to 2, 1 and 0, so frameIndex moves on the third tick; 0 or 1 advances
            // every tick.
            holdTicks--;
            if(holdTicks <= 0)
                frameIndex++;
            break;

        case 1:
            if(frameIndex == (GameData.fightBanks[imageIndex] == null ? 0 : GameData.fightBanks[imageIndex][1].length)) {
                frameIndex = 0;
                holdTicks = 0;
                gotoState((byte) 1);
            }
            drawX = posX;
            drawY = posY;
            setFrame((byte) 1, flipped);
            holdTicks--;
            if(holdTicks <= 0)
                frameIndex++;
            break;

        case 2:
            if(frameIndex == (GameData.fightBanks[imageIndex] == null ? 0 : GameData.fightBanks[imageIndex][2].length)) {
                frameIndex = 0;
                holdTicks = 0;
                gotoState((byte) 0);
            }
            drawX = posX;
            drawY = posY;
            setFrame((byte) 2, flipped);
            holdTicks--;
            if(holdTicks <= 0)
                frameIndex++;
            break;

        case 3:
            setFrame((byte) 0, flipped);
            // Phase 0 spawns the fade effect, phase 1 hides the sprite and clears ready, and from
            // phase 2 image 37 is queued each tick unless BattleScene.hideDeathMark is set.
            if(phase == 0)
                EffectManager.addEffect(MapRenderer.viewX + posX, MapRenderer.viewY + posY, 28, 0, posY);
            if(phase == 1) {
                ready = 0;
                disableDraw();
            }
            if(phase == 2 && !BattleScene.hideDeathMark)
                SpritePool.addImage(37, drawX, drawY, 36, (byte) 0, 30);
            drawX = posX;
            drawY = posY;
            // phase stops at 2 with hp -1, so the stage stays on its last step.
            if(++phase >= 2) {
                phase = 2;
                hp = -1;
            }
            break;

        case 4:
            if(frameIndex == (GameData.fightBanks[imageIndex] == null ? 0 : GameData.fightBanks[imageIndex][4].length)) {
                frameIndex = 0;
                holdTicks = 0;
                gotoState((byte) 0);
            }
            drawX = posX;
            drawY = posY;
            setFrame((byte) 4, flipped);
            holdTicks--;
            if(holdTicks <= 0)
                frameIndex++;
            break;

        case 5:
            // Steps of 10, 4, 2, 1 and 0 move 17 pixels, opposite to the sign other stages use for
            // flipped, then x snaps to homeX after the fifth tick.
            frameOffsets = (new short[][] {
                new short[] {
                    10, 4, 2, 1, 0
                }, new short[] {
                    0, 0, 0, 0, 0
                }
            }
            );
            posX += frameOffsets[0][phase] * (flipped ? 1 : -1);
            drawX = posX;
            drawY = posY;
            setFrame((byte) 0, flipped);
            if(++phase >= frameOffsets[0].length) {
                drawX = posX = homeX;
                gotoState((byte) 0);
            }
            break;

        case 8:
            frameOffsets = (new short[][] {
                new short[] {
                    -1, -1, -3, -3, -2, -2, 0, 0
                }, new short[] {
                    0, 0, 0, 0, 0, 0, 0, 0
                }
            }
            );
            // Only the draw position is offset, by up to 3 pixels for one tick each, so posX is
            // unchanged when the 8-tick shake ends.
            dx = frameOffsets[0][phase] * (flipped ? -1 : 1);
            dy = frameOffsets[1][phase];
            drawX = posX + dx;
            drawY = posY + dy;
            setFrame((byte) 0, flipped);
            if(++phase >= frameOffsets[0].length)
                gotoState((byte) 0);
            break;

        case 9:
            // The first six y steps sum to zero and so do the next four, so the fighter lands
            // where it started; element 10 is never reached because the stage ends at phase 10.
            frameOffsets = (new short[][] {
                new short[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, new short[] {
                    -30, -20, -10, 10, 20, 30, -7, 7, -3, 3, 0
                }
            }
            );
            posX += frameOffsets[0][phase] * (flipped ? -1 : 1);
            posY += frameOffsets[1][phase];
            // For the first six ticks the sprite flips every tick and image 230 alternates sides.
            if(phase < 6) {
                flipped = !flipped;
                if(phase % 2 == 0) {
                    SpritePool.addImage(230, posX - 10, posY - 5, 36, (byte) 1, posY + 5);
                } else {
                    SpritePool.addImage(230, posX - 20, posY - 5, 36, (byte) 0, posY + 5);
                }
            }
            if(phase == 4)
                EffectManager.addEffect(posX, posY + 25, 10, 0, posY - 30);
            if(phase == 5)
                EffectManager.addEffect(posX, posY + 3, 46, 0, posY);
            drawY = posY;
            drawX = posX;
            setFrame((byte) 0, flipped);
            if(++phase >= 10) {
                if(returnHome) {
                    posY = homeY;
                    drawY = homeY;
                    posX = homeX;
                    drawX = homeX;
                    returnHome = false;
                }
                phase = 0;
                gotoState((byte) 0);
            }
            break;

        case 10:
            // Rises 6 pixels then comes back 3 before the end snaps y to homeY and restores the
            // default facing.
            frameOffsets = (new short[][] {
                new short[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, new short[] {
                    -1, -1, -1, -1, -1, -1, 1, 2, 0, 0
                }
            }
            );
            posX += frameOffsets[0][phase] * (flipped ? -1 : 1);
            posY += frameOffsets[1][phase];
            drawX = posX;
            drawY = posY;
            if(phase == 0)
                flipped = !flipped;
            setFrame((byte) 0, flipped);
            if(++phase >= frameOffsets[0].length) {
                posY = homeY;
                drawY = homeY;
                flipped = defaultFlipped;
                gotoState((byte) 0);
            }
            break;

        case 11:
            // knocked out: the overkill ratio decides how the body leaves the field
            setFrame((byte) 0, flipped);
            // Overkill ratio hits = (|hp| + maxHp) / maxHp sets the grade: 2 to 3 gives grade 1, 4
            // to 5 grade 1 with a bigger multiplier, 6 to 9 grade 2, 10 or more grade 3.
            if(phase == 2) {
                // Example level 20 gives 4; with hits 6 it becomes 24.
                dropScale = (byte) Math.max(level / 5, 1);
                // Example maxHp 100 and hp -250 give 3, grade 1 and dropScale doubled; hp -20
                // gives 1 and no bonus.
                int hits = (Math.abs(hp) + maxHp) / maxHp;
                int offX = 0;
                int offY = 15;
                hitLevel = 0;
                if(hits >= 2 && hits < 4) {
                    hitLevel = 1;
                    BattleScene.addComboLabel(posX + offX, posY - offY, 3, 0, 2000);
                    BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_GOLD, 0, 2000);
                    BattleScene.goldCombos++;
                    dropScale *= 2;
                } else
                if(hits > 3 && hits < 6) {
                    hitLevel = 1;
                    BattleScene.addComboLabel(posX + offX, posY - offY, 4, 0, 2000);
                    BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_GOLD, 0, 2000);
                    BattleScene.goldCombos++;
                    dropScale *= 4;
                } else
                if(hits >= 6 && hits < 10) {
                    hitLevel = 2;
                    BattleScene.addComboLabel(posX + offX, posY - offY, 5, 0, 2000);
                    BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_GOLD, 0, 2000);
                    BattleScene.goldCombos++;
                    dropScale *= 6;
                } else
                if(hits > 9) {
                    hitLevel = 3;
                    BattleScene.addComboLabel(posX + offX, posY - offY, 103, 0, 2000);
                    BattleScene.addBonusEffect(posX, posY, BattleScene.BONUS_GOLD, 0, 2000);
                    BattleScene.goldCombos++;
                    dropScale *= 50;
                }
                // Rolled once, at phase 2, with the scaled dropScale.
                rollDrop();
            }
            // From phase 12 grade 0 fades and hides, grades 1 and 3 fly off spinning until phase
            // 50, and grade 2 flashes off, on and off.
            switch(hitLevel) {
            case 0:
                if(phase == 12)
                    EffectManager.addEffect(posX, posY, 28, 0, posY);
                if(phase == 14)
                    disableDraw();
                break;

            case 1:
                if(phase == 12) {
                    // Random knock speeds, 10 plus a value between 3 and 10 for x and 4 plus one
                    // between 3 and 6 for y, cast to byte.
                    knockX = (byte) (10 + GameMain.randomBetween(3, 10));
                    knockY = (byte) (4 + GameMain.randomBetween(3, 6));
                }
                if(phase > 12 && phase < 50) {
                    posX -= knockX;
                    posY += knockY;
                    flipped = !flipped;
                    if(phase % 2 == 0) {
                        SpritePool.addImage(230, posX - 10, posY - 5, 36, (byte) 1, posY + 5);
                    } else {
                        SpritePool.addImage(230, posX - 20, posY - 5, 36, (byte) 0, posY + 5);
                    }
                }
                break;

            case 2:
                switch(phase) {
                case 12:
                    EffectManager.addEffect(posX, posY, 62, 0, posY);
                    break;

                case 14:
                    disableDraw();
                    break;

                case 16:
                    drawEnabled = true;
                    break;

                case 18:
                    disableDraw();
                    break;
                }
                break;

            case 3:
                if(phase == 12) {
                    knockX = (byte) (14 + GameMain.randomBetween(3, 10));
                    knockY = (byte) (6 + GameMain.randomBetween(3, 10));
                }
                if(phase < 50 && phase > 12) {
                    posX -= knockX;
                    posY += knockY;
                    // Grade 3 bounces: a speed reverses when y passes 320 or x drops below 0.
                    if(posY > 320)
                        knockY = -knockY;
                    if(posX < 0)
                        knockX = -knockX;
                    flipped = !flipped;
                    if(phase % 2 == 0) {
                        SpritePool.addImage(230, posX - 10, posY - 5, 36, (byte) 1, posY + 5);
                    } else {
                        SpritePool.addImage(230, posX - 20, posY - 5, 36, (byte) 0, posY + 5);
                    }

                }
                break;
            }
            drawX = posX;
            drawY = posY;
            // Ends pinned at phase 80 with hp -1.
            if(++phase >= 80) {
                phase = 80;
                hp = -1;
            }
            break;
        }
    }


    /**
     * Restarts frame and phase and requests stage; the stage itself changes in the next
     * updateStage.
     */
    public void gotoState(byte stage)
    {
        frameIndex = 0;
        phase = 0;
        nextState = stage;
    }


    /**
     * Requests stage without resetting frameIndex or phase, and asks updateStage to jump to
     * pendFrame.
     */
    public void queueState(byte stage, int pendFrame)
    {
        nextState = stage;
        pendingFrame = pendFrame;
    }


    /**
     * Fires whenever frameIndex equals frame, so a frame held for several ticks fires once per
     * tick; the offsets are relative to MapRenderer's view origin.
     */
    void playEffectAt(int frame, int viewOffsetX, int viewOffsetY, int effectId, int flip, int layer)
    {
        if(frameIndex == frame)
            EffectManager.addEffect(MapRenderer.viewX + viewOffsetX, MapRenderer.viewY + viewOffsetY, effectId, flip, layer);
    }


    void setTarget(int x, int y)
    {
        targetX = (short)x;
        targetY = (short)y;
    }


    /**
     * Uses the level field: (3 * (level + 1) + 4 * (level - 1) * level) * (99 + level) / 100.
     * Level 1 gives 6, level 2 gives 17 * 101 / 100 = 17, and level 10 gives 393 * 109 / 100 =
     * 428.
     */
    public int expForLevel(int cls, int lv)
    {
        return (3 * (level + 1) + 4 * (level - 1) * level) * (100 + (level - 1) * 1) / 100;
    }


    /**
     * Runs first in recalcStats because every later stat reads the totals; it adds columns 5 to 7
     * of all three rows without checking the id.
     */
    public void sumEquipStats()
    {
        totalStrength = strength;
        totalBone = bone;
        totalSpirit = spirit;
        for(int idx = 0; idx < 3; idx++) {
            totalStrength += equipment[idx][5];
            totalBone += equipment[idx][6];
            totalSpirit += equipment[idx][7];
        }

    }


    /**
     * Example totalStrength 20 at level 10: (20 + 100) * 120 / 100 = 144.
     */
    public int calcBaseAttack(int cls, int level)
    {
        return (totalStrength + level * 10) * (100 + totalStrength) / 100;
    }


    /**
     * Example level 10 and totalBone 20: 40 + 40 = 80.
     */
    public int calcDefense(int cls, int level)
    {
        return level * 4 + totalBone * 2;
    }


    /**
     * Example level 10 and totalBone 20: 50 + 10 * 32 * 120 / 100 = 434.
     */
    public int baseHp(int level)
    {
        return 50 + level * (30 + totalBone / 10) * (100 + totalBone) / 100;
    }


    /**
     * Always 999, whatever the arguments.
     */
    public int calcMaxMp(int heroId, int level)
    {
        return 999;
    }


    /**
     * Base HP plus column 3 of each kind-5 row, then skills 78 and 79 add 10 or 20 percent per
     * skill level plus one, compounding on the running total; tiers then multiply by (level + 1) /
     * 8, / 4 or / 2. Example 434 with skill 78 at level 0 gives 477, and tier 2 at level 10 makes
     * it 477 * 11 / 4 = 1311.
     */
    public void computeMaxHp()
    {
        maxHp = baseHp(level);
        for(int idx = 0; idx < 3; idx++) {
            if(equipment != null && equipment[idx][0] >= 0)
                switch(equipment[idx][1]) {
                case 5:
                    maxHp += equipment[idx][3];
                    break;
                }
        }

        if(learnedSkills != null) {
            for(int idx = 0; idx < learnedSkills.length; idx++) {
                switch(learnedSkills[idx][0]) {
                case 78:
                    maxHp += maxHp * (learnedSkills[idx][1] + 1) * 10 / 100;
                    break;

                case 79:
                    maxHp += maxHp * (learnedSkills[idx][1] + 1) * 20 / 100;
                    break;
                }
            }

        }
        if(tier == 1) {
            maxHp = maxHp * (level + 1) / 8;
            resistChance = 20;
        }
        if(tier == 2) {
            maxHp = maxHp * (level + 1) / 4;
            resistChance = 50;
        }
        if(tier == 3) {
            maxHp = (maxHp * (level + 1)) / 2;
            resistChance = 70;
        }
        if(tier == 4) {
            maxHp = maxHp * (level + 1) / 8;
            resistChance = 20;
        }
    }


    public void updateMaxMp()
    {
        maxMp = calcMaxMp(heroId, level);
    }


    /**
     * Tier 1 adds 10 percent and tier 2 adds 20 to baseAttack before it seeds all four attacks.
     * Skills 35, 48, 63 and 75 each scale one attack by 105 + 5 * (skill level + 1) percent, so
     * level 0 gives 110. A zero attackEnabled flag clears its attack last, after every bonus.
     * Example: baseAttack 144 becomes 158 at tier 1, a kind-0 row of 20 makes attack0 178, and
     * skill 35 at level 0 makes it 195.
     */
    public void computeAttacks()
    {
        baseAttack = (short)calcBaseAttack(heroId, level);
        if(tier == 1)
            baseAttack = (short)(baseAttack * 11 / 10);
        if(tier == 2)
            baseAttack = (short)(baseAttack * 12 / 10);
        attack0 = baseAttack;
        attack1 = baseAttack;
        attack2 = baseAttack;
        attack3 = baseAttack;
        for(int idx = 0; idx < 3; idx++) {
            if(equipment != null && equipment[idx][0] >= 0)
                switch(equipment[idx][1]) {
                case 0:
                    attack0 += equipment[idx][3];
                    break;

                case 1:
                    attack1 += equipment[idx][3];
                    break;

                case 2:
                    attack2 += equipment[idx][3];
                    break;

                case 4:
                    attack3 += equipment[idx][3];
                    break;

                case 6:
                    attack0 += equipment[idx][3];
                    attack1 += equipment[idx][3];
                    attack2 += equipment[idx][3];
                    attack3 += equipment[idx][3];
                    break;
                }
        }

        if(learnedSkills != null) {
            for(int idx = 0; idx < learnedSkills.length; idx++) {
                switch(learnedSkills[idx][0]) {
                case 35:
                    attack0 = (short)(attack0 * (105 + (learnedSkills[idx][1] + 1) * 5) / 100);
                    break;

                case 48:
                    attack1 = (short)(attack1 * (105 + (learnedSkills[idx][1] + 1) * 5) / 100);
                    break;

                case 63:
                    attack2 = (short)(attack2 * (105 + (learnedSkills[idx][1] + 1) * 5) / 100);
                    break;

                case 75:
                    attack3 = (short)(attack3 * (105 + (learnedSkills[idx][1] + 1) * 5) / 100);
                    break;
                }
            }

        }
        if(attackEnabled[0] == 0)
            attack0 = 0;
        if(attackEnabled[1] == 0)
            attack1 = 0;
        if(attackEnabled[2] == 0)
            attack2 = 0;
        if(attackEnabled[3] == 0)
            attack3 = 0;
    }


    /**
     * totalSpirit / 10, plus column 4 of kind 0, 1, 2 or 6 rows, plus 3 + 3 * (level + 1) for
     * skill 34; example spirit 35 with skill 34 at level 1 gives 3 + 9 = 12.
     */
    public void computeCritRate()
    {
        critRate = (byte)(totalSpirit / 10);
        for(int idx = 0; idx < 3; idx++) {
            if(equipment != null && equipment[idx][0] >= 0)
                switch(equipment[idx][1]) {
                case 0:
                    critRate += equipment[idx][4];
                    break;

                case 1:
                    critRate += equipment[idx][4];
                    break;

                case 2:
                    critRate += equipment[idx][4];
                    break;

                case 6:
                    critRate += equipment[idx][4];
                    break;
                }
        }

       if(learnedSkills != null) {
            for(int idx = 0; idx < learnedSkills.length; idx++) {
                switch(learnedSkills[idx][0]) {
                case 34:
                    critRate += 3 + (learnedSkills[idx][1] + 1) * 3;
                    break;
                }
            }

        }
    }


    /**
     * Skill 21 adds defense * (120 + 20 * (level + 1)) / 100, so level 0 adds 140 percent; the
     * flat 200 per level plus one from skill 50 comes in a later loop and is not scaled. Example
     * defense 80 with skill 21 at level 0: 80 + 80 * 140 / 100 = 192.
     */
    public void computeDefense()
    {
        defense = (short)calcDefense(heroId, level);
        for(int idx = 0; idx < 3; idx++) {
            if(equipment != null && equipment[idx][0] >= 0)
                switch(equipment[idx][1]) {
                case 3:
                    defense += equipment[idx][3];
                    break;

                case 7:
                    defense += equipment[idx][3];
                    break;
                }
        }

        if (this.learnedSkills != null)
        {
            for (int idx = 0; idx < this.learnedSkills.length; idx++)
            {
                if (this.learnedSkills[idx][0] == 21)
                {
                    this.defense = (short)(this.defense + this.defense * (20 * (this.learnedSkills[idx][1] + 1) + 120) / 100);
                }
            }
        }

        if (this.learnedSkills != null)
        {
            for (int idx = 0; idx < this.learnedSkills.length; idx++)
            {
                if (this.learnedSkills[idx][0] == 50)
                {
                    this.defense = (short)(this.defense + 200 * (this.learnedSkills[idx][1] + 1));
                }
            }
        }
    }




    /**
     * Starts at zero, adds column 4 of kind 3, 4 or 7 rows and 3 + 3 * (level + 1) for skill 19.
     */
    public void computeDodgeRate()
    {
        dodgeRate = 0;
        for(int idx = 0; idx < 3; idx++) {
            if(equipment != null && equipment[idx][0] >= 0)
                switch(equipment[idx][1]) {
                case 3:
                    dodgeRate += equipment[idx][4];
                    break;

                case 4:
                    dodgeRate += equipment[idx][4];
                    break;

                case 7:
                    dodgeRate += equipment[idx][4];
                    break;
                }
        }

        if(learnedSkills != null) {
            for(int idx = 0; idx < learnedSkills.length; idx++) {
                switch(learnedSkills[idx][0]) {
                case 19:
                    dodgeRate += 3 + (learnedSkills[idx][1] + 1) * 3;
                    break;
                }
            }

        }
    }


    public void clearCombo()
    {
        comboCount = 0;
    }


    public void clearComboFlag()
    {
        comboFlag = 0;
    }


    public void clearResistChance()
    {
        resistChance = 0;
    }


    /**
     * Applies an incoming hit to this fighter. When canDodge and SpritePool.rollPercent(dodgeRate)
     * succeeds, it starts the dodge slide and shows a miss. Otherwise the damage is shown, the hit
     * effect starts and skillId picks the reaction; each stage guard keeps a running reaction from
     * restarting.
     */
    public void performAttack(int power, boolean doubled, boolean canDodge, boolean flagA, boolean lastHit, byte animKind, byte animStyle, byte skillId)
    {
        lastHitCount = 0;
        if(canDodge && SpritePool.rollPercent(dodgeRate)) {
                if(stage != 5)
                    gotoState((byte) 5);
                BattleScene.hitLanded = false;
                BattleScene.addPopup(0, BattleScene.POPUP_MISS, posX, posY, 0);
        } else {
            if(doubled)
                power *= 2;
            // Floored at 1, so power 0, doubled or not, still deals 1.
            int amount = Math.max(1, power);
            if(!noDamage)
                hp -= amount;
            BattleScene.addPopup(noDamage ? 0 : amount, doubled ? BattleScene.POPUP_CRITICAL : BattleScene.POPUP_DAMAGE, posX, posY, 0);
            setEffect(animKind, animStyle);
            lastHitCount = amount;
            switch(skillId) {
            case 7:
            case 8:
            case 22:
            case 30:
            case 39:
            case 45:
                // Skills 7, 8, 22, 30, 39 and 45 launch the target and send it home afterwards.
                if(stage != 9) {
                    returnHome = true;
                    gotoState((byte) 9);
                }
                break;

            case 42:
                if(stage != 10)
                    gotoState((byte) 10);
                break;

            default:
                if(stage != 8)
                    gotoState((byte) 8);
                break;
            }
        }
    }


    /**
     * Styles 5 to 7 last 12 ticks, 8 to 10 last 16, others 6. effectTick is not reset here, so
     * counting continues from the current tick; when idle it is 0, since updateEffect resets it on
     * each call while the duration is 0.
     */
    public void setEffect(int kind, int style)
    {
        effectKind = kind;
        effectStyle = style;
        switch(style) {
        case 5:
        case 6:
        case 7:
            effectDuration = 12;
            break;

        case 8:
        case 9:
        case 10:
            effectDuration = 16;
            break;

        default:
            effectDuration = 6;
            break;
        }
    }


    /**
     * Styles 4 to 7 spawn bursts at ticks 1 and 5, styles 8 to 10 at 1, 5 and 11, others one at
     * tick 1, each mirrored on facing. Style 4 gets the 6-tick default length, which still covers
     * tick 5.
     */
    public void updateEffect()
    {
        if(++effectTick >= effectDuration) {
            effectTick = 0;
            effectDuration = 0;
            effectKind = 0;
            return;
        }
        switch(effectStyle) {
        case 4:
        case 5:
        case 6:
        case 7:
            if(effectTick == 1)
                EffectManager.addEffect(posX, posY - 20, effectKind, facing == 0 ? 0 : 1, posY + 100);
            if(effectTick == 5)
                EffectManager.addEffect(posX - 3, posY - 13, effectKind, facing == 1 ? 0 : 1, posY + 100);
            break;

        case 8:
        case 9:
        case 10:
            if(effectTick == 1)
                EffectManager.addEffect(posX, posY - 20, effectKind, facing == 0 ? 0 : 1, posY + 100);
            if(effectTick == 5)
                EffectManager.addEffect(posX + (facing != 0 ? 3 : -3), posY - 13, effectKind, facing != 0 ? 0 : 1, posY + 100);
            if(effectTick == 11)
                EffectManager.addEffect(posX + (facing != 0 ? -5 : 5), posY - 25, effectKind, facing == 0 ? 0 : 1, posY + 100);
            break;

        default:
            if(effectTick == 1)
                EffectManager.addEffect(posX, posY - 22, effectKind, facing == 0 ? 0 : 1, posY + 100);
            break;
        }
    }


    /**
     * Subtracts dmg and shows a popup pushed toward facing. If hp ends at zero or below outside
     * stage 3, only a random target is stored and the stage is left alone; otherwise the shake
     * stage starts.
     */
    public void takeDamage(int dmg)
    {
        hp -= dmg;
        BattleScene.addPopup(dmg, BattleScene.POPUP_BOUNCE, posX, posY, facing != 0 ? 1 : -1);
        if(hp <= 0 && stage != 3) {
            setTarget(GameMain.randomBetween(10, 12), GameMain.randomUpTo(20) * (GameMain.randomUpTo(1) != 0 ? 1 : -1));
            return;
        } else {
            gotoState((byte) 8);
            return;
        }
    }


    /**
     * MP is restored first and the HP popup is raised 20 pixels when both show; doubled applies
     * only to HP. Example hpPlus 50, hpRatio 10, maxHp 400: 50 + 40 = 90, or 180 doubled, capped
     * at maxHp.
     */
    public void heal(int hpPlus, int hpRatio, int mpPlus, int mpRatio, boolean doubled)
    {
        int yOffset = 0;
        if(mpPlus > 0 || mpRatio > 0) {
            int mpGain = mpPlus + mpRatio * maxMp / 100;
            mp = Math.min(maxMp, mp + mpGain);
            BattleScene.addPopup(mpGain, BattleScene.POPUP_RESTORE, posX, posY, 0);
            yOffset = 20;
        }
        if(hpPlus > 0 || hpRatio > 0) {
            int gain = (hpPlus + hpRatio * maxHp / 100) * (doubled ? 2 : 1);
            hp = Math.min(maxHp, hp + gain);
            BattleScene.addPopup(gain, BattleScene.POPUP_HEAL, posX, posY - yOffset, 0);
        }
    }


    public void clampStats()
    {
        if(hp > maxHp)
            hp = maxHp;
        if(mp > maxMp)
            mp = maxMp;
    }


    /**
     * Stores the given array itself as the slot's row, so later writes to it show here, hands the
     * same array to GameMain.removeEquip, then recalcs.
     */
    void equip(short equipData[], int slot)
    {
        equipment[slot] = equipData;
        GameMain.removeEquip(equipData, false);
        recalcStats();
    }


    /**
     * An empty slot is left as it is; otherwise a fresh empty row replaces it and stats recalc.
     */
    void unequip(int slot)
    {
        if(equipment[slot][0] != -1) {
            equipment[slot] = (new short[] {
                -1, -1, 0, 0, 0, 0, 0, 0
            });
            recalcStats();
        }
    }


    /**
     * Same effect as unequip.
     */
    void resetEquip(int slot)
    {

        if(equipment[slot][0] != -1) {
            equipment[slot] = null;
            equipment[slot] = (new short[] {
                -1, -1, 0, 0, 0, 0, 0, 0
            });
            recalcStats();
        }
    }


    /**
     * Stores the row and recalcs without calling GameMain.removeEquip.
     */
    void setEquipRaw(short equipData[], int idx)
    {
        equipment[idx] = equipData;
        recalcStats();
    }


    /**
     * Types 23 to 29 raise an attribute, exp or all skill exp and return early; any other type
     * recalcs and adds the TradeInfo HP and MP amounts plus their percents of the maxima, then
     * clamps. info is read before the switch, so type must index tradeDefs even for 23 to 29.
     */
    void applyBonus(int type)
    {
        TradeInfo info = GameMain.tradeDefs[type];
        switch(type) {
        case 23:
            strength++;
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("力量+1").toString());
            recalcStats();
            return;

        case 24:
            bone++;
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("根骨+1").toString());
            recalcStats();
            return;

        case 25:
            spirit++;
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("悟性+1").toString());
            recalcStats();
            return;

        case 26:
            exp += 2000;
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("经验+2000").toString());
            // Levels until exp is below expToNext, queuing the new level after each levelUp, so
            // 2000 exp can cross several levels.
            for(; exp >= expToNext; GameCanvas.queueText(
                String.valueOf(new StringBuffer().append(name).append("升到").append(level).append("级").toString())
            ))
                levelUp();

            return;

        case 27:
            // Tops exp up to exactly expToNext, giving one level.
            exp += expToNext - exp;
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("经验").append(exp).toString());
            for(; exp >= expToNext; GameCanvas.queueText(
                String.valueOf((new StringBuffer()).append(name).append("升到").append(level).append("级").toString())
            ))
                levelUp();

            return;

        case 28:
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("武功经验+1000").toString());
            // Each learned skill gains 1000, which may raise it several levels.
            for(int idx = 0; learnedSkills != null && idx < learnedSkills.length; idx++) {
                skillExp[idx] += 1000;
                checkSkillLevelUp(idx);
            }

            return;

        case 29:
            GameCanvas.queueText((new StringBuffer()).append("#G").append(name).append("#A").append("武功经验+5000").toString());
            for(int idx = 0; learnedSkills != null && idx < learnedSkills.length; idx++) {
                skillExp[idx] += 5000;
                checkSkillLevelUp(idx);
            }

            return;
        }
        recalcStats();
        // Example hpAmount 100, hpPercent 20, maxHp 500: hp rises by 200 before clamping.
        hp += info.hpAmount + info.hpPercent * maxHp / 100;
        mp += info.mpAmount + info.mpPercent * maxMp / 100;
        clampStats();
    }


    /**
     * Heals this fighter with skillId as used by caster, whose row for that skill supplies the
     * bonus in column 3; caster must know the skill or the -1 index fails. ATTR_5 restores
     * (powers[0] + bonus) percent of this maxHp and ATTR_6 scales the caster's baseAttack. Example
     * maxHp 400, power 30, bonus 5: 400 * 35 / 100 = 140.
     */
    public void useItem(Hero caster, int skillId)
    {
        Item skill = GameMain.skillDefs[skillId];
        GameCanvas.queueText((new StringBuffer()).append("使用了#B").append(skill.name).toString());
        int skillIdx = caster.findSkillIndex(skillId);
        byte bonus = caster.learnedSkills[skillIdx][3];
        switch(skill.element) {
        case ATTR_5:
            hp += maxHp * (skill.powers[0] + bonus) / 100;
            break;

        case ATTR_6:
            hp += caster.baseAttack * skill.powers[0] / 100 * (100 + bonus) / 100;
            break;
        }
        hp = Math.min(maxHp, hp);
    }


    /**
     * Reads the current frame's attributes: column 0 the cell, 1 the flip bit (inverted when
     * flipped), 3 or 4 the x shift (4 when flipped), 5 the y shift, and 2 the hold ticks, reloaded
     * only when the previous hold has run out.
     */
    public void setFrame(byte job, boolean flipped)
    {
        drawCell = getFrameValue(job, (byte) 0);
        drawFlip = (byte)(flipped ? getFrameValue(job, (byte) 1) ^ 1 : getFrameValue(job, (byte) 1));
        shiftX = (byte)(getFrameValue(job, flipped ? (byte) 4 : (byte) 3) * -1);
        shiftY = (byte)(getFrameValue(job, (byte) 5) * -1);
        if(holdTicks <= 0)
            holdTicks = getFrameValue(job, (byte) 2);
    }


    /**
     * Returns 0 for a missing image or bank and the first frame of action 0 when the action has no
     * bank; otherwise it reads at frameIndex, which must lie inside that bank.
     */
    public byte getFrameValue(byte action, byte attrIndex)
    {
        if(imageIndex == -1) {
            System.out.println("有问题！");
            return 0;
        }
        if(GameData.fightBanks[imageIndex] == null)
            return 0;
        if(GameData.fightBanks[imageIndex][action] == null)
            return GameData.fightBanks[imageIndex][0][0][attrIndex];
        if(imageIndex == 0) {}
        return GameData.fightBanks[imageIndex][action][frameIndex][attrIndex];
    }


    /**
     * First matching row or -1.
     */
    int findSkillIndex(int skillId)
    {
        if(learnedSkills == null) {
            return -1;
        }
        for(int idx = 0; idx < learnedSkills.length; idx++) {
            if(learnedSkills[idx][0] == skillId) {
                return idx;
            }
        }

        return -1;
    }


    /**
     * Rises toward 75 as defense grows; defense 300 gives 90000 / 2400 = 37.
     */
    public void computeDefenseRate()
    {
        defenseRate = (short)(300 * defense / (4 * (defense + 300)));
    }


    /**
     * Recomputes every derived stat. sumEquipStats must come first since the others read the
     * totals; resist chance, combo count and combo flag are cleared, expToNext follows level, and
     * hp and mp are trimmed to the new maxima.
     */
    void recalcStats()
    {
        pendingFlags = 0;
        sumEquipStats();
        computeAttacks();
        computeDefense();
        computeMaxHp();
        updateMaxMp();
        computeDodgeRate();
        computeCritRate();
        clearResistChance();
        clearCombo();
        clearComboFlag();
        expToNext = expForLevel(heroId, level);
        clampStats();
    }


}
