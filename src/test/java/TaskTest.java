import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TaskTest {
    static byte[] task() throws Exception {
        return (byte[]) ((Vector<?>) Phone.get("TaskQueue", "tasks")).elementAt(0);
    }

    @Test
    public void aKillTaskIsAdvancedInBattleAndPaidOnTheBoard() throws Exception {
        Phone.startOnTheFirstMap();
        // the board (menu entry 3), opened until it offers a kill task
        int slot = -1;
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        while (slot < 0) {
            Phone.press(Phone.FIRE);
            assertEquals(60, Phone.screen());
            byte[][] slots = (byte[][]) Phone.get("TaskQueue", "slotData");
            for (int i = 0; i < slots.length && slot < 0; i++) {
                slot = slots[i][0] == 0 ? i : -1;
            }
            if (slot < 0) {
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        // read it, accept it; the same kind a second time is refused
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        byte[] task = task();
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // battles against six of the wanted enemy until enough have fallen
        while (task()[4] == 0) {
            int kills = task()[2];
            Phone.waitUntil(() -> Phone.screen() == 7, 20000);
            for (int enemySlot = 6; enemySlot <= 11; enemySlot++) {
                Phone.call("GameMain", "addPendingChange", (int) task[1], 1, 1, enemySlot);
            }
            Phone.call("GameMain", "enterScene", true, false);
            Phone.waitForScreen(19);
            BattleTest.fightToTheEnd();
            assertTrue(task()[2] > kills);
        }
        int fame = Phone.getInt("GameMain", "fame");
        int gold = Phone.getInt("GameMain", "gold");
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(60, Phone.screen());
        assertEquals(fame + task[7], Phone.getInt("GameMain", "fame"));
        assertEquals(gold + task[9] * 100, Phone.getInt("GameMain", "gold"));
        assertEquals(0, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        // a new task is given up in the diary's side-task tab with three fires
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals(1, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Vector<?>) Phone.get("TaskQueue", "tasks")).size());
    }
}
