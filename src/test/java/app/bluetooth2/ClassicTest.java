/*
 * Checks Classic mode (9) through GameDriver. It covers a first link, rejected links, tiles
 * sliding by gravity, the reshuffle of a stuck board, running out of time, and the win with its
 * records and unlocks. Most tests write a fixed layout over the dealt board and then click cells
 * with the cursor. They read the grid, fields and state by reflection, with state 50 as play. One
 * MIDlet serves the class, and each test returns to the main menu first.
 */
package app.bluetooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Device;
import app.imagekit.FlowBoard;

/** Classic mode (9) from the main menu, and the rules a round rests on. */
public class ClassicTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
    }

    @Before
    public void backToMenu() {
        GameDriver.toMenu();
    }

    private static int score() {
        return (Integer) GameDriver.get(GameCanvas.board, "score");
    }

    private static int tiles() {
        int n = 0;
        int[][] grid = GameDriver.grid();
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                // Indices 1 to 12 and 1 to 6 skip the border ring, and only positive values are
                // tiles.
                n += grid[x][y] > 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static void settle() {
        // The few frames let the link take effect first; otherwise waitState(50) could pass at
        // once on the play state that held before the link.
        GameDriver.frames(4);
        GameDriver.waitState(50);
    }

    @Test
    public void choosingClassicLevelOneAndLinkingAPairRemovesIt() {
        GameDriver.startLevel(0, 0, 0);
        assertEquals(9, GameCanvas.mode);
        // The arrays are 14 by 8, one border cell on each side of the 12 by 6 board.
        assertEquals(12, GameDriver.grid().length - 2);
        assertEquals(6, GameDriver.grid()[0].length - 2);
        FlowBoard board = (FlowBoard) GameDriver.get(GameCanvas.board, "board");
        // A found pair is left in FlowBoard's static firstRow, firstCol, secondRow and secondCol,
        // which are used as the 1-based cells to link.
        assertNotEquals(-1, board.findConnectablePair());
        int x = FlowBoard.firstRow, y = FlowBoard.firstCol, x2 = FlowBoard.secondRow, y2 = FlowBoard.secondCol;
        int before = tiles();
        GameDriver.link(x, y, x2, y2);
        settle();
        assertEquals(before - 2, tiles());
        // A single linked pair is worth 600.
        assertEquals(600, score());
        final GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        GameDriver.waitFor("the round music", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return hud.bgIndex > 0;
            }
        });
    }

    @Test
    public void unequalTilesAndPathsOfThreeTurnsDoNotLink() {
        GameDriver.startLevel(0, 0, 0);
        // The 1 at (5,3) is boxed in on all four sides, so no path reaches its match at (8,5), and
        // the 2 and 3 beside it differ.
        int[][] cells = { { 5, 3, 1 }, { 4, 3, 2 }, { 6, 3, 3 }, { 5, 2, 4 }, { 5, 4, 5 }, { 8, 5, 1 } };
        GameDriver.layout(cells);
        GameDriver.link(4, 3, 6, 3);
        GameDriver.link(5, 3, 8, 5);
        GameDriver.frames(4);
        assertEquals(50, GameDriver.state());
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cells[i][2], GameDriver.grid()[cells[i][0]][cells[i][1]]);
        }
        // The second, failed click leaves its cell, with x = 8, as the current selection.
        assertEquals(8, GameDriver.get(GameCanvas.board, "firstRow"));
        assertEquals(0, score());
    }

    @Test
    public void tilesSlideIntoTheGapInTheLevelsGravityDirection() {
        // Levels 0 to 4 each use a different gravity. The value is set back to 0 at the end
        // because the unlock test expects classicBest[0] to start at 0.
        GameCanvas.classicBest[0] = 4;
        // markers beside the pair at (5,3) and (6,3): 2 above, 3 below, 4 left, 5 right
        int[][] expected = { { 5, 3, 2 }, { 5, 3, 3 }, { 5, 3, 5 }, { 6, 3, 4 }, { 5, 3, 0 } };
        for (int gravity = 0; gravity < 5; gravity++) {
            GameDriver.toMenu();
            GameDriver.startLevel(0, 0, gravity);
            // The pair of 9s keeps the board from being cleared, which would end the round, so 8
            // tiles minus the linked pair leaves 6.
            GameDriver.layout(new int[][] { { 5, 3, 1 }, { 6, 3, 1 }, { 5, 2, 2 }, { 5, 4, 3 }, { 4, 3, 4 },
                    { 7, 3, 5 }, { 12, 5, 9 }, { 12, 6, 9 } });
            GameDriver.link(5, 3, 6, 3);
            settle();
            int[] e = expected[gravity];
            assertEquals("gravity " + gravity, e[2], GameDriver.grid()[e[0]][e[1]]);
            assertEquals("gravity " + gravity, 6, tiles());
        }
        GameCanvas.classicBest[0] = 0;
    }

    @Test
    public void aBoardWithNoLinkablePairReshufflesItself() {
        GameDriver.startLevel(0, 0, 0);
        // after the pair at (1,1),(1,2) goes, only a 2x2 block with equal tiles on its diagonals is left
        GameDriver.layout(new int[][] { { 1, 1, 7 }, { 1, 2, 7 }, { 5, 2, 3 }, { 6, 3, 3 }, { 6, 2, 4 }, { 5, 3, 4 } });
        GameDriver.link(1, 1, 1, 2);
        settle();
        int[][] grid = GameDriver.grid();
        // The reshuffle keeps the tiles on the same four cells; only their values may move, and a
        // pair is linkable again.
        assertTrue(grid[5][2] > 0 && grid[6][3] > 0 && grid[6][2] > 0 && grid[5][3] > 0);
        assertEquals(4, tiles());
        assertNotEquals(-1, ((FlowBoard) GameDriver.get(GameCanvas.board, "board")).findConnectablePair());
    }

    @Test
    public void theRoundEndsWhenTheTimeBarRunsOutUnderADimmedBoard() throws Exception {
        GameCanvas.freeLives = 0;
        GameDriver.startLevel(0, 0, 0);
        // Colour of a board pixel before the time runs out.
        int board = GameDriver.screenshot("classic-play").getRGB(215, 300);
        // The countdown held in slideOffset falls during play, and -119 lets the time bar run out
        // within the wait for state 5.
        GameDriver.set(GameCanvas.board, "slideOffset", Integer.valueOf(-119));
        GameDriver.waitState(5);
        GameDriver.frames(4);
        int dimmed = GameDriver.screenshot("classic-time-up").getRGB(215, 300);
        // The dimmed pixel has less blue than before but is not black.
        assertTrue((dimmed & 0xFF) < (board & 0xFF) && (dimmed & 0xFFFFFF) != 0);
        GameDriver.press(-6);
        GameDriver.waitScene(20);
    }

    @Test
    public void clearingTheBoardWinsAndUnlocksTheNextLevelOnlyWhenFullyUnlocked() {
        // The first pass runs without full unlock and the second with it.
        for (int unlock = 0; unlock < 2; unlock++) {
            GameDriver.toMenu();
            GameCanvas.fullUnlocked = unlock == 1;
            GameDriver.startLevel(0, 0, 0);
            GameDriver.layout(new int[][] { { 3, 4, 6 }, { 4, 4, 6 } });
            GameDriver.link(3, 4, 4, 4);
            GameDriver.waitState(4);
            // The cleared round's 600 points become the record for series 0, level 0.
            assertEquals(600, GameCanvas.classicRecords[0][0]);
            assertEquals(unlock, GameCanvas.classicBest[0]);
            GameDriver.press(-6);
            GameDriver.waitScene(20);
            // Leaving the win returns to scene 20 with the cover music playing.
            assertTrue(Device.musicPlayer == GameCanvas.coverSound);
        }
        // Only series 0 gained a level, and only on the fully unlocked pass.
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0 }, GameCanvas.classicBest);
    }
}
