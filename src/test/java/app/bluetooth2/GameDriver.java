package app.bluetooth2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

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
                throw new AssertionError("timed out waiting for " + what + " in scene " + GameCanvas.currentScene
                        + (GameCanvas.board == null ? "" : ", state " + GameCanvas.board.state));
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

    /** A private field of a board or canvas, read as the game keeps it. */
    static Object get(Object owner, String name) {
        try {
            Field f = field(owner, name);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int[][] grid() {
        return ((app.imagekit.FlowBoard) get(GameCanvas.board, "board")).grid;
    }

    static int state() {
        return GameCanvas.board.state;
    }

    static void waitState(final int state) {
        waitFor("state " + state, 20000, new Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    /** Moves the board cursor to cell (x, y) with the keys of the landscape modes. */
    static void moveTo(int x, int y) {
        for (int i = 0; (Integer) get(BoardScreen.class, "anchorX") != x; i++) {
            press(i < 20 && (Integer) get(BoardScreen.class, "anchorX") < x ? -2 : -1);
            if (i > 20) {
                throw new AssertionError("the cursor does not move");
            }
        }
        for (int i = 0; (Integer) get(BoardScreen.class, "anchorY") != y; i++) {
            press((Integer) get(BoardScreen.class, "anchorY") < y ? -3 : -4);
            if (i > 20) {
                throw new AssertionError("the cursor does not move");
            }
        }
    }

    /** From the main menu into a Classic or Challenge level, past the first-run tutorial. */
    static void startLevel(int modeItem, int stage, int level) {
        GameCanvas.trialFree = false;
        GameCanvas.board.introPending = false;
        menu(modeItem, 20);
        menu(stage, 19);
        menu(level, 6);
        waitState(50);
    }

    /** Opens item n of the main menu and waits for the scene it leads to. */
    static void menu(int item, int scene) {
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
        waitScene(scene);
    }

    /** Back to the main menu from wherever the last test left the game. */
    static void toMenu() {
        GameCanvas.requestScene(11);
        waitScene(11);
        frames(2);
    }

    /**
     * Lays out the board: value v at 1-based cell (x, y) for each {x, y, v}, every other cell
     * empty, no item under any tile; the board's last copy is updated to match.
     */
    static void layout(int[][] cells) {
        int[][] grid = grid();
        int[][] copy = (int[][]) get(GameCanvas.board, "gridCopy");
        int[][] items = (int[][]) get(GameCanvas.board, "itemGrid");
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                grid[x][y] = 0;
                items[x][y] = 0;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            grid[cells[i][0]][cells[i][1]] = cells[i][2];
        }
        for (int x = 0; x < grid.length; x++) {
            System.arraycopy(grid[x], 0, copy[x], 0, grid[x].length);
        }
    }

    /** Clicks cell (x, y) then cell (x2, y2), both 1-based, with the cursor and Fire. */
    static void link(int x, int y, int x2, int y2) {
        moveTo(x - 1, y - 1);
        press(-5);
        moveTo(x2 - 1, y2 - 1);
        press(-5);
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
