/*
 * Narrow view of a peer connection that exposes only statistics queries.
 */
package com.ralvera.calls.webrtc;

import org.webrtc.MediaStreamTrack;
import org.webrtc.StatsObserver;

public interface WebRtcPeerConnection {
    boolean getStats(StatsObserver statsObserver, MediaStreamTrack mediaStreamTrack);
}
