/*
 * Plays the tutorial of a first Classic game step by step, then checks the one-time prompt after a
 * first link. The tests share one game and run in name order, a before b, so b starts after the
 * tutorial has ended. The guide moves the cursor by itself: clickWhenThere waits for the cursor,
 * and waitStep waits for hud.tipStep to reach a step with the game in state 10.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.Device;

/** The tutorial a first Classic game runs, and the one-time prompt after a first link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    private static GameCanvas hud;

    @BeforeClass
    public static void startGame() {
        // promptDisabled is left unset here, so the prompt that b checks can appear.
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
    }

    private static void waitStep(final int step) {
        // Waits up to 20 seconds for the step, then lets 2 frames pass before the caller reads or
        // presses.
        GameDriver.waitFor("tip step " + step, 20000, new GameDriver.Condition() {
            public boolean holds() {
                return hud.tipStep == step && GameDriver.state() == 10;
            }
        });
        GameDriver.frames(2);
    }

    /** Waits for the guide to bring the cursor to (x, y), then clicks it. */
    private static void clickWhenThere(final int x, final int y) {
        GameDriver.waitFor("the cursor at " + x + "," + y, 10000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(BoardScreen.class, "anchorX") == x
                        && (Integer) GameDriver.get(BoardScreen.class, "anchorY") == y;
            }
        });
        GameDriver.press(-5);
    }

    @Test
    public void aTheFirstClassicGameStepsThroughTheTutorial() {
        GameDriver.menu(0, 20);
        GameDriver.menu(0, 19);
        GameDriver.press(-5);
        // Steps 0 to 4 each show text and advance on -6; the inner loop presses until tipStep
        // changes.
        for (int step = 0; step < 5; step++) {
            waitStep(step);
            assertTrue(hud.textLength > 0);
            while (hud.tipStep == step) {
                GameDriver.press(-6);
            }
        }
        waitStep(5);
        // no item placed at random under a tile comes out where the guide's links go
        for (int[] column : (int[][]) GameDriver.get(GameCanvas.board, "itemGrid")) {
            java.util.Arrays.fill(column, 0);
        }
        // Step 5's board is checked for firstRow 1 and item -8 at grid (8,3).
        assertEquals(1, GameDriver.get(GameCanvas.board, "firstRow"));
        assertEquals(-8, GameDriver.grid()[8][3]);
        // Fire before the guide has brought the cursor to (6,0) is ignored
        GameDriver.press(-5);
        assertEquals(5, hud.tipStep);
        assertEquals(2, GameDriver.grid()[1][1]);
        clickWhenThere(6, 0);
        waitStep(6);
        // The click at (6,0) links a pair and empties grid cell (1,1).
        assertEquals(0, GameDriver.grid()[1][1]);
        GameDriver.press(-6);
        waitStep(7);
        GameDriver.press(-6);
        waitStep(8);
        clickWhenThere(7, 2);
        // a step the guide reached after a click takes OK before its cell does
        waitStep(9);
        GameDriver.press(-6);
        clickWhenThere(3, 1);
        waitStep(10);
        GameDriver.press(-6);
        // The row depends on whether item -12 sits at grid (12,4): 3 if it does, 4 otherwise.
        clickWhenThere(11, GameDriver.grid()[12][4] == -12 ? 3 : 4);
        waitStep(11);
        int keys = GameCanvas.keyCount;
        // At step 11, -6 does not advance; -7 does, and costs one key.
        GameDriver.press(-6);
        assertEquals(11, hud.tipStep);
        GameDriver.press(-7);
        waitStep(12);
        assertEquals(keys - 1, GameCanvas.keyCount);
        GameDriver.press(-6);
        GameDriver.waitState(50);
        // The end resets tipStep to 0, clears trialFree and tutorialRunning, and saves byte 14753
        // as 1.
        assertEquals(0, hud.tipStep);
        assertFalse(GameCanvas.trialFree);
        assertFalse(GameCanvas.tutorialRunning);
        assertEquals(1, Device.getSaveByte(14753));
    }

    @Test
    public void bTheFirstLinkShowsTheOneTimePromptOnce() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        GameDriver.layout(new int[][] { { 2, 2, 3 }, { 3, 2, 3 }, { 6, 5, 4 }, { 7, 5, 4 }, { 10, 1, 5 }, { 11, 1, 5 } });
        GameDriver.link(2, 2, 3, 2);
        GameDriver.waitState(10);
        // The first link stops in state 10 with commandCode 4 and byte 14625 at -1.
        assertEquals(4, GameCanvas.board.commandCode);
        assertEquals(-1, Device.getSaveByte(14625));
        GameDriver.press(-6);
        GameDriver.waitState(50);
        // The second link stays in state 50 for 20 frames and clears its cell, so the prompt does
        // not come back.
        GameDriver.link(6, 5, 7, 5);
        GameDriver.frames(20);
        assertEquals(50, GameDriver.state());
        assertEquals(0, GameDriver.grid()[6][5]);
    }
}
