/*
 * Plays audio files for native callers, keeping one Android player per id in a map. playAudio
 * creates, registers and starts a player. lazyReleaseAudio takes the player out of the map and
 * releases it later on the main thread. Both methods lock this object.
 */
package com.drarovex.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays audio files for native code, one Android player per id.
 */
public class MediaPlayer {

    private static String TAG = "MediaPlayer";
    /**
     * Maps a caller's id to its item. A repeated id in playAudio replaces the earlier entry.
     */
    private final Map<Integer, MediaPlayerItem> items = new HashMap<Integer, MediaPlayerItem>();

    /**
     * The player is stored before prepare() runs, and prepare() blocks the calling thread. An
     * IOException from setDataSource or prepare is only logged.
     */
    public synchronized void playAudio(int id, String path, int loops) {
        try {
            android.media.MediaPlayer player = new android.media.MediaPlayer();
            player.setDataSource(path);
            MediaPlayerItem item = new MediaPlayerItem(id, player, this);
            item.setLooping(loops);
            items.put(id, item);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "Can't play audio id:" + id + " path:" + path, e);
        }
    }

    /**
     * The entry is removed under the lock. release() is posted through a new Handler on the main
     * looper, so it runs later. An id with no entry does nothing.
     */
    public synchronized void lazyReleaseAudio(int id) {
        final MediaPlayerItem item = items.remove(id);
        if (item != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    item.player.release();
                }
            });
        }
    }
}
