/*
 * Plays Challenge mode (21) against the computer through GameDriver. The tests check that the
 * computer links a pair on its own, that it sets off an item its cursor stands on, and that the
 * end of a round moves the series score by the stage plus one. One MIDlet serves the whole class,
 * and each test first returns to the main menu.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Device;

/** Challenge mode (21) against the computer. */
public class ChallengeTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
    }

    @Before
    public void backToMenu() {
        GameDriver.toMenu();
    }

    private static int tiles() {
        int n = 0;
        // Only indices 1 to 12 and 1 to 6 form the playing area; the outer ring is border. Only
        // positive values count, so an item value such as -3 is not a tile.
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                n += GameDriver.grid()[x][y] > 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void theComputerWalksToAPairAndLinksItWhileThePlayerPlays() {
        GameDriver.startLevel(1, 0, 0);
        assertEquals(21, GameCanvas.mode);
        final int before = tiles();
        GameDriver.waitFor("the computer to link a pair", 60000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "aiScore") > 0;
            }
        });
        // Waiting for play state 50 again lets the removal finish before counting. At least two
        // tiles must be gone, or more if the computer linked again.
        GameDriver.waitState(50);
        assertTrue(tiles() <= before - 2);
        assertEquals(0, GameDriver.get(GameCanvas.board, "playerScore"));
    }

    @Test
    public void theComputerUsesAnItemItsCursorPicks() {
        GameDriver.startLevel(1, 0, 0);
        GameCanvas.keyCount = 3;
        // Two unlike tiles share y = 4 with the item at (4,4), and the pair of 7s gives the
        // computer a second target.
        GameDriver.layout(new int[][] { { 4, 4, -3 }, { 2, 4, 5 }, { 9, 4, 6 }, { 11, 1, 7 }, { 12, 1, 7 } });
        Object board = GameCanvas.board;
        // The computer's cursor, target and alternative are 0-based, like the anchors
        // GameDriver.link moves to. So (3,3) is the item's cell (4,4), and (10,0) is the 7 at
        // (11,1).
        GameDriver.set(board, "aiCurX", Integer.valueOf(3));
        GameDriver.set(board, "aiCurY", Integer.valueOf(3));
        GameDriver.set(board, "aiTargetX", Integer.valueOf(3));
        GameDriver.set(board, "aiTargetY", Integer.valueOf(3));
        GameDriver.set(board, "aiAltX", Integer.valueOf(10));
        GameDriver.set(board, "aiAltY", Integer.valueOf(0));
        GameDriver.waitFor("the item's column to clear", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.grid()[4][4] == 0 && GameDriver.grid()[2][4] == 0 && GameDriver.grid()[9][4] == 0;
            }
        });
        // Using the item costs one of the three keys.
        assertEquals(2, GameCanvas.keyCount);
    }

    /** Plays the last pair of series stage + 1 against a computer score; returns the end state. */
    private static int lastPair(int stage, int computerScore) {
        GameDriver.toMenu();
        GameDriver.startLevel(1, stage, 0);
        // A very long period keeps the computer still while the player links the only pair, and
        // that link clears the board.
        GameDriver.set(GameCanvas.board, "aiPeriod", Integer.valueOf(100000));
        GameDriver.set(GameCanvas.board, "aiScore", Integer.valueOf(computerScore));
        GameDriver.layout(new int[][] { { 1, 1, 4 }, { 1, 2, 4 } });
        GameDriver.link(1, 1, 1, 2);
        GameDriver.waitFor("the round to end", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.state() == 4 || GameDriver.state() == 5;
            }
        });
        return GameDriver.state();
    }

    @Test
    public void theHigherScoreWinsATieLosesAndThePointsMoveBySeriesPlusOne() {
        GameCanvas.score = 1;
        GameCanvas.endlessScore = 0;
        // Stage 1 moves the score by 2: 0 becomes 2 on the win (state 4), and 2 lands in save byte
        // 14417. Stage 0 then takes off 1, and stage 1 takes 2 from the remaining 1, which is
        // expected to stop at 0.
        assertEquals(4, lastPair(1, 1));
        assertEquals(2, GameCanvas.endlessScore);
        assertEquals(1, GameCanvas.endlessBest[1]);
        assertEquals(2, Device.getSaveByte(14417));
        assertEquals(5, lastPair(0, 2));
        assertEquals(1, GameCanvas.endlessScore);
        assertEquals(5, lastPair(1, 3));
        assertEquals(0, GameCanvas.endlessScore);
        assertEquals(0, Device.getSaveByte(14417));
        assertEquals(1, GameCanvas.endlessBest[1]);
    }
}
