/*
 * Walks through two offers and the pay page. The key offer is reached with -7 at zero keys in
 * Classic; the unlock offer is opened on time by the mode-10 trial; the pay page comes from menu
 * (6, 14). Billing.gateway decides each outcome: it is null in most tests, set to a charge
 * callback in the paid test, and reset to null after every test so the next one starts unpaid.
 * Progress is checked through driver states and scenes, keyCount, fullUnlocked and Device's save
 * data.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.billing.Billing;
import app.game.Device;

/** The SMS offers, the pay-method page and the billing stand-in, unpaid and (set by a test) paid. */
public class PurchaseTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
    }

    @After
    public void unpaid() {
        // Clears the gateway that paidOffersGiveTheKeysAndTheUnlockAndSaveThem sets, so no later
        // test is charged.
        Billing.gateway = null;
    }

    /**
     * Starts Classic level 0, empties the keys and opens the key offer, which is state 20 with
     * coin_cnt 2.
     */
    private static void keysOffer() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        GameCanvas.keyCount = 0;
        GameDriver.press(-7);
        GameDriver.waitState(20);
        assertEquals(2, GameCanvas.coin_cnt);
    }

    @Test
    public void theKeysOfferFailsUnpaidOffersRetryAndGoesBackToPlay() {
        keysOffer();
        for (int attempt = 0; attempt < 2; attempt++) {
            // dotCounter is zeroed before each try, so a count above 0 at state 24 comes from this
            // try only.
            GameDriver.set(GameCanvas.board, "dotCounter", Integer.valueOf(0));
            GameDriver.press(-6);
            GameDriver.waitState(24);
            // the sending panel (state 21) was drawn on the way
            assertTrue((Integer) GameDriver.get(GameCanvas.board, "dotCounter") > 0);
        }
        // -7 leaves the offer back to play with no keys added.
        GameDriver.press(-7);
        GameDriver.waitState(50);
        assertEquals(0, GameCanvas.keyCount);
    }

    @Test
    public void theUnlockOfferOfTheTrialPleadsOnceThenLeavesToTheMenu() {
        for (int time = 0; time < 2; time++) {
            GameDriver.toMenu();
            GameCanvas.fullUnlocked = false;
            GameDriver.menu(2, 2);
            GameDriver.press(-5);
            GameDriver.waitState(50);
            // Setting frameCounter to 1990 ends the trial on time and opens the unlock offer,
            // coin_cnt 1.
            GameDriver.set(GameCanvas.board, "frameCounter", Integer.valueOf(1990));
            GameDriver.waitState(20);
            assertEquals(1, GameCanvas.coin_cnt);
            if (time == 0) {
                // On the first pass only, -6 fails to send (state 24), -7 goes to state 25, and -6
                // there returns to the offer; the second pass leaves at once.
                GameDriver.press(-6);
                GameDriver.waitState(24);
                GameDriver.press(-7);
                GameDriver.waitState(25);
                GameDriver.press(-6);
                GameDriver.waitState(20);
            }
            // On either pass, -7 leaves to scene 2 in mode 9, still locked.
            GameDriver.press(-7);
            GameDriver.waitScene(2);
            assertEquals(9, GameCanvas.mode);
            assertFalse(GameCanvas.fullUnlocked);
        }
    }

    @Test
    public void paidOffersGiveTheKeysAndTheUnlockAndSaveThem() {
        // The gateway charges only an "sms" sent to ServiceConfig.serviceNumber; any other channel
        // or address returns false.
        Billing.gateway = new Billing.Gateway() {
            public boolean charge(String channel, String address, String text) {
                return channel.equals("sms") && address.equals(ServiceConfig.serviceNumber);
            }
        };
        keysOffer();
        GameDriver.press(-6);
        GameDriver.waitState(23);
        // The paid key offer sets 300 keys and stores 300 in bits 14676, slot 0.
        assertEquals(300, GameCanvas.keyCount);
        assertEquals(300, Device.getSaveBits(14676, 0));
        GameDriver.press(-6);
        GameDriver.waitState(50);

        GameCanvas.fullUnlocked = false;
        GameDriver.toMenu();
        GameDriver.menu(6, 14);
        // With payMode 0, -6 leads to scene 16; the qcoin test presses -2 before -6 and lands in
        // scene 15.
        GameDriver.set(RankPayScreen.class, "payMode", Integer.valueOf(0));
        GameDriver.press(-6);
        GameDriver.waitScene(16);
        GameDriver.waitState(20);
        GameDriver.press(-6);
        // The first -6 on this offer reaches state 22 and unlocks nothing. Only the second, at
        // state 23, sets fullUnlocked and sets save byte 14785 to 1.
        GameDriver.waitState(22);
        assertFalse(GameCanvas.fullUnlocked);
        GameDriver.press(-6);
        GameDriver.waitState(23);
        assertTrue(GameCanvas.fullUnlocked);
        assertEquals(1, Device.getSaveByte(14785));
        GameDriver.press(-6);
        GameDriver.waitScene(19);
    }

    @Test
    public void theQcoinWayOfThePayPageEndsInFailureAndBackReturns() {
        GameDriver.toMenu();
        GameDriver.menu(6, 14);
        GameDriver.set(RankPayScreen.class, "payMode", Integer.valueOf(0));
        GameDriver.press(-2);
        GameDriver.press(-6);
        GameDriver.waitScene(15);
        // The page object comes from the hud's rankPay field; its mode reaching 3 within 5 seconds
        // counts as the failure.
        final Object pages = GameDriver.get(GameDriver.get(GameCanvas.board, "hud"), "rankPay");
        GameDriver.waitFor("the failure", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(pages, "mode") == 3;
            }
        });
        // -7 goes back to scene 11 without unlocking.
        GameDriver.press(-7);
        GameDriver.waitScene(11);
        assertFalse(GameCanvas.fullUnlocked);
    }
}
