/*
 * Checks ImageAlpha.applyAlpha on a three-pixel image made with createRGBImage and read back with
 * getRGB, after a MicroEmulator colour display is installed once for the class.
 */
package app.imagekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** ImageAlpha.applyAlpha (JOBS C5). */
public class ImageAlphaTest {
    /** MicroEmulator's AWT display alone, enough for Image.createRGBImage and getRGB. */
    @BeforeClass
    public static void device() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        // The anonymous device only hands out the display configured above, so the Image calls in
        // these tests get that colour display.
        DeviceFactory.setDevice(new J2SEDevice() {
            public DeviceDisplay getDeviceDisplay() {
                return display;
            }
        });
    }

    private static int[] faded(int factor) {
        Image image = Image.createRGBImage(new int[] { 0xC8FF0000, 0x6400FF00, 0xFF0000FF }, 3, 1, true);
        int[] rgb = new int[3];
        ImageAlpha.applyAlpha(image, factor).getRGB(rgb, 0, 3, 0, 0, 3, 1);
        return rgb;
    }

    @Test
    public void scalesEachAlphaAndKeepsTheColour() {
        // Alphas 200, 100 and 255 at factor 50 become 100, 50 and 127; the last is 255 * 50 / 100
        // = 127.5 cut down, and the RGB bits stay unchanged.
        assertArrayEquals(new int[] { 0x64FF0000, 0x3200FF00, 0x7F0000FF }, faded(50));
    }

    @Test
    public void clampsTheFactorToZeroAndHundred() {
        // Only the alpha byte is checked, since a factor below 0 must leave every pixel fully
        // transparent.
        for (int pixel : faded(-5)) {
            assertEquals(0, pixel >>> 24);
        }
        assertArrayEquals(new int[] { 0xC8FF0000, 0x6400FF00, 0xFF0000FF }, faded(150));
    }

    @Test
    public void nullGivesNull() {
        assertNull(ImageAlpha.applyAlpha(null, 50));
    }
}
