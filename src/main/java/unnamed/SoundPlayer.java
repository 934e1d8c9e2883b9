/*
 * Wraps one WAV Player loaded from a classpath resource. Across all instances, at most one player
 * stays prefetched, tracked through the static currentPlayer.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    public static Player currentPlayer;
    public Player player;

    public SoundPlayer(byte sound) {
    }

    /**
     * On failure the stack trace is printed and player keeps its earlier value.
     */
    public final void load(String filename) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switching to a different sound deallocates the previous player first. Replaying the same
     * instance skips the prefetch and only starts it again.
     */
    public final synchronized void play() {
        try {
            if (currentPlayer != player) {
                if (currentPlayer != null) {
                    currentPlayer.deallocate();
                    currentPlayer = null;
                }
                player.prefetch();
                currentPlayer = player;
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isLooping() {
        return false;
    }
}
