package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.google.android.exoplayer.TrackRenderer;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The movie player's texture view: the video renderer draws on its surface while the surface lives. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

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
