/*
 * Drives battles on the emulated phone and checks their results. @BeforeClass starts one emulator
 * and shared game for every test, and each test reads the game's fields through Phone.
 * waitForCommand and fightToTheEnd poll the screen and the battle's state, pressing FIRE whenever
 * the battle asks for a command or shows a later panel. The tests run in name order, each on the
 * game state the one before it left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The a/b/c/d prefixes fix the run order: the first test fights from the spot where the first
 * scene leaves the hero, before any other test moves him or changes his level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Object player;
    static Object hero;

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        player = Phone.startOnTheFirstMap();
        // The hero object is held by reference, so later reads of its fields see the game's
        // current values.
        hero = ((Object[]) Phone.get("GameMain", "heroes"))[0];
    }

    static int battleState() throws Exception {
        return Phone.getInt(Phone.get("GameMain", "battle"), "state");
    }

    /**
     * Screen 19 with battle state 16 is the point where the battle takes the hero's command; up to
     * 20 seconds are allowed for the battle to open.
     */
    static void waitForCommand() throws Exception {
        Phone.waitUntil(() -> Phone.screen() == 19 && battleState() == 16, 20000);
    }

    /** Attacks with the hero's first skill whenever asked, then goes through the reward panels. */
    static void fightToTheEnd() throws Exception {
        fightToTheEnd(7);
    }

    /** fightToTheEnd(), until the given screen follows the battle. */
    static void fightToTheEnd(int screen) throws Exception {
        // Each poll presses keys by state: three FIRE presses choose the first skill and its
        // target, and one FIRE moves past each panel from state 17 on. The loop ends once the
        // given screen shows, or fails after 40 seconds.
        Phone.waitUntil(() -> {
            if (Phone.screen() == 19 && battleState() == 16) {
                Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
            } else if (Phone.screen() == 19 && battleState() >= 17) {
                Phone.press(Phone.FIRE);
            }
            return Phone.screen() == screen;
        }, 40000);
    }

    @Test
    public void bALostBattleWithTheReviveUnpaidReturnsToTheMap() throws Exception {
        // a scripted battle against a strong enemy, started as soon as the map is back
        Phone.waitUntil(() -> (Boolean) Phone.onEventThread(() -> {
            // The check and the two calls run inside one event-thread task, so no frame passes
            // between seeing the map and starting the battle; on any other screen the poll simply
            // tries again.
            if (((Number) Phone.field("GameCanvas", "screenState").get(null)).intValue() != 7) {
                return false;
            }
            Phone.invoke("GameMain", "addPendingChange", 1, 20, 20, 7);
            Phone.invoke("GameMain", "enterScene", true, false);
            return true;
        }), 20000);
        waitForCommand();
        // the hero's first skill does not fell the strong enemy, whose blow fells him
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(14);
        // Checked at screen 14, before the return to the map.
        assertTrue((Boolean) Phone.get("BattleScene", "revivalDeclined"));
        Phone.waitForScreen(7);
        assertEquals(1, Phone.getInt(hero, "hp"));
    }

    @Test
    public void aTheMonsterOnTheMapIsBeatenForExperienceAndGold() throws Exception {
        int gold = Phone.getInt("GameMain", "gold");
        // Eleven steps right, then up to sixteen steps down, stopping as soon as the screen leaves
        // the map because the monster's battle has begun.
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.RIGHT);
            Thread.sleep(400);
        }
        for (int i = 0; i < 16 && Phone.screen() == 7; i++) {
            Phone.press(Phone.DOWN);
            Thread.sleep(400);
        }
        fightToTheEnd();
        // One win takes the fresh hero from level 1 to level 2.
        assertEquals(2, Phone.getInt(hero, "level"));
        assertTrue(Phone.getInt("GameMain", "gold") > gold);
        // back on the map the beaten monster is done, and walking on around its place starts no new battle
        Thread.sleep(500);
        // The first patrol monster's fourth entry must read 4 once it has been beaten.
        short[] monster = ((short[][]) Phone.get(Phone.get("GameMain", "instance"), "patrolMonsters"))[0];
        assertEquals(4, monster[3]);
        for (int key : new int[] {Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP}) {
            Phone.press(key);
            Thread.sleep(400);
            assertEquals(7, Phone.screen());
        }
    }

    @Test
    public void cHealingRaisesTheMpByItsAmountAndRatio() throws Exception {
        Phone.set(hero, "mp", 0);
        Phone.call(hero, "heal", 0, 0, 3, 10, false);
        // The heal adds 3 plus a tenth of maxMp by integer division: with maxMp 47, mp goes from 0
        // to 3 + 4 = 7.
        assertEquals(3 + Phone.getInt(hero, "maxMp") / 10, Phone.getInt(hero, "mp"));
    }

    @Test
    public void dAFighterWithoutASkillListIsLoaded() throws Exception {
        Phone.onEventThread(() -> {
            byte[][] skills = (byte[][]) Phone.field("GameData", "fighterSkills").get(null);
            byte[] kept = skills[1];
            // Fighter 1's skill list is removed only for this load, and the finally block restores
            // it even if load throws. The test passes when load throws nothing, because
            // onEventThread turns any exception into an AssertionError.
            skills[1] = null;
            try {
                return Phone.invoke(Phone.type("Hero").getDeclaredConstructor().newInstance(), "load", (byte) 1, false, false, (byte) 1);
            } finally {
                skills[1] = kept;
            }
        });
    }
}
