/*
 * Wraps one MMAPI Player for a MIDI resource: load creates and prefetches it, play rewinds and
 * starts it, stopPlayback halts and rewinds it, and release closes it. play, stopPlayback and
 * release do nothing while no player exists, and a failed load is logged through
 * GameUtil.logDebug.
 */
package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private Player player;

    public final void load(String file) {
        InputStream is = getClass().getResourceAsStream("/"+file+".mid");
        try {
            player = Manager.createPlayer(is, "audio/midi");
            player.prefetch();
        } catch (Exception me) {
            GameUtil.logDebug("MIDI ERROR " + me.toString());
        }
    }

    public final void release() {
        stopPlayback();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void play(int previousProgram, int newProgram, boolean looping) {
        stopPlayback();
        if (player == null) return;
        try {
            // A loop count of -1 repeats until stopped; 1 plays once.
            player.setLoopCount(looping ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stopPlayback() {
        if (player == null) return;
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }
}
