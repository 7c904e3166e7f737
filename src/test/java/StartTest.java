/*
 * Starts a new game, waits for screen 7, and checks that map 1 is loaded at a size of 20 by 25 and
 * that the player, entry 0 of npcs, starts at 48, 64.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void aNewGameReachesTheFirstMapWithThePlayerOnIt() throws Exception {
        Phone.start();
        Phone.waitForScreen(7);
        Object map = Phone.get("GameMain", "mapRenderer");
        assertEquals(1, Phone.getInt(map, "mapId"));
        assertArrayEquals(new int[] {20, 25}, (int[]) Phone.get("MapRenderer", "mapSize"));
        Object player = ((Object[]) Phone.get("GameMain", "npcs"))[0];
        assertEquals(48, Phone.getInt(player, "posX"));
        assertEquals(64, Phone.getInt(player, "posY"));
    }
}
