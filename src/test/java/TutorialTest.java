import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run by name: b goes on from the box that a leaves open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static boolean running() throws Exception {
        return (Boolean) Phone.get("Tutorial", "running");
    }

    @Test
    public void stageZeroLeadsThroughTheMenuAndEndsWhenItsTextsAreRead() throws Exception {
        Phone.start();
        Phone.waitForScreen(25);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        // the tutorial: it opens the game menu and shows its first text
        Phone.press(Phone.FIRE);
        assertEquals(29, Phone.screen());
        // Stage zero shows 13 texts in all.
        assertEquals(13, readToTheEnd());
        assertFalse(running());
        // its keys opened the team, a member's details, and went back to the team
        assertEquals(30, Phone.screen());
        assertEquals(0, Phone.getInt(Phone.get("GameCanvas", "game"), "view"));
        // back on the map, the scene's script goes on with its next box
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForScreen(11);
    }

    @Test
    public void theLanternPuzzleStageFromTheWorldMapStaysInThePuzzle() throws Exception {
        // the second box: to the world map, whose box offers the puzzle stage
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(14);
        Phone.waitForScreen(11);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(10, Phone.screen());
        // The count is not checked here; only the screen after the stage matters.
        readToTheEnd();
        // neither its pushes (the left soft key) nor its menu key (the right soft key) left the puzzle
        assertEquals(10, Phone.screen());
    }

    /** Reads each text of the running stage with fire until the stage ends, and counts them. */
    static int readToTheEnd() throws Exception {
        // Waits for the first text, so the loop below cannot see running as false before the stage
        // has begun.
        Phone.waitUntil(() -> (Boolean) Phone.get("Tutorial", "textActive"), 5000);
        int texts = 0;
        while (running()) {
            if ((Boolean) Phone.get("Tutorial", "textActive")) {
                // fire shows the whole page, the next page, and at the end closes the text
                int step = Phone.getInt("Tutorial", "stepIndex");
                // One fire may only complete or turn a page, so fire is pressed until the step
                // index moves on.
                while (Phone.getInt("Tutorial", "stepIndex") == step) {
                    Phone.press(Phone.FIRE);
                }
                texts++;
            }
            // Polls, because between texts the stage may still be running with no text shown.
            Thread.sleep(100);
        }
        return texts;
    }
}
