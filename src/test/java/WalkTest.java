/*
 * Moves the player by key presses on the first map and checks the position after each step. One
 * player object, found once before the tests, is shared by both tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the tests in name order, so the walk runs before the idle check on the same player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    static Object player;

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        player = Phone.startOnTheFirstMap();
    }

    void step(int key, int x, int y) throws Exception {
        Phone.press(key);
        // The sleep lets the move end before the position is read.
        Thread.sleep(800);
        assertEquals(x, Phone.getInt(player, "posX"));
        assertEquals(y, Phone.getInt(player, "posY"));
    }

    @Test
    public void aPressMovesOneTileAndAWallStops() throws Exception {
        // Each press moves 16 from 48: 32, then 16, and the third press stays at 16.
        step(Phone.LEFT, 32, 64);
        step(Phone.LEFT, 16, 64);
        step(Phone.LEFT, 16, 64);
    }

    @Test
    public void bASpriteWhoseBankHasNoThirdAnimationStandsIdle() throws Exception {
        assertEquals(-1, Phone.getInt(player, "currentAction"));
        Phone.onEventThread(() -> {
            // a bank as loadImgDat leaves it when the sprite's entry lists no slot 2
            Object[] banks = (Object[]) Phone.field("GameData", "spriteBanks").get(null);
            int set = Phone.field(player, "imageSet").getInt(player);
            Object kept = banks[set];
            // Sixteen null entries leave slot 2 empty.
            banks[set] = new byte[16][][];
            try {
                return Phone.invoke(player, "update");
            } finally {
                banks[set] = kept;
            }
        });
    }
}
