/*
 * Runs the game twice in separate JVMs on a file record store under a fresh user.home. The "play"
 * phase changes settings, progress and flags and saves them; the "check" phase prints what comes
 * back. Each run prints one line, which run() picks out of the child's output for the test to
 * compare. saveFieldsPackIntoTheirOwnBits instead checks, in this JVM, that Device's save fields
 * keep to their own bits.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

import app.game.Device;

/** Save data kept in the record store across a restart of the MIDlet (run in a second JVM). */
public class SaveDataTest {
    /** One run of the game on the file record store of user.home: "play" or "check". */
    public static void main(String[] args) {
        // System.exit in finally ends the child process after the session, whether or not the
        // session threw.
        try {
            session(args[0]);
        } finally {
            System.exit(0);
        }
    }

    private static void session(String phase) {
        GameDriver.start("file");
        GameDriver.waitScene(4);
        GameDriver.frames(2);
        // The two runs answer the sound prompt differently: -7 in "play" and -6 in "check".
        GameDriver.press(phase.equals("play") ? -7 : -6);
        GameDriver.waitScene(11);
        GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        if (phase.equals("play")) {
            // Printed before anything changes, this line must read "first -1 10 1".
            System.out.println("first " + Device.getSaveByte(14657) + " " + GameCanvas.keyCount + " " + hud.soundLevel);
            GameDriver.menu(7, 11);
            GameCanvas.fullUnlocked = true;
            BoardScreen.saveState();
            GameDriver.toMenu();
            GameDriver.startLevel(0, 0, 0);
            // Two pairs: the first link brings state 10, where -6 returns to play, and the second
            // link ends the level in state 4.
            GameDriver.layout(new int[][] { { 2, 2, 3 }, { 3, 2, 3 }, { 9, 5, 4 }, { 9, 6, 4 } });
            GameDriver.link(2, 2, 3, 2);
            GameDriver.waitState(10);
            GameDriver.press(-6);
            GameDriver.waitState(50);
            GameDriver.link(9, 5, 9, 6);
            GameDriver.waitState(4);
            // Puts 9 in bits 13521, slot 3, and saveRecords writes the store before the process
            // exits.
            Device.setSaveBits(9, 13521, 3);
            Device.saveRecords();
        } else {
            System.out.println("check " + Device.getSaveByte(14657) + " " + GameCanvas.keyCount + " " + hud.musicLevel
                    + " " + GameCanvas.classicRecords[0][0] + " " + GameCanvas.classicBest[0] + " " + GameCanvas.classicBest[3]
                    + " " + GameCanvas.fullUnlocked + " " + GameDriver.get(GameCanvas.board, "promptPending") + " "
                    + GameCanvas.board.introPending + " " + GameCanvas.freeLives);
        }
    }

    private static String run(File home, String phase) throws Exception {
        // The child gets the same classpath, no display and home as user.home, so both phases
        // share one store; stderr is merged into the stream read below.
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), SaveDataTest.class.getName(), phase)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = null;
        // Keeps the last line that starts with the phase's prefix; if there is none, run returns
        // null.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith(phase.equals("play") ? "first " : "check ")) {
                result = line;
            }
        }
        assertEquals(0, p.waitFor());
        return result;
    }

    @Test
    public void progressSettingsAndFlagsComeBackAfterARestart() throws Exception {
        File home = Files.createTempDirectory("save").toFile();
        // Both phases use the same home, so "check" reads what "play" wrote.
        assertEquals("first -1 10 1", run(home, "play"));
        // flag, keys, music level, record, unlocked level, a progress value over 5, unlock,
        // one-time prompt and intro still pending, Classic rounds tried
        assertEquals("check -1 10 1 1500 1 -1 true false false 1", run(home, "check"));
    }

    @Test
    public void saveFieldsPackIntoTheirOwnBits() {
        Device.setSaveByte((byte) -1, 14657);
        Device.setSaveBits(70000, 14676, 0);
        Device.setSaveBits(-1, 13521, 7);
        Device.setSaveBits(5, 13649, 0);
        assertEquals(-1, Device.getSaveByte(14657));
        // 70000 comes back as 70000 & 0xFFFF = 4464, and -1 comes back as 0xFFFF, so a bits field
        // holds 16 unsigned bits.
        assertEquals(70000 & 0xFFFF, Device.getSaveBits(14676, 0));
        assertEquals(0xFFFF, Device.getSaveBits(13521, 7));
        assertEquals(5, Device.getSaveBits(13649, 0));
        // Neighbouring slot 6 and bytes 14649 and 14665 must still read 0 after the writes above.
        assertEquals(0, Device.getSaveBits(13521, 6));
        assertEquals(0, Device.getSaveByte(14649));
        assertEquals(0, Device.getSaveByte(14665));
    }
}
