/*
 * Plays sounds by id through MIDI players that are created on first use and then cached by id.
 * play rewinds and restarts a player, with an endless or single loop. The soundOn and musicOn
 * flags gate it. isPlaying and isBusy read the players' STARTED state. stopAll only stops the
 * players, while release closes a player and removes it from the cache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds by id: the MIDI file /id.mid played through a javax.microedition.media Player.
 */
public final class Audio {

    private static Hashtable players = new Hashtable();
    private static boolean soundOn = true;
    private static boolean musicOn = true;

    /**
     * Creates and realizes a player the first time an id is used, and returns the cached one after
     * that; a missing resource throws, and play swallows the exception.
     */
    private static Player player(int id) throws Exception {
        Integer key = new Integer(id);
        Player player = (Player) players.get(key);
        if (player == null) {
            player = Manager.createPlayer(Audio.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.realize();
            players.put(key, player);
        }
        return player;
    }

    public static void play(int id, boolean loop) {
        if (!soundOn || Config.noSound) {
            return;
        }
        try {
            Player player = player(id);
            // Stopping and rewinding first makes a sound that is already playing start again from
            // the beginning.
            player.stop();
            player.setMediaTime(0);
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public static boolean isPlaying(int id) {
        Player player = (Player) players.get(new Integer(id));
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * True if any cached player is STARTED; ids never played have no player and count as silent.
     */
    public static boolean isBusy() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            if (((Player) e.nextElement()).getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Starts the menu music, sound 0, when music is on. */
    public static void start() {
        if (musicOn) {
            play(0, true);
        }
    }

    public static void setSound(boolean on) {
        soundOn = on;
        if (!on) {
            stopAll();
        }
    }

    public static void setMusic(boolean on) {
        musicOn = on;
        // Turning music off closes player 0 and removes it, so the next start builds a fresh one.
        if (!on) {
            release(0);
        }
    }

    public static void stopAll() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ignored) {
            }
        }
    }

    public static void release(int id) {
        Player player = (Player) players.remove(new Integer(id));
        if (player != null) {
            player.close();
        }
    }
}
