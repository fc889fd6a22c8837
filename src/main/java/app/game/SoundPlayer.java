package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound: the MIDI resource "/name.mid", played on a fresh Player each time at the volume of
 * Device.volume. The player made without a name is silent.
 */
public final class SoundPlayer {
    private final byte[] data;
    private Player player;

    public SoundPlayer(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
        if (in == null) {
            throw new IOException("no sound " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    SoundPlayer() {
        data = null;
    }

    /** Starts the sound from its beginning, looping when asked; volume 0 plays nothing. */
    void play(boolean loop) {
        stop();
        if (data == null || Device.volume <= 0) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(Device.volume);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
