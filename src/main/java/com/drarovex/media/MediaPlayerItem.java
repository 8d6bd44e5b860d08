/*
 * Wraps an Android media player so that each time playback finishes, native code is told on the GL
 * thread. It then either restarts from the start while repeats remain, or asks the owning player
 * object to release this audio later. Seek completions are only logged, comparing the reached
 * position with seekTarget.
 */
package com.drarovex.media;

import android.util.Log;

import com.drarovex.utils.ThreadUtils;

class MediaPlayerItem implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnSeekCompleteListener {

    private static String TAG = "MediaPlayerItem";
    android.media.MediaPlayer player;
    MediaPlayer drarovexMediaPlayer;
    /**
     * Extra plays still to run after the current one; 0 means the sound plays once and is then
     * released.
     */
    int loops;
    int id;
    boolean suspended = false;
    int seekTarget = -1;


    public MediaPlayerItem(int id, android.media.MediaPlayer player, MediaPlayer drarovexMP) {
        this.player = player;
        this.drarovexMediaPlayer = drarovexMP;
        loops = 0;
        this.id = id;
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
    }

    public void setLooping(int loops) {
        this.loops = loops;
    }

    public native void nativeOnComplete(int mediaId);

    public void onCompletion(android.media.MediaPlayer player) {
        Log.v(TAG, "Verde MediaPlayerItem got onCompletion for id:" + id + " loop:" + loops);
        // Posted before the loop decision, so native code gets one callback per pass, looped
        // passes included.
        ThreadUtils.runOnGlThread(new Runnable(){
                public void run() {
                    nativeOnComplete(id);
                }
            });

        // With loops set to 2, the sound plays three times: the count goes 2, 1, 0, and the third
        // completion releases the audio.
        if (loops > 0) {
            Log.v(TAG, "Looping id:" + id + " back to start.");
            loops--;
            this.player.seekTo(0);
            this.player.start();
        }
        else {
            drarovexMediaPlayer.lazyReleaseAudio(id);
        }
    }

    public void onSeekComplete(android.media.MediaPlayer player)
    {
        int pos = player.getCurrentPosition();
        // A negative seekTarget, the default of -1, means no seek was requested through this item.
        if(seekTarget < 0)
        {
            Log.v(TAG, "Unexpected seek to " + pos);
        }
        else
        {
            Log.v(TAG, "Attempted to seek to " + seekTarget + ". Actual position is " + pos);
        }
    }
}
