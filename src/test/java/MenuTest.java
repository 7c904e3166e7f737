/*
 * Plays through the field menu, equipment and an in-battle shop with key presses, and checks gold,
 * stats and bag contents. One emulator, started in @BeforeClass, serves every test. The tests run
 * in name order, and each one returns to the map (screen 7) or the battle (screen 19) that the
 * next test starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Object hero;

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        Phone.startOnTheFirstMap();
        hero = ((Object[]) Phone.get("GameMain", "heroes"))[0];
    }

    static int count(String bag, int id) throws Exception {
        // Each bag entry is a short[] with the item id at index 0 and the count at index 1. The
        // first entry with a matching id is returned, and an item that is not in the bag counts as
        // 0.
        for (Object entry : (Vector<?>) Phone.get("GameMain", bag)) {
            if (((short[]) entry)[0] == id) {
                return ((short[]) entry)[1];
            }
        }
        return 0;
    }

    @Test
    public void aAHealingItemRaisesTheHerosHp() throws Exception {
        // The hero starts at 1 hp, so a full heal makes the gain visible.
        Phone.set(hero, "hp", 1);
        // menu, items, the first item (three of them), on the first hero
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(Phone.getInt(hero, "maxHp"), Phone.getInt(hero, "hp"));
        // Of three such items, one is used, leaving 2.
        assertEquals(2, count("ownedItems", 0));
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
    }

    @Test
    public void bEquippingRaisesTheStatsAndTakingOffLowersThem() throws Exception {
        int strength = Phone.getInt(hero, "totalStrength");
        int attack = Phone.getInt(hero, "attack0");
        // menu, team, the equipment tab, the weapon slot, the first weapon
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(strength + 1, Phone.getInt(hero, "totalStrength"));
        assertTrue(Phone.getInt(hero, "attack0") > attack);
        // The only weapon moves from the bag onto the hero, which empties equipItems; taking it
        // off puts it back, giving 1.
        assertEquals(0, ((Vector<?>) Phone.get("GameMain", "equipItems")).size());
        // the weapon slot again: take it off
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(strength, Phone.getInt(hero, "totalStrength"));
        assertEquals(attack, Phone.getInt(hero, "attack0"));
        assertEquals(1, ((Vector<?>) Phone.get("GameMain", "equipItems")).size());
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
    }

    @Test
    public void cTheShopOpenedInBattleSellsForGold() throws Exception {
        int gold = Phone.getInt("GameMain", "gold");
        Phone.call("GameMain", "addPendingChange", 1, 1, 1, 7);
        Phone.call("GameMain", "enterScene", true, false);
        Phone.waitUntil(() -> Phone.screen() == 19 && Phone.getInt(Phone.get("GameMain", "battle"), "state") == 16, 20000);
        // commands, the item tab, the second battle item (the shop token)
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(38, Phone.screen());
        // The shop token is gone from the bag once the shop opens.
        assertEquals(0, count("ownedItems", 30));
        // the first ware, item 4, at twice its price
        Phone.press(Phone.FIRE);
        // Item 4 costs 60 and the shop charges double, so one purchase takes 120 gold.
        assertEquals(gold - 2 * 60, Phone.getInt("GameMain", "gold"));
        assertEquals(1, count("ownedItems", 4));
        // three more, then the gold is short
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Five presses buy only four items: 4 × 120 = 480 gold is spent, and the fifth press buys
        // nothing.
        assertEquals(gold - 4 * 2 * 60, Phone.getInt("GameMain", "gold"));
        assertEquals(4, count("ownedItems", 4));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(19, Phone.screen());
    }

    @Test
    public void dASkillExpItemOnAHeroWithNoSkillsYetIsTaken() throws Exception {
        // a new game's hero, as initHeroes loads him, before the chief teaches him
        Phone.onEventThread(() -> {
            Object fresh = Phone.type("Hero").getDeclaredConstructor().newInstance();
            // The hero is loaded with the same arguments initHeroes uses, so he has no skills yet.
            // The test passes if applyBonus(28) throws nothing.
            Phone.invoke(fresh, "load", (byte) 0, true, true, (byte) 0);
            return Phone.invoke(fresh, "applyBonus", 28);
        });
    }
}
