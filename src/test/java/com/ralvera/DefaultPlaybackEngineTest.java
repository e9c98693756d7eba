package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie player's engine over the ExoPlayer 1.x stand-in: state changes and errors reach the
 * engine's listeners, and the surface goes to the video renderer.
 */
public class DefaultPlaybackEngineTest {

    static final class RecordingRenderer extends TrackRenderer {
        final List<Object> messages = new ArrayList<>();
        boolean fail;

        @Override
        public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
            if (fail) {
                throw new ExoPlaybackException("decoder gone");
            }
            messages.add(messageType + ":" + message);
        }
    }

    private final DefaultPlaybackEngine engine = new DefaultPlaybackEngine();
    private final List<String> events = new ArrayList<>();
    private final RecordingRenderer video = new RecordingRenderer();

    @Before
    public void setUp() {
        engine.initialize();
        engine.addListener(new PlaybackEngine.EventListener() {
            @Override
            public void onPlaybackChanged() {
                events.add("state " + engine.getPlaybackState() + (engine.getPlayWhenReady() ? " playing" : ""));
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                events.add("error " + error.getMessage());
            }
        });
    }

    private TrackRenderer[] renderers() {
        return new TrackRenderer[] {video, new RecordingRenderer(), new RecordingRenderer(), new RecordingRenderer()};
    }

    @Test
    public void preparingAndPlayingAreReported() {
        engine.prepare(renderers());
        engine.setPlayWhenReady(true);

        assertEquals(ExoPlayer.STATE_READY, engine.getPlaybackState());
        assertTrue(engine.getPlayWhenReady());
        assertEquals(3, events.size());
        assertEquals("state " + ExoPlayer.STATE_PREPARING, events.get(0));
        assertEquals("state " + ExoPlayer.STATE_READY, events.get(1));
        assertEquals("state " + ExoPlayer.STATE_READY + " playing", events.get(2));
    }

    @Test
    public void seekingMovesThePosition() {
        engine.prepare(renderers());
        engine.seekTo(90000L);

        assertEquals(90000L, engine.getCurrentPosition());
    }

    @Test
    public void theSurfaceIsHandedToTheVideoRenderer() {
        engine.prepare(renderers());

        engine.pushSurface(video, null);

        // Message 1 is ExoPlayer 1.x's MSG_SET_SURFACE; a null surface detaches the video.
        assertEquals(1, video.messages.size());
        assertEquals("1:null", video.messages.get(0));
    }

    @Test
    public void aRendererFailureReachesTheListeners() {
        engine.prepare(renderers());
        video.fail = true;

        engine.pushSurfaceBlocking(video, null);

        assertEquals("error decoder gone", events.get(events.size() - 1));
    }

    @Test
    public void stoppingGoesBackToIdleAndReleaseSilencesTheEngine() {
        engine.prepare(renderers());
        engine.stop();
        assertEquals(ExoPlayer.STATE_IDLE, engine.getPlaybackState());

        final int reported = events.size();
        engine.release();
        engine.setPlayWhenReady(true);
        assertEquals(reported, events.size());
        assertFalse(engine.getPlaybackState() != ExoPlayer.STATE_IDLE);
    }

    @Test(expected = IllegalArgumentException.class)
    public void theEngineWantsItsFourRenderers() {
        engine.prepare(new TrackRenderer[] {video});
    }
}
