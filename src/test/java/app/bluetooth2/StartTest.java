/*
 * Starts the game and checks that it passes through scenes 0, 5 and 4 to the sound prompt. There,
 * -7 leads to the main menu (scene 11) with volume 0 and with board and otherSprite set.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingAndSoundPromptLeadToTheMainMenu() throws Exception {
        GameDriver.start("memory");
        GameDriver.waitScene(0);
        GameDriver.waitScene(5);
        GameDriver.waitScene(4);
        GameDriver.screenshot("sound-prompt");
        GameDriver.press(-7);
        GameDriver.waitScene(11);
        assertEquals(0, app.game.Device.volume);
        assertTrue(GameCanvas.board != null && GameCanvas.otherSprite != null);
        GameDriver.frames(3);
        GameDriver.screenshot("main-menu");
    }
}
