package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer.TrackRenderer;
import com.google.common.base.Optional;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.SurfaceMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The players' texture views: a player draws on its surface only while the surface lives. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /** MediaPlayer's native side: whether the surface a player let go of still lived at that time. */
    @Implements(MediaPlayer.class)
    public static class Media extends ShadowMediaPlayer {
        static final List<Boolean> surfaceValidWhenDetached = new ArrayList<Boolean>();
        private Surface surface;

        @Implementation
        protected void setSurface(Surface surface) {
            if (surface == null && this.surface != null) {
                surfaceValidWhenDetached.add(this.surface.isValid());
            }
            this.surface = surface;
        }
    }

    /** The view's texture comes and goes: the player lets go of its surface once, while the surface still lives. */
    private static void destroyTexture(TextureView view) {
        final SurfaceTexture texture = new SurfaceTexture(0);
        Media.surfaceValidWhenDetached.clear();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertEquals(Arrays.asList(true), Media.surfaceValidWhenDetached);
    }

    @Test
    @Config(shadows = Media.class)
    public void theMediaPlayerLetsGoOfADestroyedSurfaceBeforeItIsReleased() {
        destroyTexture(new SurfaceMediaPlayer().getVideoView());
    }

    @Test
    @Config(shadows = Media.class)
    public void theTextureViewPlayerLetsGoOfADestroyedSurfaceBeforeItIsReleased() {
        destroyTexture(new TextureViewPlayer().getVideoView());
    }

    @Test
    public void aDestroyedSurfaceIsTakenFromTheVideoRenderer() {
        final DefaultPlaybackEngineTest.RecordingRenderer video = new DefaultPlaybackEngineTest.RecordingRenderer();
        final TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        final VideoPlayer player = new VideoPlayer(view);
        // a renderer builder that hands over its renderers at once
        player.rendererBuilder = Optional.<MediaRendererBuilder>of(new MediaRendererBuilder<RendererBuilderCallback>(
                view.getContext(), null, new RendererBuilderCallback(), "test", null) {
            @Override
            public void buildRenderers(RendererBuilderCallback2 callback) {
                callback.onRenderersBuilt(new TrackRenderer[] {video, null, null, null}, null);
            }

            @Override
            public void cancel() {
            }
        });
        final SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        player.prepare();
        assertEquals("1:" + player.surface.get(), video.messages.get(video.messages.size() - 1));

        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);

        assertEquals("1:null", video.messages.get(video.messages.size() - 1));
    }
}
