import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {
    static Object player;

    @BeforeClass
    public static void startAndSkipTheIntro() throws Exception {
        Phone.start();
        Phone.waitForScreen(25);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(11);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> (Boolean) Phone.get("GameState", "inControl"), 10000);
        player = ((Object[]) Phone.get("GameMain", "npcs"))[0];
    }

    static void step(int key, int x, int y) throws Exception {
        Phone.press(key);
        Thread.sleep(800);
        assertEquals(x, Phone.getInt(player, "posX"));
        assertEquals(y, Phone.getInt(player, "posY"));
    }

    @Test
    public void aPressMovesOneTileAndAWallStops() throws Exception {
        step(Phone.LEFT, 32, 64);
        step(Phone.LEFT, 16, 64);
        step(Phone.LEFT, 16, 64);
    }
}
