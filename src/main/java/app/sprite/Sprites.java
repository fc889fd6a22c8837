package app.sprite;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Device;
import app.imagekit.ImageAlpha;

/**
 * A sheet of frames: the image "/sprites/name.png" and the table "/sprites/name.txt", which
 * gives "x y w h" of frame n on line n. Selecting a frame makes it the image to draw. A sheet
 * also serves as an animation whose anchor is the bottom centre of the selected frame.
 */
public final class Sprites {
    /** The sheet of effect frames. */
    public static Sprites effects;
    /** Frame selected last. */
    public Image image;
    private final Image sheet;
    private final int[] rects;
    private final Image[] frames;

    public Sprites(String name) throws IOException {
        sheet = Image.createImage("/sprites/" + name + ".png");
        InputStream in = getClass().getResourceAsStream("/sprites/" + name + ".txt");
        if (in == null) {
            throw new IOException("no frame table " + name);
        }
        StringBuffer text = new StringBuffer();
        for (int c; (c = in.read()) >= 0;) {
            text.append((char) c);
        }
        in.close();
        int[] values = new int[text.length()];
        int count = 0;
        int value = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + c - '0';
            } else if (value >= 0) {
                values[count++] = value;
                value = -1;
            }
        }
        rects = new int[count];
        System.arraycopy(values, 0, rects, 0, count);
        frames = new Image[count / 4];
        setFrame(0);
    }

    public Image setFrame(int n) {
        if (frames[n] == null) {
            frames[n] = Image.createImage(sheet, rects[4 * n], rects[4 * n + 1], rects[4 * n + 2], rects[4 * n + 3], 0);
        }
        image = frames[n];
        return image;
    }

    /**
     * Selects frame n turned by a Sprite transform (-1 for none) and faded to alpha percent of
     * its opacity.
     */
    public Image prepareFrame(int n, byte transform, int alpha) {
        Image frame = setFrame(n);
        if (transform >= 0) {
            frame = Image.createImage(frame, 0, 0, frame.getWidth(), frame.getHeight(), transform);
        }
        if (alpha < 100) {
            frame = ImageAlpha.applyAlpha(frame, alpha);
        }
        image = frame;
        return image;
    }

    /** Drops the cut frames; they are cut again when next selected. */
    public void reset() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        setFrame(0);
    }

    public int getAnchorX() {
        return image.getWidth() / 2;
    }

    public int getAnchorY() {
        return image.getHeight();
    }

    /** Draws the selected frame with its top-left corner at (x, y), turned by a Sprite transform. */
    public void paint(int x, int y, int transform) {
        Device.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
