package com.ralvera.android.app.wipermedia.playertools.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.common.base.Optional;
import com.ralvera.PlayerTrackingController;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.PlayerCommand;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.client.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The music player: a playlist plays through the media player service, which takes play, pause and next. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WiperApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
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
        // the screenshots folder that a device has; the application watches it from its start
        new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").mkdirs();
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        final MediaPlayerService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));

        // the process's one player, as a fresh process makes it (an earlier test's session may have made it already)
        ReflectionHelpers.setStaticField(PlayerTrackingController.class, "instance", null);
        final PlayerTrackingController player = PlayerTrackingController.getInstance(app);
        player.loadPlaylist(Arrays.asList(track("a"), track("b")), MediaItem.Source.YOUTUBE, Optional.<Integer>absent(), false, null);
        idle(Looper.getMainLooper());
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
        controller.withIntent(new Intent(app, MediaPlayerService.class).setAction(PlayerCommand.PAUSE.getAction())).startCommand(0, 1);
        idle(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"));
        assertEquals(MediaPlayerState.PAUSED, service.getState());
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
