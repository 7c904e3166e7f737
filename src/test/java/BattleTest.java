import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Object player;
    static Object hero;

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        player = Phone.startOnTheFirstMap();
        hero = ((Object[]) Phone.get("GameMain", "heroes"))[0];
    }

    static int battleState() throws Exception {
        return Phone.getInt(Phone.get("GameMain", "battle"), "state");
    }

    static void waitForCommand() throws Exception {
        Phone.waitUntil(() -> Phone.screen() == 19 && battleState() == 16, 20000);
    }

    /** Attacks with the hero's first skill whenever asked, then goes through the reward panels. */
    static void fightToTheEnd() throws Exception {
        Phone.waitUntil(() -> {
            if (Phone.screen() == 19 && battleState() == 16) {
                Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
            } else if (Phone.screen() == 19 && battleState() >= 17) {
                Phone.press(Phone.FIRE);
            }
            return Phone.screen() == 7;
        }, 40000);
    }

    @Test
    public void aLostBattleWithTheReviveUnpaidReturnsToTheMap() throws Exception {
        Phone.call("GameMain", "addPendingChange", 1, 20, 20, 7);
        Phone.call("GameMain", "enterScene", true, false);
        waitForCommand();
        // wait (the third tab) while the strong enemy strikes
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        Phone.waitForScreen(14);
        assertTrue((Boolean) Phone.get("BattleScene", "revivalDeclined"));
        Phone.waitForScreen(7);
        assertEquals(1, Phone.getInt(hero, "hp"));
    }

    @Test
    public void bTheMonsterOnTheMapIsBeatenForExperienceAndGold() throws Exception {
        int gold = Phone.getInt("GameMain", "gold");
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.RIGHT);
            Thread.sleep(400);
        }
        for (int i = 0; i < 16 && Phone.screen() == 7; i++) {
            Phone.press(Phone.DOWN);
            Thread.sleep(400);
        }
        fightToTheEnd();
        assertEquals(2, Phone.getInt(hero, "level"));
        assertTrue(Phone.getInt("GameMain", "gold") > gold);
    }
}
