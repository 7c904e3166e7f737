/*
 * Plays a new game through the first scene's script by key presses and reads the game's state back
 * by class and field name through Phone after each wait. It checks the opening gifts, the payout
 * after a scripted battle, and a trip to the world map and back to map 1. Each press relies on the
 * screen that the wait before it reached, so the steps must run in this order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void theFirstScenesScriptRunsThenItsChoiceLeadsToTheWorldMap() throws Exception {
        Phone.start();
        Phone.waitForScreen(25);
        assertFalse((Boolean) Phone.get("GameState", "inControl"));
        // Entry 1 of npcs is checked here, while StartTest reads the player from entry 0.
        Object chief = ((Object[]) Phone.get("GameMain", "npcs"))[1];
        assertEquals(96, Phone.getInt(chief, "posX"));
        assertEquals(96, Phone.getInt(chief, "posY"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        assertEquals(500, Phone.getInt("GameMain", "gold"));
        // The first owned item is kept as a short pair, which must be {0, 3} here.
        assertArrayEquals(new short[] {0, 3}, (short[]) ((Vector<?>) Phone.get("GameMain", "ownedItems")).elementAt(0));
        assertArrayEquals(new byte[] {0}, (byte[]) Phone.get("GameMain", "diaryItems"));
        // no tutorial, then the chief's sparring: a scripted battle that the script waits for
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(11);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(25);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(19);
        BattleTest.fightToTheEnd(25);
        // won: the lines after enterScene go on, the chief's text and his reward
        int gold = Phone.getInt("GameMain", "gold");
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        assertEquals(gold + 100, Phone.getInt("GameMain", "gold"));
        // to the world map, and back to the village by the world map's last line
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(14);
        // Each map change waits for screen 14 and then for screen 11 again before the map id is
        // read.
        Phone.waitForScreen(11);
        assertEquals(0, Phone.getInt(Phone.get("GameMain", "mapRenderer"), "mapId"));
        // Eight downs and fire pick the entry that takes the map id from 0 back to 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(14);
        Phone.waitForScreen(11);
        assertEquals(1, Phone.getInt(Phone.get("GameMain", "mapRenderer"), "mapId"));
        Phone.press(Phone.FIRE);
        // Control returns only once the script has run out, and at that point sceneId is back to
        // -1.
        Phone.waitUntil(() -> (Boolean) Phone.get("GameState", "inControl"), 10000);
        assertEquals(-1, Phone.getInt("GameState", "sceneId"));
    }
}
