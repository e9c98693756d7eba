/*
 * Wraps a PeerConnectionApi for one call. connect starts stats collection and initiates the
 * connection with callParameters, and close stops the stats and closes the connection. Between the
 * two, SDP strings move through the connection as offers, answers and local descriptions. Each
 * media control looks up the local or remote stream at the time of the call and does nothing when
 * that stream is absent. Stats observers are registered with a StatsCollector owned by this
 * controller.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;

import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class PeerConnectionController {
    private static final Logger log = LoggerFactory.getLogger(PeerConnectionController.class);
    /**
     * Becomes true once applyLocalDescription has run; it is never reset here.
     */
    public boolean localDescriptionReleased;
    private final StatsCollector statsCollector = new StatsCollector();
    protected final PeerConnectionApi connection;
    final CallParameters callParameters;

    public PeerConnectionController(PeerConnectionApi connection, CallParameters callParameters) {
        this.connection = connection;
        this.callParameters = callParameters;
    }

    /**
     * The offer is applied as the remote description, and the future then yields the answer the
     * connection creates as its local description.
     */
    public final ListenableFuture<String> createAnswer(String sdp) {
        ListenableFuture<Void> setRemoteDescriptionFuture = this.connection.setRemoteDescription(sdp, SessionDescription.Type.OFFER.name());
        // Chains the calls so that createLocalDescription is requested only after the
        // remote-description future has completed.
        return Futures.transformAsync(setRemoteDescriptionFuture,
                new AsyncFunction<Void, String>() {
                    @Override public final ListenableFuture<String> apply(@Nonnull Void aVoid) {
                        return PeerConnectionController.this.connection.createLocalDescription();
                    }
                });
    }

    public final void addStatsObserver(Observer<List<StatsReport>> observer) {
        this.statsCollector.register(observer);
    }

    public final void addIceCandidate(IceCandidate candidate) {
        this.connection.addRemoteCandidate(candidate);
    }

    public final void addLocalRenderer(VideoRenderer renderer) {
        Optional<LocalMediaStream> optional = this.connection.getLocalStream();
        if (optional.isPresent()) {
            optional.get().addRenderer(renderer);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        Optional<LocalMediaStream> optional = this.connection.getLocalStream();
        if (optional.isPresent()) {
            optional.get().setVideoEnabled(enabled);
        }
    }

    public final ListenableFuture<Void> setRemoteAnswer(String sdp) {
        // Passes the type as its enum name string, ANSWER, as the connection expects.
        return this.connection.setRemoteDescription(sdp, SessionDescription.Type.ANSWER.name());
    }

    public final void removeStatsObserver(Observer<List<StatsReport>> observer) {
        this.statsCollector.unregister(observer);
    }

    public final void addRemoteRenderer(VideoRenderer renderer) {
        Optional<RemoteMediaStream> remoteMedia = this.connection.getRemoteStream();
        if (remoteMedia.isPresent()) {
            remoteMedia.get().addRenderer(renderer);
        }
    }

    public final void setAudioEnabled(boolean audioEnabled) {
        Optional<LocalMediaStream> optional = this.connection.getLocalStream();
        if (optional.isPresent())
            optional.get().setAudioEnabled(audioEnabled);
    }

    public final void removeLocalRenderer(VideoRenderer renderer) {
        Optional<LocalMediaStream> optional = this.connection.getLocalStream();
        if (optional.isPresent()) {
            optional.get().removeRenderer(renderer);
        }
    }

    public final void setRemoteAudioEnabled(boolean audioEnabled) {
        Optional<RemoteMediaStream> optional = this.connection.getRemoteStream();
        if (optional.isPresent())
            optional.get().setAudioEnabled(audioEnabled);
    }

     public final ListenableFuture<String> getLocalDescription() {
        return this.connection.createLocalDescription();
    }

    public final void removeRemoteRenderer(VideoRenderer renderer) {
        Optional<RemoteMediaStream> remoteMedia = this.connection.getRemoteStream();
        if (remoteMedia.isPresent()) {
            remoteMedia.get().removeRenderer(renderer);
        }
    }

    /**
     * Lets the connection apply the answer it holds back until the user accepts.
     */
    protected final void applyLocalDescription() {
        this.connection.applyLocalDescription();
        this.localDescriptionReleased = true;
    }

    public final ListenableFuture<Void> close() {
        // The collector is stopped before the connection closes, so it does not keep polling a
        // closing connection.
        this.statsCollector.stop();
        log.info("going to close peerConnection");
        return this.connection.close();
    }

    public final boolean isAudioEnabled() {
        Optional<LocalMediaStream> localMedia = connection.getLocalStream();
        if (localMedia.isPresent()) {
            Optional<AudioTrack> audioTrack = localMedia.get().getAudioTrack();
            // Reports enabled unless an audio track exists and is disabled. A missing stream or a
            // missing track both count as enabled.
            return !audioTrack.isPresent() || audioTrack.get().enabled();
        }

        return true;
    }

    public final boolean isVideoActive() {
        Optional<LocalMediaStream> localMedia = connection.getLocalStream();
        // False when there is no local stream.
        return localMedia.isPresent() && localMedia.get().isVideoEnabled();
    }

    public final boolean isRemoteVideoActive() {
        Optional<RemoteMediaStream> optional = this.connection.getRemoteStream();
        return optional.isPresent() && optional.get().isVideoEnabled();
    }

    /**
     * Switches only while video is active and a capturer exists; useFrontCamera is updated in every
     * case where local media exists.
     */
    public final void toggleCamera() {
        Optional<LocalMediaStream> optional = connection.getLocalStream();
        if (optional.isPresent()) {
            LocalMediaStream localMedia = optional.get();
            if (localMedia.capturer.isPresent() && localMedia.isVideoEnabled()) {
                localMedia.useFrontCamera = !localMedia.useFrontCamera;
                // Switches the capturer with no completion handler; useFrontCamera was flipped
                // just before.
                localMedia.capturer.get().switchCamera(null);
            }
            // Reads the flag back through isFrontCamera and stores it in callParameters, which
            // connect hands to initiate.
            callParameters.useFrontCamera = isFrontCamera();
        }
    }

    public final boolean isFrontCamera() {
        Optional<LocalMediaStream> optional = this.connection.getLocalStream();
        return optional.isPresent() && optional.get().useFrontCamera;
    }

     public final ListenableFuture<Void> connect() {
        log.info("create peerConnection");
        // Stats collection starts before initiate, using the same connection.
        this.statsCollector.start(this.connection);
        return this.connection.initiate(this.callParameters);
    }
}
