/*
 * Extends PeerConnectionBase to hold ICE candidates back until the signaling state allows them:
 * local candidates in STABLE or HAVE_LOCAL_OFFER, remote ones only in STABLE. Each direction has
 * its own CandidateQueue. New candidates are enqueued while that queue is still holding or the
 * state is not ready. A flush that finds the state ready drains the queue through the base-class
 * methods, and after that, candidates in a ready state go straight through. create builds an
 * instance and initializes the Android WebRTC globals.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class WebRtcPeerConnection extends PeerConnectionBase {
    private static final Logger LOG = LoggerFactory.getLogger(WebRtcPeerConnection.class);

    private final LocalCandidateQueue   localQueue  = new LocalCandidateQueue();
    private final RemoteCandidateQueue  remoteQueue = new RemoteCandidateQueue();

    private WebRtcPeerConnection(ListeningExecutorService executor) {
        super(executor);
    }

    public static PeerConnectionApi create(Context context, ListeningExecutorService executor) {
        WebRtcPeerConnection peerConnection = new WebRtcPeerConnection(executor);

        // If initialization returns false, an exception is thrown and the instance built above is
        // not returned.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true, null)) {
            throw Exceptions.unsupported("failed to initialize peerConnection stuff");
        }

        return peerConnection;
    }

    private boolean localCandidatesReady() {
        PeerConnection.SignalingState state = getSignalingState();
        return ((state == PeerConnection.SignalingState.STABLE) || (state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER));
    }

    private boolean remoteCandidatesReady() {
        return (getSignalingState() == PeerConnection.SignalingState.STABLE);
    }

    @Override
    public final void flushLocalCandidates() {
        if (localCandidatesReady()) {
            localQueue.drain();
        }
    }

    @Override
    protected final void addLocalCandidate(IceCandidate candidate) {
        LOG.info("got new local candidate: {}", candidate.sdp);
        // Holding stays true until the first successful flush. For example, in STABLE with no
        // flush yet, a candidate is still enqueued.
        if (localQueue.holding || (!localCandidatesReady())) {
            localQueue.enqueue(candidate);
            LOG.info("local candidate set on hold");
        }
        else {
            super.addLocalCandidate(candidate);
            LOG.info("local candidate processed");
        }
    }

    @Override
    protected final void flushRemoteCandidates() {
        // Outside STABLE nothing drains and the queue keeps holding, so a later flush is needed.
        if (remoteCandidatesReady()) {
            remoteQueue.drain();
        }
    }

    @Override
    public final void addRemoteCandidate(IceCandidate candidate) {
        LOG.info("got new remote candidate: {}", candidate.sdp);
        if (remoteQueue.holding || (!remoteCandidatesReady())) {
            remoteQueue.enqueue(candidate);
            LOG.info("remote candidate set on hold");
        }
        else {
            super.addRemoteCandidate(candidate);
            LOG.info("remote candidate processed");
        }
    }

    final class LocalCandidateQueue extends CandidateQueue {
        @Override
        protected final void apply(IceCandidate candidate) {
            // Calls PeerConnectionBase's method directly, skipping this class's override and its
            // holding check.
            WebRtcPeerConnection.super.addLocalCandidate(candidate);
        }

        @Override
        protected final boolean isReady() {
            return localCandidatesReady();
        }
    }

    final class RemoteCandidateQueue extends CandidateQueue {
        @Override
        protected final void apply(IceCandidate candidate) {
            // Likewise goes straight to the base method, so a drained candidate is not enqueued
            // again.
            WebRtcPeerConnection.super.addRemoteCandidate(candidate);
        }

        @Override
        protected final boolean isReady() {
            return remoteCandidatesReady();
        }
    }
}
