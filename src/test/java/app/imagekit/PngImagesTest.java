/*
 * Builds tiny 2x1 PNG files in memory, one with a two-entry palette and one truecolor, and runs
 * each PngImages palette edit on them. Each result is checked through its decoded pixels and
 * through the CRC of the PLTE chunk. A truecolor file has no PLTE, and every edit must return null
 * for it.
 */
package app.imagekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** PLTE edits of PngImages (JOBS C4), on a 2x1 PNG made here: pixel 0 red, pixel 1 green. */
public class PngImagesTest {
    /** The display ImageAlphaTest sets up, enough for Image.createImage and getRGB. */
    @BeforeClass
    public static void device() {
        ImageAlphaTest.device();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The CRC covers type and data but not the length, and DataOutputStream writes both ints
        // big-endian as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] png(boolean withPalette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        // colour type 3 (palette) or 2 (truecolor)
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 8, (byte) (withPalette ? 3 : 2), 0, 0, 0 });
        if (withPalette) {
            chunk(out, "PLTE", new byte[] { (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0 });
        }
        Deflater deflater = new Deflater();
        // filter byte, then palette indexes 0 and 1 or the two RGB pixels
        deflater.setInput(withPalette ? new byte[] { 0, 0, 1 } : new byte[] { 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0 });
        deflater.finish();
        byte[] z = new byte[64];
        // Seven input bytes at most fit easily in 64 bytes once compressed, and n is the count
        // actually written.
        int n = deflater.deflate(z);
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, n));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /** The pixels after checking that the edited PLTE chunk (at byte 33) still carries its CRC. */
    private static int[] pixels(byte[] png, Image image) {
        CRC32 crc = new CRC32();
        // The 8-byte signature plus the 25-byte IHDR chunk put PLTE's length at 33, its type at 37
        // and its six palette bytes at 41, so the CRC over 10 bytes from 37 must equal the
        // big-endian int at 47 to 50.
        crc.update(png, 37, 4 + 6);
        assertEquals((int) crc.getValue(), (png[47] & 0xFF) << 24 | (png[48] & 0xFF) << 16 | (png[49] & 0xFF) << 8
                | png[50] & 0xFF);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }

    @Test
    public void grayAndSingleColour() throws IOException {
        byte[] png = png(true);
        // Red and green both become 0x55, which is 85 = (255 + 0 + 0) / 3.
        assertArrayEquals(new int[] { 0xFF555555, 0xFF555555 }, pixels(png, PngImages.toGrayImage(png)));
        // Each call gets a fresh file, so every edit starts from the original red and green
        // palette.
        png = png(true);
        assertArrayEquals(new int[] { 0xFFFF8000, 0xFFFF8000 }, pixels(png, PngImages.recolorImage(png, 0xFF8000)));
    }

    @Test
    public void swapsAndReplaceTouchOnlyTheMatchingEntry() throws IOException {
        byte[] png = png(true);
        // Red maps to blue, green has no match and stays, and 0x123456 matches no entry, so its 0
        // is never used.
        assertArrayEquals(new int[] { 0xFF0000FF, 0xFF00FF00 },
                pixels(png, PngImages.toPalettedImage(png, new int[] { 0xFF0000, 0x123456 }, new int[] { 0x0000FF, 0 })));
        png = png(true);
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF123456 },
                pixels(png, PngImages.replaceColorImage(png, 0x00FF00, 0x123456)));
    }

    @Test
    public void aTruecolorImageHasNoPaletteToEdit() throws IOException {
        assertNull(PngImages.toGrayImage(png(false)));
        assertNull(PngImages.recolorImage(png(false), 0xFF8000));
        assertNull(PngImages.toPalettedImage(png(false), new int[] { 0xFF0000 }, new int[] { 0 }));
        assertNull(PngImages.replaceColorImage(png(false), 0xFF0000, 0));
    }
}
