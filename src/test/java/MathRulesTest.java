import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number rules that the game's geometry rests on. */
public class MathRulesTest {
    @Test
    public void theScaledSquareRootHoldsAboveTenThousand() {
        // The result is 100 times the root, truncated: √2 = 1.414… gives 141, and √40000 = 200
        // gives 20000.
        assertEquals(141, SpritePool.sqrtLong(2));
        assertEquals(20000, SpritePool.sqrtLong(40000));
        assertEquals(0, SpritePool.sqrtLong(0));
    }
}
