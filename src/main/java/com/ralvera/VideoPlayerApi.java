package com.ralvera;

/**
 * The full player contract: controls, status, state override, view access and observation.
 */
public interface VideoPlayerApi extends MediaControls, PlayerStatus, StateSetter, VideoViewProvider, Observable<VideoPlayerApi> {

    void setListener(PlaybackListener listener);

}
