import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run by name on one running game: b starts in the diary where a ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
    static byte[] task() throws Exception {
        // Only the first queued task is read; these tests never keep more than one.
        return (byte[]) ((Vector<?>) Phone.get("TaskQueue", "tasks")).elementAt(0);
    }

    /** From the menu: opens the board until it offers a task of the kind, and moves to it. */
    static void findOnTheBoard(int kind) throws Exception {
        int slot = -1;
        // Each fire reopens the board, and right soft leaves it, so each pass sees a fresh offer.
        while (slot < 0) {
            Phone.press(Phone.FIRE);
            assertEquals(60, Phone.screen());
            byte[][] slots = (byte[][]) Phone.get("TaskQueue", "slotData");
            for (int i = 0; i < slots.length && slot < 0; i++) {
                // A miss writes -1 again, but the loop condition stops at the first match, so that
                // match is kept.
                slot = slots[i][0] == kind ? i : -1;
            }
            if (slot < 0) {
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
        // Each down moves the cursor one entry, so slot presses land on the matching task.
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    static void changeMaterials(String method, int id, int amount) throws Exception {
        // Goes through the game's own stack methods, so the task's counters follow the change, as
        // the checks after each call show.
        Phone.call("GameMain", method, Phone.get("GameMain", "materialItems"), Phone.get("GameMain", "materialDefs"), id, amount, false);
    }

    @Test
    public void aKillTaskIsAdvancedInBattleAndPaidOnTheBoard() throws Exception {
        Phone.startOnTheFirstMap();
        // the board (menu entry 3), opened until it offers a kill task
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        findOnTheBoard(0);
        // read it, accept it; the same kind a second time is refused
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        // The fields read later (1, 3, 7 and 9) come from this array, held after the task is paid
        // and dropped.
        byte[] task = task();
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // battles against six of the wanted enemy until enough have fallen
        while (task()[4] == 0) {
            int kills = task()[2];
            Phone.waitUntil(() -> Phone.screen() == 7, 20000);
            for (int enemySlot = 6; enemySlot <= 11; enemySlot++) {
                // Enemy slots 6 to 11 are all filled with the wanted enemy, task[1], before the
                // battle is entered.
                Phone.call("GameMain", "addPendingChange", (int) task[1], 1, 1, enemySlot);
            }
            Phone.call("GameMain", "enterScene", true, false);
            Phone.waitForScreen(19);
            BattleTest.fightToTheEnd();
            // Each battle must raise the kill count in field 2, or this loop would never end.
            assertTrue(task()[2] > kills);
        }
        int fame = Phone.getInt("GameMain", "fame");
        int gold = Phone.getInt("GameMain", "gold");
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(60, Phone.screen());
        assertEquals(fame + task[7], Phone.getInt("GameMain", "fame"));
        // The gold reward is field 9 in hundreds: a 3 there pays 300.
        assertEquals(gold + task[9] * 100, Phone.getInt("GameMain", "gold"));
        assertEquals(0, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        // a new task is given up in the diary's side-task tab with three fires
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals(1, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
    }

    @Test
    public void bACollectionTaskIsPaidOnlyWhileTheMaterialsAreAllThere() throws Exception {
        // from the diary back to the menu, down to the board
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
        findOnTheBoard(2);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        byte[] task = task();
        changeMaterials("addStack", task[1], task[3]);
        assertEquals(1, task()[4]);
        // one is used up: the board pays nothing and takes nothing
        changeMaterials("removeStack", task[1], 1);
        // Field 2 follows the materials held, so removing one leaves task[3] - 1.
        assertEquals(task[3] - 1, task()[2]);
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(60, Phone.screen());
        assertEquals(1, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        // The unchanged count shows the unpaid task took nothing.
        assertEquals(task[3] - 1, MenuTest.count("materialItems", task[1]));
        // with all of them again it is paid and they are given up
        changeMaterials("addStack", task[1], 1);
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(0, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        assertEquals(0, MenuTest.count("materialItems", task[1]));
    }
}
