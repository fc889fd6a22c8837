package app.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.core.media.ResManager;

/**
 * Engine base of the game canvas. It keeps the key state of the current frame, the Graphics and
 * Font every screen draws with, the music and effect channels, the save data and a few index and
 * random helpers. All of it is static, so the screens reach it by name.
 *
 * The save data is one bit buffer stored as record 1 of the record store "save". Offsets count
 * bits: a save byte takes 8 bits at its offset, and entry i of a bit field takes the 16 bits at
 * base + 16 * i, read back unsigned.
 */
public abstract class Device extends Canvas {
    /** Key pressed since the previous frame; 0 when none. Valid for one frame. */
    public static int savedKey = 0;
    /** Key the lists scroll by: the pressed key, or the held key once it repeats. */
    public static int currentKey = 0;
    /** Key held down, and for how many frames it has been held. */
    public static int heldKey = 0;
    public static int holdFrames = 0;
    /** Last raw key event, handed on to the platform screens. */
    public static int inputEvent = 0;
    public static Font font;
    /** Graphics of the frame being drawn: the screen, or the landscape buffer while a board draws. */
    public static Graphics graphics;
    /** Sound volume, 0 to 100; 0 keeps every sound silent. */
    public static int volume = 0;
    public static SoundPlayer musicPlayer = new SoundPlayer();
    public static SoundPlayer effectPlayer = new SoundPlayer();
    public static MIDlet midlet;
    /** Set by quit(); the frame loop ends on it. */
    protected static boolean quitting = false;

    private static final String STORE = "save";
    private static final Random random = new Random();
    private static byte[] saveData = new byte[1852];
    private static boolean soundOn = true;
    private static int pendingKey = 0;

    protected Device(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        loadRecords();
    }

    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        heldKey = keyCode;
        holdFrames = 0;
        inputEvent = keyCode;
    }

    protected void keyReleased(int keyCode) {
        if (heldKey == keyCode) {
            heldKey = 0;
            holdFrames = 0;
        }
    }

    /** Hands a key code to the next frame as if it had been pressed; touch codes arrive this way. */
    protected static void pressKey(int code) {
        pendingKey = code;
        inputEvent = code;
    }

    /** Takes the key pressed since the last frame into savedKey and counts a held key. */
    protected static void beginFrame() {
        savedKey = pendingKey;
        pendingKey = 0;
        if (heldKey != 0 && savedKey == 0) {
            holdFrames++;
        }
        currentKey = holdFrames > 2 ? heldKey : savedKey;
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        if (++index >= count) {
            index = wrap ? 0 : count - 1;
        }
        return index;
    }

    public static int prevIndex(int index, int count, boolean wrap) {
        if (--index < 0) {
            index = wrap ? count - 1 : 0;
        }
        return index;
    }

    /** A random int from low to high, both included. */
    public static int randomInt(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + random.nextInt(high - low + 1);
    }

    /** Fills the current clip of graphics with one colour. */
    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /** Draws the w x h part of img that starts at (srcX, srcY) with its top-left corner at (x, y). */
    public static void drawImageClipped(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws img turned by a Sprite transform (TRANS_ROT180 3, TRANS_ROT90 5, TRANS_ROT270 6, ...). */
    public static void drawSprite(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Plays a sound once, or looped, on the effect channel. */
    public static void playSound(SoundPlayer sound, boolean loop) {
        if (sound == null || !soundOn) {
            return;
        }
        effectPlayer = sound;
        ResManager.player = sound;
        sound.play(loop);
    }

    /** Switches the music channel to a looping track. */
    public static void playMusic(SoundPlayer music) {
        musicPlayer.stop();
        musicPlayer = music;
        if (soundOn) {
            ResManager.player = music;
            music.play(true);
        }
    }

    public static void stopMusic() {
        musicPlayer.stop();
    }

    /** Sound off silences both channels; sound on plays the music again. */
    public static void setSoundOn(boolean on) {
        if (soundOn == on) {
            return;
        }
        soundOn = on;
        if (on) {
            musicPlayer.play(true);
        } else {
            musicPlayer.stop();
            effectPlayer.stop();
        }
    }

    public static void quit() {
        quitting = true;
        stopMusic();
        midlet.notifyDestroyed();
    }

    public static byte getSaveByte(int offset) {
        return (byte) readBits(offset, 8);
    }

    public static void setSaveByte(byte value, int offset) {
        writeBits(value & 0xFF, offset, 8);
    }

    public static int getSaveBits(int base, int index) {
        return readBits(base + 16 * index, 16);
    }

    public static void setSaveBits(int value, int base, int index) {
        writeBits(value & 0xFFFF, base + 16 * index, 16);
    }

    private static int readBits(int offset, int count) {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            value = value << 1 | ((saveData[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    private static void writeBits(int value, int offset, int count) {
        for (int i = offset + count - 1; i >= offset; i--, value >>= 1) {
            int mask = 1 << (7 - (i & 7));
            if ((value & 1) != 0) {
                saveData[i >> 3] |= mask;
            } else {
                saveData[i >> 3] &= ~mask;
            }
        }
    }

    /** Writes the save data to the record store. */
    public static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the save data back; a new store leaves every bit 0. */
    public static void loadRecords() {
        saveData = new byte[saveData.length];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
