/*
 * Adapts Android's MediaController.Callback to a small listener interface: the session-destroyed,
 * playback-state and metadata callbacks are passed straight on, with the platform objects handed
 * over as plain Object. The adapter keeps one listener for its whole life.
 */
package com.ralvera;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;

final class MediaControllerCallbacks {
    public interface MediaSessionListener {
        void onSessionDestroyed();

        void onPlaybackStateChanged(Object result);

        void onMetadataChanged(Object data);
    }

    static final class MediaControllerCallbackAdapter<T extends MediaSessionListener> extends MediaController.Callback {
        protected final T listener;

        public MediaControllerCallbackAdapter(T listener) {
            this.listener = listener;
        }

        @Override
        public final void onSessionDestroyed() {
            listener.onSessionDestroyed();
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackState playbackState) {
            listener.onPlaybackStateChanged(playbackState);
        }

        @Override
        public final void onMetadataChanged(MediaMetadata mediaMetadata) {
            listener.onMetadataChanged(mediaMetadata);
        }

        @Override
        public final void onSessionEvent(String event, Bundle extras) {

        }
    }
}
