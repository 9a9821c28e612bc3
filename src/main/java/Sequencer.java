import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music: a player a tune, made from the open pack's MIDI entries, and at most one tune
 * playing. A tune that the device cannot load or play is left out, and the game goes on.
 */
public final class Sequencer {

    /**
     * Indexed by pack entry, so only entries 0..5 can be tunes. A higher index throws from load,
     * which catches only media and IO failures.
     */
    static final Player[] players = new Player[6];
    private static Player playing;
    /**
     * The level last set, 0..100.
     */
    static int volume;

    private Sequencer() {
    }

    /**
     * Makes player index from entry index of the open pack; loopCount -1 loops for ever.
     */
    public static void load(int index, int loopCount) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(Util.readPakEntry(index)), "audio/midi");
            // realize and prefetch run before the player is stored, so a tune that fails here
            // keeps a null slot and play then starts nothing.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            players[index] = player;
        } catch (IOException | MediaException e) {
        }
    }

    /**
     * level is 0..100, for every tune.
     */
    public static void setVolume(int level) {
        // Only players already loaded are set. The level is kept even when no player has a
        // VolumeControl.
        volume = level;
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        }
    }

    /**
     * Stops the tune that plays, if any, and starts tune index.
     */
    public static void play(int index) {
        // Playing the tune that already plays stops it and starts it again from where it stopped,
        // not from its start.
        stop();
        playing = players[index];
        resume();
    }

    public static void stop() {
        pause();
        playing = null;
    }

    /**
     * Stops the tune where it is; resume starts it again.
     */
    public static void pause() {
        if (playing != null) {
            // A failed stop or start is dropped; the game goes on without that tune.
            try {
                playing.stop();
            } catch (MediaException e) {
            }
        }
    }

    public static void resume() {
        if (playing != null) {
            try {
                playing.start();
            } catch (MediaException e) {
            }
        }
    }

    public static void shutdown() {
        stop();
        // stop runs first so playing never refers to a closed player. After this every tune must
        // be loaded again.
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
