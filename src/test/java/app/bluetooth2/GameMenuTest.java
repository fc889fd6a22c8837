/*
 * Covers the in-game menu (state 6), the confirm dialogs (state 10) chosen by commandCode,
 * pausing, and pointer taps. Each test returns to the main menu and starts Classic level 0 itself.
 * Tests run in name order, so the letter prefixes fix the sequence and the quit test, which ends
 * the game, comes last.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The in-game menu, the confirm dialogs, pause and touch; the quit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
    }

    private static int countdown() {
        // slideOffset serves as the round clock and falls while play runs.
        return (Integer) GameDriver.get(GameCanvas.board, "slideOffset");
    }

    private static void dialog(int code) {
        // The code is written before the state request so the dialog opens with it.
        GameCanvas.board.commandCode = code;
        GameCanvas.board.requestState(10);
        GameDriver.waitState(10);
    }

    private static void tap(int x, int y) {
        // The pointer stays down for two frames so the game sees the press before the release.
        GameDriver.display().pointerPressed(x, y);
        GameDriver.frames(2);
        GameDriver.display().pointerReleased(x, y);
        GameDriver.frames(1);
    }

    @Test
    public void aTheInGameMenuStopsTheClockMovesAndResumes() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        GameDriver.press(-6);
        GameDriver.waitState(6);
        int clock = countdown();
        // With the tick reset, a running clock would have stepped within 30 frames, so an
        // unchanged value shows it is stopped.
        GameDriver.set(GameCanvas.board, "countdownTick", Integer.valueOf(0));
        GameDriver.frames(30);
        assertEquals(clock, countdown());
        // -3 steps forward from item 0 to 1. -4 steps back, so two presses go 1 to 0 and then wrap
        // to item 2.
        GameDriver.press(-3);
        assertEquals(1, GameDriver.get(GameCanvas.board, "menuCursor"));
        GameDriver.press(-4);
        GameDriver.press(-4);
        assertEquals(2, GameDriver.get(GameCanvas.board, "menuCursor"));
        // Leaving the menu with -7 restarts the clock.
        GameDriver.press(-7);
        GameDriver.waitState(50);
        GameDriver.frames(30);
        assertTrue(countdown() < clock);
    }

    @Test
    public void bThePreviousMenuDialogLeavesOrGoesBackToTheMenu() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        GameDriver.press(-6);
        GameDriver.waitState(6);
        while ((Integer) GameDriver.get(GameCanvas.board, "menuCursor") != 2) {
            GameDriver.press(-3);
        }
        GameDriver.press(-5);
        GameDriver.waitState(10);
        assertEquals(2, GameCanvas.board.commandCode);
        // -7 cancels the dialog back to the menu. Fire then reopens it and Fire again confirms,
        // leaving to scene 19 with the board gone.
        GameDriver.press(-7);
        GameDriver.waitState(6);
        GameDriver.press(-5);
        GameDriver.waitState(10);
        GameDriver.press(-5);
        GameDriver.waitScene(19);
        assertEquals(null, GameDriver.grid());
    }

    @Test
    public void cTheOtherDialogsGoWhereTheirCodeSays() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        // Dialog 1 returns to the menu on -7 and goes to scene 20 on -6.
        dialog(1);
        GameDriver.press(-7);
        GameDriver.waitState(6);
        dialog(1);
        GameDriver.press(-6);
        GameDriver.waitScene(20);

        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        // Dialog 6 stays open on -7, and only Fire leaves it, to scene 20.
        dialog(6);
        GameDriver.press(-7);
        GameDriver.frames(3);
        assertEquals(10, GameDriver.state());
        GameDriver.press(-5);
        GameDriver.waitScene(20);
    }

    @Test
    public void dPausingShowsThePauseScreenAndKeepsTheClock() throws Exception {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        // While paused, neither the clock nor its tick moves, and Fire keeps the pause; -6 resumes
        // and the tick counts again.
        MIDletBridge.getMIDletAccess().pauseApp();
        GameDriver.frames(2);
        int clock = countdown();
        int ticks = (Integer) GameDriver.get(GameCanvas.board, "countdownTick");
        GameDriver.frames(30);
        assertEquals(clock, countdown());
        assertEquals(ticks, GameDriver.get(GameCanvas.board, "countdownTick"));
        GameDriver.press(-5);
        assertEquals(ticks, GameDriver.get(GameCanvas.board, "countdownTick"));
        GameDriver.press(-6);
        GameDriver.frames(3);
        assertTrue((Integer) GameDriver.get(GameCanvas.board, "countdownTick") > ticks);
    }

    @Test
    public void eTapsPickBoardCellsAndMenuItems() {
        GameDriver.toMenu();
        // A tap near the top of the main menu opens scene 20, as the first item does.
        tap(120, 40);
        GameDriver.waitScene(20);
        GameDriver.toMenu();
        GameCanvas.promptDisabled = true;
        GameDriver.startLevel(0, 0, 0);
        GameDriver.layout(new int[][] { { 3, 2, 5 }, { 3, 3, 5 }, { 10, 5, 9 }, { 11, 5, 9 } });
        // landscape cell (x, y) has its centre at screen (239 - (y * 30 + 20), x * 25 - 3)
        tap(239 - 80, 72);
        tap(239 - 110, 72);
        GameDriver.waitFor("the tapped pair to go", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.grid()[3][2] == 0 && GameDriver.grid()[3][3] == 0;
            }
        });
        GameDriver.waitState(50);
        GameDriver.press(-6);
        GameDriver.waitState(6);
        // x = 240 - 40 - 80 - 20 = 100, and the expected result is that this tap picks menu item
        // 2.
        tap(240 - 40 - 80 - 20, 100);
        assertEquals(2, GameDriver.get(GameCanvas.board, "menuCursor"));
    }

    @Test
    public void zTheQuitDialogStaysOnBackAndEndsTheGameOnOk() {
        GameDriver.toMenu();
        GameDriver.startLevel(0, 0, 0);
        // Dialog 0 returns to the menu on -7, and on -6 it sets Device.quitting and ends the
        // MIDlet.
        dialog(0);
        GameDriver.press(-7);
        GameDriver.waitState(6);
        dialog(0);
        GameDriver.press(-6);
        GameDriver.waitFor("the MIDlet to end", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return (Boolean) GameDriver.get(app.game.Device.class, "quitting");
            }
        });
    }
}
