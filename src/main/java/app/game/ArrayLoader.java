package app.game;

import app.bluetooth2.LoadingScreen;

/**
 * Background step of the loading bar: runs the queued load step, then marks the loader idle so
 * the bar moves on.
 */
public final class ArrayLoader implements Runnable {
    public void run() {
        LoadingScreen.runLoad();
        LoadingScreen.stopLoad();
    }
}
