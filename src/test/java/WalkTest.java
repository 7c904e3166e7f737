import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {
    Object player;

    void step(int key, int x, int y) throws Exception {
        Phone.press(key);
        Thread.sleep(800);
        assertEquals(x, Phone.getInt(player, "posX"));
        assertEquals(y, Phone.getInt(player, "posY"));
    }

    @Test
    public void aPressMovesOneTileAndAWallStops() throws Exception {
        player = Phone.startOnTheFirstMap();
        step(Phone.LEFT, 32, 64);
        step(Phone.LEFT, 16, 64);
        step(Phone.LEFT, 16, 64);
    }
}
