/*
 * Contract for a video player view that combines a surface, a position and visibility with
 * spinner, cover, tooltip and media accessors. videoViewLocator looks up the view with id
 * video_view_id on the surface and narrows it to an optional ExtendedVideoPlayer.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.net.Uri;

import com.google.common.base.Optional;
import com.ralvera.android.R;

public interface VideoPlayerView extends VideoSurfaceProvider, PositionProvider, Visible {

    Function<VideoPlayerView, Optional<ExtendedVideoPlayer>> videoViewLocator = new Function<VideoPlayerView, Optional<ExtendedVideoPlayer>>() {
        @Override
        public final Optional<ExtendedVideoPlayer> apply(VideoPlayerView videoPlayerView) {
            return OptionalUtils.keepNullableType(videoPlayerView.getVideoSurface().findViewById(R.id.video_view_id), ExtendedVideoPlayer.class);
        }
    };

    void setSpinnerVisible(boolean visible);

    void setCoverVisible(boolean visible);

    void showTooltip();

    Movie getMovie();

    Uri getPreviewUri();
}
