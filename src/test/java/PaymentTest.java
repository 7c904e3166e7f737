import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PaymentTest {
    static int remaining(int feature) throws Exception {
        // Uses left for each payment feature, by index.
        return ((byte[]) Phone.get("SmsPaymentPage", "remaining"))[feature];
    }

    @Test
    public void paymentsSendOverTheSmsConnectionAndStayUnpaid() throws Exception {
        Phone.startOnTheFirstMap();
        int gold = Phone.getInt("GameMain", "gold");
        // the menu's shop lists the features; the third (20000 taels) is refused while the game is not activated
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN,
                Phone.FIRE);
        assertEquals(7, Phone.screen());
        // The refused feature keeps its uses.
        assertEquals(2, remaining(2));
        // the activation opens the payment page; confirming sends, the connection fails, nothing is paid
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(33, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(110, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7);
        // The emulator's SMS send fails, so sendOk stays false, no use is spent and the gold is
        // unchanged.
        assertFalse((Boolean) Phone.get("SmsPaymentPage", "sendOk"));
        assertEquals(2, remaining(0));
        assertEquals(gold, Phone.getInt("GameMain", "gold"));
    }
}
