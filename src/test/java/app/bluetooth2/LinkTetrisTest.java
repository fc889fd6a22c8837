/*
 * Checks mode 10, where the board starts with one row and gains rows over time. It reads
 * BoardScreen's static fields and the board's fields through GameDriver. level() enters the mode
 * from menu entry (2, 2) before each test, and tests call it again for a fresh run. Tests that set
 * fullUnlocked set it back to false at the end.
 */
package app.bluetooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Device;

/** Link-Tetris (mode 10): a portrait board that grows by rows. */
public class LinkTetrisTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
    }

    @Before
    public void level() {
        // Waits for scene 6 and then state 50, so each test starts in live play.
        GameDriver.toMenu();
        GameDriver.menu(2, 2);
        GameDriver.press(-5);
        GameDriver.waitScene(6);
        GameDriver.waitState(50);
    }

    /**
     * Reads the static boardRows field through GameDriver rather than through an instance.
     */
    private static int rows() {
        return (Integer) GameDriver.get(BoardScreen.class, "boardRows");
    }

    /** Moves the cursor with the direct keys of mode 10 to 0-based cell (x, y) and presses Fire. */
    private static void pick(int x, int y) {
        // Each loop presses until the field matches and has no limit, so x must be reachable with
        // -4 and y with -2.
        while ((Integer) GameDriver.get(BoardScreen.class, "anchorX") != x) {
            GameDriver.press(-4);
        }
        while ((Integer) GameDriver.get(BoardScreen.class, "anchorY") != y) {
            GameDriver.press(-2);
        }
        GameDriver.press(-5);
    }

    @Test
    public void theBoardGrowsByRowsAndALinkedPairVanishes() {
        assertEquals(10, GameCanvas.mode);
        // The grid keeps one border column on each side, so its 9 columns hold 7 playable ones.
        assertEquals(7, GameDriver.grid().length - 2);
        assertEquals(1, rows());
        GameDriver.waitFor("a second row", 15000, new GameDriver.Condition() {
            public boolean holds() {
                return rows() == 2;
            }
        });
        int[][] grid = GameDriver.grid();
        // Two equal values in row 1, at grid columns 3 and 4, which are 0-based cells (2,0) and
        // (3,0) for pick.
        grid[3][1] = 8;
        grid[4][1] = 8;
        pick(2, 0);
        pick(3, 0);
        // The score rising above 0 within 5 seconds is what marks the pair as gone.
        GameDriver.waitFor("the pair to go", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "score") > 0;
            }
        });
    }

    @Test
    public void nineRowsEndTheGameWithTheScoreRankedInTheTopFive() {
        GameCanvas.fullUnlocked = true;
        int[][] top = (int[][]) GameDriver.get(BoardScreen.class, "tetrisRecords");
        // With a first table of {1000, 800, 700, 600, 0}, a score of 700 ties the third entry and
        // goes in after it, at slot 3. This pushes 600 down and drops 0.
        top[0] = new int[] { 1000, 800, 700, 600, 0 };
        GameDriver.set(GameCanvas.board, "score", Integer.valueOf(700));
        // fallDelay 3 makes rows come quickly enough to reach state 4 within the wait.
        GameDriver.set(GameCanvas.board, "fallDelay", Integer.valueOf(3));
        GameDriver.waitState(4);
        assertArrayEquals(new int[] { 1000, 800, 700, 700, 600 }, top[0]);
        assertEquals(3, GameDriver.get(GameCanvas.board, "chosenSlot"));
        // The saved value at bits 8372, slot 3, must match the inserted 700.
        assertEquals(700, Device.getSaveBits(8372, 3));
        GameDriver.press(-6);
        GameDriver.waitScene(10);
        GameCanvas.fullUnlocked = false;
    }

    @Test
    public void theTrialStopsAtNineRowsOrAfterItsFramesWithTheUnlockOffer() {
        GameCanvas.fullUnlocked = false;
        GameDriver.set(GameCanvas.board, "fallDelay", Integer.valueOf(3));
        // While locked, filling to 9 rows ends in state 20 with coin_cnt 1.
        GameDriver.waitState(20);
        assertEquals(9, rows());
        assertEquals(1, GameCanvas.coin_cnt);

        level();
        assertTrue((Integer) GameDriver.get(GameCanvas.board, "frameCounter") < 100);
        // Setting frameCounter to 1990 reaches state 20 before 9 rows, so the trial also stops on
        // time.
        GameDriver.set(GameCanvas.board, "frameCounter", Integer.valueOf(1990));
        GameDriver.waitState(20);
        assertTrue(rows() < 9);

        GameCanvas.fullUnlocked = true;
        level();
        // When unlocked, the same frameCounter leaves play in state 50 after 20 frames.
        GameDriver.set(GameCanvas.board, "frameCounter", Integer.valueOf(1990));
        GameDriver.frames(20);
        assertEquals(50, GameDriver.state());
        GameCanvas.fullUnlocked = false;
    }
}
