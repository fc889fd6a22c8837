package app.imagekit;

import javax.microedition.lcdui.Image;

/**
 * Helpers that rebuild an image with its per-pixel alpha scaled.
 */
public final class ImageAlpha {
    /**
     * Scales the alpha of every pixel by factor percent (clamped to 0..100).
     * Returns null for a null image or when the RGB image cannot be created.
     */
    public static Image applyAlpha(Image img, int factor) {
        if (img == null) {
            return null;
        }

        if (factor < 0)
            factor = 0;
        if (factor > 100)
            factor = 100;

        try {
            int width = img.getWidth();
            int height = img.getHeight();
            // One ARGB int per pixel, row-major, with the scan length equal to the width.
            int[] imgRgbData = new int[width * height];
            img.getRGB(imgRgbData, 0, width, 0, 0, width, height);
            int alpha;
            for (int i = 0; i < imgRgbData.length; i++) {
                alpha = imgRgbData[i] >>> 24;
                if (alpha != 0xff000000) {
                    imgRgbData[i] &= 0x00ffffff;
                    // Integer scaling, for example alpha 200 with factor 50 gives 100 and factor 0
                    // gives fully transparent.
                    alpha = alpha * factor / 100;
                    imgRgbData[i] |= alpha << 24;
                }
            }
            // Passing true keeps the rewritten alpha channel instead of treating pixels as opaque.
            return Image.createRGBImage(imgRgbData, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }
}
