package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one looping MIDI track at a time, /music/<track>.mid, played only while the
 * sound switch (Constants.soundOn) is on. A device without a synthesizer stays silent.
 */
public final class SoundManager {

    public int currentTrack;
    private Player player;

    /**
     * Remembers the track even while sound is off, so a later restart plays the right one.
     */
    public final void play(int track) {
        stopMusic();
        currentTrack = track;
        if (!Constants.soundOn) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/music/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
            // already stopped
        }
        player = null;
    }
}
