/*
 * Stand-in for ExoPlayer 1.x (com.google.android.exoplayer:exoplayer r1.x), which no registry
 * serves. Only the members the app calls. It keeps the player's state (play-when-ready, playback
 * state, position) and tells its listeners of each change; it decodes and renders nothing.
 */
package com.google.android.exoplayer;

import java.util.concurrent.CopyOnWriteArrayList;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new StateOnlyPlayer(rendererCount);
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    int getBufferedPercentage();

    final class StateOnlyPlayer implements ExoPlayer {
        private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
        private final int rendererCount;
        private TrackRenderer[] renderers = new TrackRenderer[0];
        private boolean playWhenReady;
        private int state = STATE_IDLE;
        private long position;

        StateOnlyPlayer(int rendererCount) {
            this.rendererCount = rendererCount;
        }

        private void setState(int newState) {
            state = newState;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        @Override
        public int getPlaybackState() {
            return state;
        }

        @Override
        public void prepare(TrackRenderer... renderers) {
            if (renderers.length != rendererCount) {
                throw new IllegalArgumentException("expected " + rendererCount + " renderers");
            }
            this.renderers = renderers.clone();
            setState(STATE_PREPARING);
            setState(STATE_READY);
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            if (this.playWhenReady != playWhenReady) {
                this.playWhenReady = playWhenReady;
                setState(state);
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        }

        @Override
        public boolean getPlayWhenReady() {
            return playWhenReady;
        }

        @Override
        public void seekTo(long positionMs) {
            position = positionMs;
        }

        @Override
        public void stop() {
            setState(STATE_IDLE);
        }

        @Override
        public void release() {
            renderers = new TrackRenderer[0];
            state = STATE_IDLE;
            listeners.clear();
        }

        @Override
        public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
            blockingSendMessage(target, messageType, message);
        }

        @Override
        public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
            try {
                target.handleMessage(messageType, message);
            } catch (ExoPlaybackException e) {
                for (Listener listener : listeners) {
                    listener.onPlayerError(e);
                }
            }
        }

        @Override
        public long getDuration() {
            return UNKNOWN_TIME;
        }

        @Override
        public long getCurrentPosition() {
            return position;
        }

        @Override
        public long getBufferedPosition() {
            return position;
        }

        @Override
        public int getBufferedPercentage() {
            return 0;
        }
    }
}
