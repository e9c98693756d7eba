package com.ralvera.android.app.wipermedia.playertools.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvera.android.app.wipermedia.playertools.applicationplayer.HeadlessApplicationPlayer;
import com.ralvera.client.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older screens' player: a chat's track handed to the loader plays through the app's one music player. */
@RunWith(RobolectricTestRunner.class)
public class WiperMediaPlayerLoaderTest {

    @Test
    public void aChatTrackPlaysThroughTheAppsPlayer() {
        final Application app = RuntimeEnvironment.getApplication();
        final HeadlessApplicationPlayer player = HeadlessApplicationPlayer.getInstance(app);
        final WiperMediaPlayerLoader loader = WiperMediaPlayerLoader.getInstance();
        loader.setPlayer(player);

        final MediaItem track = new MediaItem();
        track.setID("a");
        track.setSource(MediaItem.Source.YOUTUBE);
        // a stream that stays valid (its expire parameter lies far ahead), so no lookup is needed
        track.setUri("file:///music/a.mp4?id=a&expire=4102444800");
        loader.load(track);

        for (int i = 0; i < 50 && !player.isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(player.isPlaying());
        assertEquals("a", player.getCurrentTrack().getID());
    }
}
