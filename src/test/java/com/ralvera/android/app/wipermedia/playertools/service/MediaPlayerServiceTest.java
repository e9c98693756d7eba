package com.ralvera.android.app.wipermedia.playertools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.common.base.Optional;
import com.ralvera.PlayerTrackingController;
import com.ralvera.android.app.wipermedia.playertools.PlayerCommand;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.client.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The music player: a playlist plays through the media player service, which takes play, pause and next. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private static MediaItem track(String id) {
        final MediaItem item = new MediaItem();
        item.setID(id);
        item.setSource(MediaItem.Source.YOUTUBE);
        // a stream that stays valid (its expire parameter lies far ahead), so no lookup is needed
        item.setUri("file:///music/" + id + ".mp4?id=" + id + "&expire=4102444800");
        return item;
    }

    @Test
    public void aPlaylistPlaysPausesAndSkipsThroughTheService() {
        final Application app = RuntimeEnvironment.getApplication();
        final PlayerTrackingController player = PlayerTrackingController.getInstance(app);
        player.loadPlaylist(Arrays.asList(track("a"), track("b")), MediaItem.Source.YOUTUBE, Optional.<Integer>absent(), false, null);
        idle(Looper.getMainLooper());
        // the service that the player bound
        final MediaPlayerService service = player.service.get();
        assertEquals(MediaPlayerState.PLAYING, player.getState());
        assertEquals("a", player.getCurrentItem().get().getID());

        player.pause();
        assertEquals(MediaPlayerState.PAUSED, service.getState());
        player.resume();
        assertEquals(MediaPlayerState.PLAYING, service.getState());

        player.next();
        idle(Looper.getMainLooper());
        assertEquals("b", service.playerController.getCurrentMediaItem().get().getID());
        assertEquals(MediaPlayerState.PLAYING, service.getState());

        // the notification's buttons send their command as the intent's action
        service.onStartCommand(new Intent(app, MediaPlayerService.class).setAction(PlayerCommand.PAUSE.getAction()), 0, 1);
        idle(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"));
        assertEquals(MediaPlayerState.PAUSED, service.getState());
    }

    @Test
    public void aShortFocusLossPausesTheMusicWhichKeepsItsFocusUntilItIsStopped() {
        final Application app = RuntimeEnvironment.getApplication();
        final PlayerTrackingController player = PlayerTrackingController.getInstance(app);
        player.loadPlaylist(Arrays.asList(track("a")), MediaItem.Source.YOUTUBE, Optional.<Integer>absent(), false, null);
        idle(Looper.getMainLooper());
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // another app's notification sound takes the focus for a moment
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(MediaPlayerState.PAUSED_BY_FOCUS, player.getState());
        // the focus is kept, so the system gives it back and the music plays on
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MediaPlayerState.PLAYING, player.getState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.stop();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theServiceKeepsRunningAfterHandlingItsStartIntent() {
        // started as connect() starts it, so playback goes on after every client unbinds
        final MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class), 0, 1);
        idle(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    private static void idle(Looper looper) {
        // the track is looked up on the application's background executor and loaded on the main thread
        for (int i = 0; i < 50; i++) {
            shadowOf(looper).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
