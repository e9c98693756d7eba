/*
 * Returns a WebRtcPeerConnection for a PeerConnection that may be null. A real connection is
 * wrapped in a delegate, and null gets a stub, so callers can ask for stats without their own null
 * check.
 */
package com.ralvera.calls.webrtc;

import com.ralvera.utils.CodeStyle;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;

public class WebRtcPeerConnectionFactory {
    /**
     * Only the static method is meant to be used; the constructor only calls CodeStyle.stub.
     */
    private WebRtcPeerConnectionFactory() {
        CodeStyle.stub();
    }
    
    public static WebRtcPeerConnection getWebRtcPeerConnection(PeerConnection peerConnection) {
        return peerConnection == null ? new WebRtcPeerConnectionStub() : new WebRtcPeerConnectionImpl(peerConnection);
    }
    
    public static class WebRtcPeerConnectionImpl implements WebRtcPeerConnection {
        private final PeerConnection peerConnection;

        @Override
        public boolean getStats(StatsObserver statsObserver, MediaStreamTrack mediaStreamTrack) {
            return peerConnection.getStats(statsObserver, mediaStreamTrack);
        }

        public WebRtcPeerConnectionImpl(PeerConnection peerConnection) {
            this.peerConnection = peerConnection;
        }
    }
    
    /**
     * getStats returns false and never calls the observer.
     */
    public static class WebRtcPeerConnectionStub implements WebRtcPeerConnection {
        @Override
        public boolean getStats(StatsObserver statsObserver, MediaStreamTrack mediaStreamTrack) {
            return false;
        }
    }
}
