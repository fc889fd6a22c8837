package app.bluetooth2;

import javax.microedition.lcdui.Display;

import app.game.Device;

/**
 * Screen effects of the device: show(n) flashes the backlight n times a tenth of a second, as the
 * board flashes its cells.
 */
public final class ScreenManager {
    public static void show(int times) {
        Display.getDisplay(Device.midlet).flashBacklight(100 * times);
    }
}
