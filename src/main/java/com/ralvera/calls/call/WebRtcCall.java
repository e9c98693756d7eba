/*
 * Drives one WebRtcClient for a single call. ICE servers are collected into signaling parameters,
 * which are passed to the client when the peer connection is created lazily by createOffer or
 * createAnswer. Local SDP is returned as a ListenableFuture of the description text, and the
 * answer side first applies the remote offer. A stats collector is started when the peer
 * connection is created and stopped when it is closed, and mute state is read and written through
 * the client's local media stream.
 */
package com.ralvera.calls.call;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.calls.controller.IceServersProvider;
import com.ralvera.calls.webrtc.WebRtcClient;
import com.ralvera.calls.webrtc.WebRtcPeerConnectionFactory;
import com.ralvera.calls.webrtc.WebRtcSignalingParameters;
import com.ralvera.utils.observers.Observer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class WebRtcCall {

    private static final Logger log = LoggerFactory.getLogger(WebRtcCall.class);

    private final WebRtcClient webRtcClient;
    /**
     * There is one collector per call, and observers are attached to it through addStatsObserver.
     */
    private final WebRtcStatsCollector statsCollector = new WebRtcStatsCollector();
    private final WebRtcSignalingParameters signalingParameters;
    private PeerConnection peerConnection;

    public WebRtcCall(WebRtcClient webrtcClient, boolean initiator) {
        this.webRtcClient = webrtcClient;
        signalingParameters = new WebRtcSignalingParameters(initiator);
    }

    /**
     * Servers are only gathered into signalingParameters, which createPeerConnection later hands
     * to the client.
     */
    public void addIceServer(IceServersProvider.IceServer iceServer) {
        log.info("new ICE server added");
        signalingParameters.addIceServer(iceServer);
    }

    public void addIceServers(Iterable<IceServersProvider.IceServer> iceServers) {
        for (IceServersProvider.IceServer iceServer : iceServers) {
            addIceServer(iceServer);
        }
    }

    public void addStatsObserver(Observer<List<StatsReport>> observer) {
        statsCollector.addObserver(observer);
    }

    public void removeStatsObserver(Observer<List<StatsReport>> observer) {
        statsCollector.removeObserver(observer);
    }

    /**
     * Both createOffer and createAnswer call this method, so the guard keeps the first connection.
     * A second call only logs a warning and does not replace it.
     */
    protected void createPeerConnection() {
        if (peerConnection == null) {
            peerConnection = webRtcClient.createPeerConnection(signalingParameters);
            statsCollector.startCollectStats(WebRtcPeerConnectionFactory.getWebRtcPeerConnection(peerConnection));
            log.info("peerConnection created");
        } else {
            log.warn("Trying to create second instance of PeerConnection");
        }
    }

    /**
     * Copies the outcome of the client's local SDP future into the caller's SettableFuture: the
     * description text on success, or the same Throwable on failure.
     */
    private void prepareAnswerSDP(final SettableFuture<String> task) {
        Futures.addCallback(webRtcClient.createLocalSDP(), new FutureCallback<SessionDescription>() {
            @Override
            public void onSuccess(SessionDescription sessionDescription) {
                task.set(sessionDescription.description);
            }

            @Override
            public void onFailure(Throwable throwable) {
                task.setException(throwable);
            }
        });
    }

    /**
     * The transform keeps only the description text. A failure of createLocalSDP passes straight
     * through to the returned future.
     */
    public ListenableFuture<String> createOffer() {
        createPeerConnection();
        return Futures.transform(webRtcClient.createLocalSDP(), new Function<SessionDescription, String>() {

            @Override
            public String apply(SessionDescription sessionDescription) {
                return sessionDescription.description;
            }

        });
    }

    /**
     * Two chained steps: the remote offer is applied as "offer", then the local SDP is created.
     * The future is returned before either step finishes, and a failure at either step fails it.
     */
    public ListenableFuture<String> createAnswer(String offerSDP) {
        createPeerConnection();
        final SettableFuture<String> task = SettableFuture.create();
        Futures.addCallback(webRtcClient.setRemoteDescription(offerSDP, "offer"), new FutureCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                prepareAnswerSDP(task);
            }

            @Override
            public void onFailure(Throwable throwable) {
                task.setException(throwable);
            }
        });
        return task;
    }

    /**
     * The result is only logged. A failure here neither drops the call nor reaches the caller.
     */
    public void receiveRemoteAnswerSDP(String sdp) {
        Futures.addCallback(webRtcClient.setRemoteDescription(sdp, "answer"), new FutureCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                log.info("remote answer was set successfully");
            }

            @Override
            public void onFailure(Throwable throwable) {
                log.error("failed to set remote answer due to error {}", throwable);
            }
        });
    }

    /**
     * Returns false when the client has no local media stream.
     */
    public boolean isMuted() {
        return webRtcClient.getLocalMediaStream() != null && webRtcClient.getLocalMediaStream().isMuted();
    }

    /**
     * Does nothing when there is no local media stream.
     */
    public void setMuted(boolean muted) {
        if (webRtcClient.getLocalMediaStream() != null) {
            webRtcClient.getLocalMediaStream().setMute(muted);
        }
    }

    /**
     * Quality checks are stopped before the client closes the peer connection.
     */
    protected void closePeerConnection() {
        statsCollector.stopQualityChecks();
        webRtcClient.closePeerConnection();
        log.info("peerConnection closed");
    }

    protected  WebRtcSignalingParameters getSignalingParameters() {
        return signalingParameters;
    }

    public WebRtcStatsCollector getStatsCollector(){
        return statsCollector;
    }
}
