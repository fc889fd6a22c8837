package app.res;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image pack: the images "/pack/0.png", "/pack/1.png", ... read on demand and kept until
 * released. load() reads the entries from the first one given to the constructor up to the
 * count at once.
 */
public final class ResourceLoader {
    private final String pack;
    private final int count;
    private final int first;
    private Image[] images;
    private int next = 0;

    public ResourceLoader(String pack, int count, int first) {
        this.pack = pack;
        this.count = count;
        this.first = first;
        this.images = new Image[count];
    }

    public void load() {
        for (int i = first; i < count; i++) {
            loadImage(i);
        }
    }

    public Image loadImage(int index) {
        if (index >= images.length) {
            Image[] grown = new Image[index + 1];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + pack + "/" + index + ".png");
            } catch (IOException e) {
                throw new RuntimeException("missing image " + pack + "/" + index);
            }
        }
        return images[index];
    }

    /** The entries in order, one per call, starting with entry 0. */
    public Image nextImage() {
        return loadImage(next++);
    }

    public void release() {
        images = new Image[count];
    }

    /** Drops the images and starts nextImage over from entry 0. */
    public void reset() {
        release();
        next = 0;
    }
}
