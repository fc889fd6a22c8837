package app.core.media;

import app.game.Device;
import app.game.SoundPlayer;

/**
 * Media state shared by the screens: the player started last, whether music or an effect, so a
 * new board can stop it.
 */
public final class ResManager {
    public static SoundPlayer player = Device.effectPlayer;
}
