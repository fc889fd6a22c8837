/*
 * Tests RankPayScreen's ranking and upload pages against ScoreStore, and the platform screens,
 * with "game.platform" set to on before the game starts. hud and pages are read once and shared by
 * every test, and backToMenu returns to the menu before each one. Some tests reach the pages
 * through menu entries and keys. Others call onRankResponse, startRank and startUpload directly,
 * then poll rankState or uploadState with waitField. Replies reach the page through pages.view,
 * which one test swaps to send a reply elsewhere.
 */
package app.bluetooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.forum.ScoreStore;

/** The score ranking and upload pages against the forum stand-in, and the platform screens. */
public class RankingTest {
    private static GameCanvas hud;
    private static RankPayScreen pages;

    @BeforeClass
    public static void startGame() {
        // Set before GameDriver.start, so the game sees it from launch.
        System.setProperty("game.platform", "on");
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
        hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        pages = (RankPayScreen) GameDriver.get(hud, "rankPay");
    }

    @Before
    public void backToMenu() {
        GameDriver.toMenu();
    }

    /**
     * Polls an int field of pages for up to 10 seconds until it equals value.
     */
    private static void waitField(final String field, final int value) {
        GameDriver.waitFor(field + " " + value, 10000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(pages, field) == value;
            }
        });
    }

    @Test
    public void anUploadedScoreShowsInTheRanking() throws Exception {
        // Deleting the "forum" store, ignoring the case where it does not exist, makes the ranking
        // start with no data.
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("forum");
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // empty already
        }
        GameDriver.menu(5, 60000);
        // An empty ranking ends in rankState 3 with a single row of text.
        waitField("rankState", 3);
        assertArrayEquals(new String[] { "\u65e0\u6392\u884c\u699c\u6570\u636e" }, (String[]) GameDriver.get(pages, "rows"));
        GameDriver.press(-7);
        GameDriver.waitScene(11);

        // endlessScore 7 is the score that the upload at menu (8, 60001) sends.
        GameCanvas.endlessScore = 7;
        GameDriver.menu(1, 20);
        GameDriver.menu(8, 60001);
        GameDriver.press(-6);
        waitField("uploadState", 3);
        GameDriver.press(-7);
        GameDriver.waitScene(20);

        GameDriver.toMenu();
        GameDriver.menu(5, 60000);
        waitField("rankState", 2);
        // After the upload, the ranking reaches rankState 2, and its first row is "7|" followed by
        // ScoreStore.PLAYER.
        assertEquals("7|" + ScoreStore.PLAYER, ((String[]) GameDriver.get(pages, "rows"))[0]);
    }

    @Test
    public void rankingRowsNoDataTimeoutAndALostUploadReply() throws Exception {
        // onRankResponse splits the reply on "|#|", so "300|a|#|200|b|#|c" gives three rows.
        pages.onRankResponse(3, true, "300|a|#|200|b|#|c");
        assertArrayEquals(new String[] { "300|a", "200|b", "c" }, (String[]) GameDriver.get(pages, "rows"));
        assertEquals(2, GameDriver.get(pages, "rankState"));

        pages.startRank(0);
        GameDriver.waitScene(60000);
        // Setting rankState back to 1, with requested 11 seconds in the past, makes the page time
        // out to rankState 3.
        GameDriver.set(pages, "rankState", Integer.valueOf(1));
        GameDriver.set(pages.view, "requested", Long.valueOf(System.currentTimeMillis() - 11000));
        waitField("rankState", 3);

        // A second screen's view takes the place of pages.view, so the upload reply goes to it and
        // pages ends in uploadState 2 with one failure row. Restoring the view lets a second -6
        // reach uploadState 3.
        RankPayScreen elsewhere = new RankPayScreen(app.game.Device.midlet, null, hud, 0, 0, 0, 0, 0, 0, hud);
        Object view = pages.view;
        pages.view = elsewhere.view;
        pages.startUpload(5);
        GameDriver.waitScene(60001);
        GameDriver.press(-6);
        waitField("uploadState", 2);
        assertArrayEquals(new String[] { "\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01" }, (String[]) GameDriver.get(pages, "rows"));
        pages.view = (app.forum.ForumScoreListener) view;
        GameDriver.press(-6);
        waitField("uploadState", 3);
    }

    @Test
    public void theUploadTextShowsFromItsTopAfterAScrolledRanking() throws Exception {
        pages.startRank(0);
        GameDriver.waitScene(60000);
        GameDriver.waitFor("the ranking", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(pages, "rankState") > 1;
            }
        });
        // Builds 20 rows, "20|a" down to "1|a", joined with "|#|".
        StringBuffer list = new StringBuffer("20|a");
        for (int i = 19; i > 0; i--) {
            list.append("|#|").append(i).append("|a");
        }
        pages.onRankResponse(3, true, list.toString());
        // Eight down presses must scroll the list by at least 3 rows.
        for (int i = 0; i < 8; i++) {
            GameDriver.press(-2);
        }
        assertTrue((Integer) GameDriver.get(pages, "scrollOffset") >= 3);
        pages.startUpload(5);
        GameDriver.waitScene(60001);
        GameDriver.frames(3);
        // Counts pure white pixels in x 0..229 and y 55..114 of the upload screen; at least one
        // must be lit.
        BufferedImage shot = GameDriver.screenshot("upload");
        int lit = 0;
        for (int y = 55; y < 115; y++) {
            for (int x = 0; x < 230; x++) {
                lit += (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("the upload text is not drawn", lit > 0);
    }

    @Test
    public void thePlatformOpensFromTheInGameMenuAndTheOfferAndTakesAChallengeResult() throws Exception {
        // With the platform setting on, the layout has 5 rows.
        assertEquals(5, ScreenLayout.rowCount);
        GameDriver.startLevel(0, 0, 0);
        // In play, -6 opens state 6; -3 moves menuCursor to 3, and Fire opens a Form.
        GameDriver.press(-6);
        GameDriver.waitState(6);
        while ((Integer) GameDriver.get(GameCanvas.board, "menuCursor") != 3) {
            GameDriver.press(-3);
        }
        GameDriver.press(-5);
        GameDriver.waitFor("the portal", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.display().getCurrent() instanceof Form;
            }
        });
        // Calling commandAction with nulls leaves the Form; the game returns with pauseState 5,
        // and -6 then keeps state 6.
        hud.platform.commandAction(null, null);
        GameDriver.waitFor("the pause screen", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return hud.pauseState == 5;
            }
        });
        GameDriver.press(-6);
        assertEquals(6, GameDriver.state());

        GameDriver.press(-7);
        GameDriver.waitState(50);
        // From the key offer at zero keys, -6 reaches state 32 and a second platform visit; after
        // commandAction, -6 returns to play.
        GameCanvas.keyCount = 0;
        GameDriver.press(-7);
        GameDriver.waitState(20);
        GameDriver.press(-6);
        GameDriver.waitState(32);
        hud.platform.commandAction(null, null);
        GameDriver.frames(2);
        GameDriver.press(-6);
        GameDriver.waitState(50);

        GameDriver.toMenu();
        GameCanvas.endlessScore = 3;
        GameDriver.startLevel(1, 0, 0);
        // aiPeriod is raised to 100000 before the single pair is linked, which ends the level in
        // state 4.
        GameDriver.set(GameCanvas.board, "aiPeriod", Integer.valueOf(100000));
        GameDriver.layout(new int[][] { { 1, 1, 4 }, { 1, 2, 4 } });
        GameDriver.link(1, 1, 1, 2);
        GameDriver.waitState(4);
        // Submitting with -6 must add one entry to ScoreStore by the time a Form is showing.
        int stored = ScoreStore.top().length;
        GameDriver.press(-6);
        GameDriver.waitFor("the submitted score", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.display().getCurrent() instanceof Form;
            }
        });
        assertEquals(stored + 1, ScoreStore.top().length);
        hud.platform.commandAction(null, null);
        GameDriver.frames(2);
        GameDriver.press(-6);
        GameDriver.waitScene(20);
        // After leaving the Form, rankOf must give at least 1 for the score.
        assertTrue(ScoreStore.rankOf(GameCanvas.endlessScore) >= 1);
    }
}
