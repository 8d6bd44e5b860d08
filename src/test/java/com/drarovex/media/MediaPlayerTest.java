/*
 * Runs MediaPlayer.playAudio against Robolectric's shadow player with a one-second fake clip. A
 * loop count of 1 must play the clip twice, and then the player must be released.
 */
package com.drarovex.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loopedAudioPlaysTwiceThenIsReleased() throws Exception {
        String path = folder.newFile("theme.ogg").getAbsolutePath();
        // Gives the empty temp file a duration of 1000 ms with no preparation delay, so prepare()
        // and start() succeed at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Captures the shadow of the Android player that playAudio creates internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);

        new MediaPlayer().playAudio(7, path, 1);
        assertEquals(State.STARTED, created[0].getState());

        // At 1000 ms the clip has looped once. It is still started and back at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.STARTED, created[0].getState());
        assertEquals(0, created[0].getCurrentPositionRaw());

        // At 2000 ms playback is over. END is the state after release(), whose posted runnable
        // runs while the main looper idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, created[0].getState());
    }
}
