package app.bluetooth2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its frames, about 15 a second, on a thread of its
 * own until the game quits.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas canvas;
    private boolean running = false;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!canvas.frame()) {
                running = false;
                break;
            }
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
