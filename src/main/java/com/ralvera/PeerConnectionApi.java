/*
 * Contract for a peer connection: closing it, requesting stats, exchanging ICE candidates both
 * ways, the SDP description steps, access to the wrapped local and remote streams, and observer
 * registration for ICE connection state and for local candidates.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import javax.annotation.Nonnull;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;

public interface PeerConnectionApi {

    ListenableFuture<Void> close();
    boolean requestStats(StatsObserver observer);
    void addRemoteCandidate(IceCandidate iceCandidate);
    /**
     * In WebRtcPeerConnection, this releases local candidates held back until the signaling state
     * is STABLE or HAVE_LOCAL_OFFER.
     */
    void flushLocalCandidates();

    ListenableFuture<String> createLocalDescription();
    ListenableFuture<Void>   setRemoteDescription(@Nonnull String sdp,
                                                  @Nonnull String type);
    void                     applyLocalDescription();
    ListenableFuture<Void>   initiate(CallParameters params);

    Optional<LocalMediaStream> getLocalStream();
    Optional<RemoteMediaStream> getRemoteStream();

    void addIceConnectionObserver(Observer<? super PeerConnection.IceConnectionState> observer);
    void removeIceConnectionObserver(Observer<? super PeerConnection.IceConnectionState> observer);
    void addCandidateListener(CandidateListener listener);
    void removeCandidateListener(CandidateListener listener);

    /**
     * Receives one ICE candidate per callback.
     */
    public interface CandidateListener {
        void onCandidate(IceCandidate candidate);
    }
}
