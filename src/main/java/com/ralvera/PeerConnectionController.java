package com.ralvera;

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

/**
 * Wraps one peer connection: SDP steps, media toggles, renderers and statistics; media calls do
 * nothing while local or remote media is absent.
 */
public class PeerConnectionController {
    private static final Logger log = LoggerFactory.getLogger(PeerConnectionController.class);
    public boolean disposed;
    private final StatsCollector statsCollector = new StatsCollector();
    protected final PeerConnectionWrapper connection;
    final CallParameters callController;

    public PeerConnectionController(PeerConnectionWrapper connection, CallParameters callController) {
        this.connection = connection;
        this.callController = callController;
    }

    /**
     * The offer is applied as the local description, and the future then yields the description
     * the connection reports back.
     */
    public final ListenableFuture<String> createOffer(String sdp) {
        ListenableFuture<Void> setLocalDescriptionFuture = this.connection.setSessionDescription(sdp, SessionDescription.Type.OFFER.name());
        return Futures.a(setLocalDescriptionFuture,
                new AsyncFunction<Void, String>() {
                    @Override public final ListenableFuture<String> apply(@Nonnull Void aVoid) {
                        return PeerConnectionController.this.connection.getLocalDescription();
                    }
                });
    }

    public final void addStatsObserver(Observer<List<StatsReport>> observer) {
        this.statsCollector.register(observer);
    }

    public final void addIceCandidate(IceCandidate candidate) {
        this.connection.addIceCandidate(candidate);
    }

    public final void addLocalRenderer(VideoRenderer renderer) {
        Optional<LocalMedia> optional = this.connection.getLocalMedia();
        if (optional.isPresent()) {
            optional.get().addRenderer(renderer);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        Optional<LocalMedia> optional = this.connection.getLocalMedia();
        if (optional.isPresent()) {
            optional.get().setVideoEnabled(enabled);
        }
    }

    public final ListenableFuture<Void> setRemoteAnswer(String sdp) {
        return this.connection.setSessionDescription(sdp, SessionDescription.Type.ANSWER.name());
    }

    public final void removeStatsObserver(Observer<List<StatsReport>> observer) {
        this.statsCollector.unregister(observer);
    }

    public final void addRemoteRenderer(VideoRenderer renderer) {
        Optional<RemoteMedia> remoteMedia = this.connection.getRemoteMedia();
        if (remoteMedia.isPresent()) {
            remoteMedia.get().addRenderer(renderer);
        }
    }

    public final void setAudioEnabled(boolean audioEnabled) {
        Optional<LocalMedia> optional = this.connection.getLocalMedia();
        if (optional.isPresent())
            optional.get().setAudioEnabled(audioEnabled);
    }

    public final void removeLocalRenderer(VideoRenderer renderer) {
        Optional<LocalMedia> optional = this.connection.getLocalMedia();
        if (optional.isPresent()) {
            optional.get().removeRenderer(renderer);
        }
    }

    public final void setRemoteAudioEnabled(boolean audioEnabled) {
        Optional<RemoteMedia> optional = this.connection.getRemoteMedia();
        if (optional.isPresent())
            optional.get().setAudioEnabled(audioEnabled);
    }

     public final ListenableFuture<String> getLocalDescription() {
        return this.connection.getLocalDescription();
    }

    public final void removeRemoteRenderer(VideoRenderer renderer) {
        Optional<RemoteMedia> remoteMedia = this.connection.getRemoteMedia();
        if (remoteMedia.isPresent()) {
            remoteMedia.get().removeRenderer(renderer);
        }
    }

    /**
     * Releases native resources; the connection is not usable afterwards.
     */
    protected final void dispose() {
        this.connection.release();
        this.disposed = true;
    }

    /**
     * Stats stop first, so no report is requested from a closing connection.
     */
    public final ListenableFuture<Void> close() {
        this.statsCollector.stop();
        log.info("going to close peerConnection");
        return this.connection.close();
    }

    /**
     * Reports enabled when there is no local media or no audio track, so the default means "not
     * muted".
     */
    public final boolean isAudioEnabled() {
        Optional<LocalMedia> localMedia = connection.getLocalMedia();
        if (localMedia.isPresent()) {
            Optional<AudioTrack> audioTrack = localMedia.get().getAudioTrack();
            return !audioTrack.isPresent() || audioTrack.get().enabled();
        }

        return true;
    }

    public final boolean isVideoActive() {
        Optional<LocalMedia> localMedia = connection.getLocalMedia();
        return localMedia.isPresent() && localMedia.get().isVideoActive();
    }

    public final boolean isRemoteVideoActive() {
        Optional<RemoteMedia> optional = this.connection.getRemoteMedia();
        return optional.isPresent() && optional.get().isVideoActive();
    }

    /**
     * Switches only while video is active and a capturer exists; sendVideo is updated in every
     * case where local media exists.
     */
    public final void toggleCamera() {
        Optional<LocalMedia> optional = connection.getLocalMedia();
        if (optional.isPresent()) {
            LocalMedia localMedia = optional.get();
            if (localMedia.cameraCapturer.isPresent() && localMedia.isVideoActive()) {
                localMedia.frontCamera = !localMedia.frontCamera;
                localMedia.cameraCapturer.get().switchCamera(null);
            }
            callController.sendVideo = isFrontCamera();
        }
    }

    public final boolean isFrontCamera() {
        Optional<LocalMedia> optional = this.connection.getLocalMedia();
        return optional.isPresent() && optional.get().frontCamera;
    }

     /**
      * Stats start before connecting so that reports cover the whole call.
      */
     public final ListenableFuture<Void> connect() {
        log.info("create peerConnection");
        this.statsCollector.start(this.connection);
        return this.connection.connect(this.callController);
    }
}
