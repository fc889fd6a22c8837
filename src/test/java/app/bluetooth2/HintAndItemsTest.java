/*
 * Drives Classic level index 4 through GameDriver to check the right soft key (-7) and the item
 * tiles that Fire (-5) sets off. The right soft key either spends a gold key on a pair or opens an
 * offer. Each test builds a known board with fullBoard, presses keys, and reads back the grid,
 * keyCount and the driver's state. settle waits between steps for play (state 50) to resume.
 * level() runs before every test and is called again between cases, because each case needs a
 * fresh level with a keyCount of 3.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gold-key hint and the item tiles, in Classic level 1-5 (no slide after a removal). */
public class HintAndItemsTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
        GameCanvas.classicBest[0] = 4;
    }

    @Before
    public void level() {
        // Resets keys to 3 every time, so one item use shows as keyCount 2 in
        // eachLineItemClearsItsCells.
        GameCanvas.keyCount = 3;
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 4);
    }

    /**
     * Counts empty cells only over the 12 by 6 playable area, x in 1..12 and y in 1..6, so border
     * indices are never counted.
     */
    private static int zeros() {
        int n = 0;
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                n += GameDriver.grid()[x][y] == 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** A full board of side-by-side pairs, an item at (6,3), and a gap at (1,6) when asked. */
    private static void fullBoard(int item, boolean gap) {
        int[][] cells = new int[72][];
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                // Index i = (x-1)*6 + y-1 runs 0..71 down each column, and i/2+1 gives cells 2k
                // and 2k+1 the same value. So (x,1)-(x,2), (x,3)-(x,4) and (x,5)-(x,6) are pairs:
                // (1,1) and (1,2) both get 1, and (2,1) gets 4. The item at (6,3) replaces value
                // 17, which its partner (6,4) keeps, so an item of 17 leaves the board fully
                // paired.
                int v = ((x - 1) * 6 + y - 1) / 2 + 1;
                // The gap at (1,6) empties a cell whose partner (1,5) keeps value 3.
                cells[(x - 1) * 6 + y - 1] = new int[] { x, y, x == 6 && y == 3 ? item : x == 1 && y == 6 && gap ? 0 : v };
            }
        }
        GameDriver.layout(cells);
    }

    /**
     * Lets 4 frames pass, waits for state 50, then lets 2 more frames pass before the grid is
     * read.
     */
    private static void settle() {
        GameDriver.frames(4);
        GameDriver.waitState(50);
        GameDriver.frames(2);
    }

    @Test
    public void theRightSoftKeySpendsAGoldKeyOnALinkOrOpensTheOffer() {
        // Item 17 makes (6,3) a normal tile, so the board starts with no empty cell and every cell
        // paired.
        fullBoard(17, false);
        GameCanvas.keyCount = 5;
        int zeros = zeros();
        // With 5 keys, -7 costs one key and empties two cells, one linked pair.
        GameDriver.press(-7);
        settle();
        assertEquals(4, GameCanvas.keyCount);
        assertEquals(zeros + 2, zeros());

        // With no key, -7 reaches state 20 instead, where coin_cnt reads 2; a second -7 returns to
        // state 50.
        GameCanvas.keyCount = 0;
        GameDriver.press(-7);
        GameDriver.waitState(20);
        assertEquals(2, GameCanvas.coin_cnt);
        GameDriver.press(-7);
        GameDriver.waitState(50);

        // With paymentEnabled off, -7 at zero keys leaves the game in state 50 after 6 frames and
        // clears nothing more.
        GameCanvas.paymentEnabled = false;
        GameDriver.press(-7);
        GameDriver.frames(6);
        assertEquals(50, GameDriver.state());
        assertEquals(zeros + 2, zeros());
        GameCanvas.paymentEnabled = true;
    }

    @Test
    public void eachLineItemClearsItsCells() {
        // item code, then the cells it clears around (6,3) as {x0, x1, y0, y1} boxes
        int[][][] cases = {
                { { -1 }, { 6, 6, 1, 6 }, { 1, 12, 3, 3 } }, { { -2 }, { 6, 6, 1, 6 } }, { { -3 }, { 1, 12, 3, 3 } },
                { { -4 }, { 1, 6, 3, 3 } }, { { -5 }, { 6, 12, 3, 3 } }, { { -6 }, { 6, 6, 1, 3 } },
                { { -7 }, { 6, 6, 3, 6 } }, { { -8 }, { 5, 7, 2, 4 } } };
        for (int c = 0; c < cases.length; c++) {
            // level() is called again for every case but the first, since @Before ran only once
            // for the whole method.
            if (c > 0) {
                level();
            }
            boolean[][] cleared = new boolean[13][7];
            int n = 0;
            // n counts distinct cells, so a cell shared by two boxes counts once: item -1 covers 6
            // + 12 - 1 = 17 cells, and item -8 covers 3 x 3 = 9.
            for (int b = 1; b < cases[c].length; b++) {
                for (int x = cases[c][b][0]; x <= cases[c][b][1]; x++) {
                    for (int y = cases[c][b][2]; y <= cases[c][b][3]; y++) {
                        n += cleared[x][y] ? 0 : 1;
                        cleared[x][y] = true;
                    }
                }
            }
            // An odd count builds the board with the gap at (1,6), which is then expected empty as
            // well; -2, with 6 cells, gets no gap.
            boolean gap = n % 2 == 1;
            cleared[1][6] |= gap;
            fullBoard(cases[c][0][0], gap);
            // The cursor goes to (5, 2), one less on each axis than the item's grid cell (6,3).
            GameDriver.moveTo(5, 2);
            GameDriver.press(-5);
            settle();
            for (int x = 1; x <= 12; x++) {
                for (int y = 1; y <= 6; y++) {
                    assertEquals("item " + cases[c][0][0] + " cell " + x + "," + y, cleared[x][y], GameDriver.grid()[x][y] == 0);
                }
            }
            // Each item use costs one of the 3 keys that level() gives.
            assertEquals(2, GameCanvas.keyCount);
        }
    }

    @Test
    public void autoMatchItemsLinkPairsByThemselves() {
        fullBoard(-9, true);
        GameDriver.moveTo(5, 2);
        GameDriver.press(-5);
        settle();
        // Item -9 leaves 4 empty cells, the gap at (1,6) included.
        assertEquals(4, zeros());
        level();
        fullBoard(-10, true);
        GameDriver.moveTo(5, 2);
        GameDriver.press(-5);
        // Item -10 is waited on for up to 10 seconds, until 6 cells are empty and play is back in
        // state 50.
        GameDriver.waitFor("two pairs linked", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return zeros() == 6 && GameDriver.state() == 50;
            }
        });
    }

    @Test
    public void timeItemsFreezeOrRaiseTheCountdown() {
        fullBoard(-12, true);
        // slideOffset starts at -30; after item -12 it must read -6 or -7.
        GameDriver.set(GameCanvas.board, "slideOffset", Integer.valueOf(-30));
        GameDriver.moveTo(5, 2);
        GameDriver.press(-5);
        settle();
        int offset = (Integer) GameDriver.get(GameCanvas.board, "slideOffset");
        assertTrue("countdown " + offset, offset == -6 || offset == -7);

        level();
        fullBoard(-11, true);
        GameDriver.moveTo(5, 2);
        GameDriver.press(-5);
        settle();
        offset = (Integer) GameDriver.get(GameCanvas.board, "slideOffset");
        // After item -11, the slideOffset read once play resumes must not move over 45 frames, and
        // frozen must be true.
        GameDriver.frames(45);
        assertEquals(offset, GameDriver.get(GameCanvas.board, "slideOffset"));
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.board, "frozen"));
    }

    @Test
    public void anItemWithNoGoldKeyLeftOpensTheOfferAndClearsNothing() {
        // With no gap, zeros() starts at 0; with no key, the item opens state 20 (coin_cnt 2) and
        // the board stays full.
        fullBoard(-2, false);
        GameCanvas.keyCount = 0;
        GameDriver.moveTo(5, 2);
        GameDriver.press(-5);
        GameDriver.waitState(20);
        assertEquals(2, GameCanvas.coin_cnt);
        assertEquals(0, zeros());
    }
}
