package app.bluetooth2;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and plays it through
 * key presses, as HOST.md describes. Each test class runs in a JVM of its own.
 */
final class GameDriver {
    interface Condition {
        boolean holds();
    }

    static void start(String rms) {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--device", "devices/p240x320/device.xml",
                        "--appclassloader", "system", "--rms", rms, "app.bluetooth2.GameMIDlet" });
            }
        }).start();
        waitFor("the MIDlet", 20000, new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && display() != null;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitScene(final int scene) {
        waitFor("scene " + scene, 20000, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == scene;
            }
        });
    }

    /** Presses and releases a key; it lasts two frames so the game sees it once. */
    static void press(int code) {
        display().keyPressed(code);
        sleep(80);
        display().keyReleased(code);
        sleep(80);
    }

    static void frames(int n) {
        sleep(70L * n);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start to the main menu, answering the sound prompt with No. */
    static void toMainMenu() {
        waitScene(4);
        frames(2);
        press(-7);
        waitScene(11);
        frames(2);
    }

    static BufferedImage screenshot(String name) throws Exception {
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        display().paint(image.getGraphics());
        BufferedImage shot = (BufferedImage) image.getImage();
        File dir = new File("target/shots");
        dir.mkdirs();
        ImageIO.write(shot, "png", new File(dir, name + ".png"));
        return shot;
    }
}
