package app.bluetooth2;

/**
 * Whether the pages draw on the 320x240 landscape buffer instead of the 240x320 screen.
 */
public final class ScreenOrientation {
    public static boolean landscape = false;
}
