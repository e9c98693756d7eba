/*
 * Base for the local and remote stream wrappers. Subclasses supply the stream through getStream,
 * and each track operation looks up the first video or audio track on every call, doing nothing
 * when the stream or track is absent. Adding or removing a renderer is posted to
 * backgroundExecutor, wrapped in SerialTask so that it runs through this instance's
 * SynchronizedExecutor. The renderer field remembers the last renderer even with no track, so a
 * subclass can attach it once a stream appears.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Optional;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public abstract class MediaStreamWrapper {
    private final SynchronizedExecutor executor = SynchronizedExecutor.create();
    private final ListeningExecutorService backgroundExecutor;

    /**
     * Set by addRenderer even when no video track exists yet; RemoteMediaStream.setStream
     * reattaches it from here.
     */
    protected Optional<VideoRenderer> renderer = Optional.absent();

    static {
        // Runs once when the class loads, before any wrapper is built.
        PeerConnectionBase.initialize();
    }

    protected MediaStreamWrapper(ListeningExecutorService backgroundExecutor) {
        this.backgroundExecutor = backgroundExecutor;
    }

    public abstract com.google.common.base.Optional<MediaStream> getStream();

    private Optional<VideoTrack> getVideoTrack() {
        Optional<MediaStream> stream = getStream();
        if (stream.isPresent()) {
            List<VideoTrack> videoTracks = stream.get().videoTracks;

            // The track list may be null or empty; both give absent.
            if ((videoTracks != null) && (!videoTracks.isEmpty())) {
                return Optional.of(videoTracks.get(0));
            }
        }
        return Optional.absent();
    }

    public final void addRenderer(VideoRenderer renderer) {
        Optional<VideoTrack> videoTrack = getVideoTrack();
        if (videoTrack.isPresent()) {
            // Only the track lookup happens on the caller's thread; attaching the renderer happens
            // later on the background executor.
            backgroundExecutor.execute(new SerialTask(new AddRendererTask(videoTrack.get(), renderer)));
        }
        this.renderer = Optional.of(renderer);
    }

    public final void setAudioEnabled(boolean enabled) {
        Optional<AudioTrack> audioTrack = getAudioTrack();
        if (audioTrack.isPresent()) {
            audioTrack.get().setEnabled(enabled);
        }
    }

    public final void removeRenderer(VideoRenderer renderer) {
        // Only the remembered renderer is removed; any other renderer is ignored, and
        // ObjectUtils.equals tolerates nulls on either side.
        if (this.renderer.isPresent() && ObjectUtils.equals(renderer, this.renderer.get())) {
            Optional<VideoTrack> videoTrack = getVideoTrack();
            if (videoTrack.isPresent()) {
                backgroundExecutor.execute(new SerialTask(new RemoveRendererTask(videoTrack.get(), renderer)));
            }
            this.renderer = Optional.absent();
        }
    }

    /**
     * Not final so LocalMediaStream can also stop and restart its video source.
     */
    public void setVideoEnabled(boolean enabled) {
        Optional<VideoTrack> videoTrack = getVideoTrack();
        if (videoTrack.isPresent()) {
            videoTrack.get().setEnabled(enabled);
        }
    }

    public final boolean isVideoEnabled() {
        Optional<VideoTrack> videoTrack = getVideoTrack();
        // Gives false when there is no stream or no video track.
        return videoTrack.isPresent() && videoTrack.get().enabled();
    }

    public final Optional<AudioTrack> getAudioTrack() {
        Optional<MediaStream> stream = getStream();
        if (stream.isPresent()) {
            List<AudioTrack> audioTracks = stream.get().audioTracks;
            if ((audioTracks != null) && (!audioTracks.isEmpty())) {
                return Optional.of(audioTracks.get(0));
            }
        }
        return Optional.absent();
    }

    /**
     * An inner class, so it can reach this wrapper's executor field.
     */
    final class SerialTask implements Runnable {
        private final Runnable task;

        public SerialTask(Runnable task) {
            this.task = task;
        }

        @Override public final void run() {
            executor.run(task);
        }
    }

    /**
     * Captures the track at posting time, so it still uses that track if the stream changes before
     * it runs.
     */
    static final class AddRendererTask implements Runnable {
        private final VideoTrack track;
        private final VideoRenderer renderer;

        public AddRendererTask(VideoTrack track, VideoRenderer renderer) {
            this.track = track;
            this.renderer = renderer;
        }

        @Override public final void run() {
            track.addRenderer(renderer);
        }
    }

    static final class RemoveRendererTask implements Runnable {
        private final VideoTrack track;
        private final VideoRenderer renderer;

        public RemoveRendererTask(VideoTrack track, VideoRenderer renderer) {
            this.track = track;
            this.renderer = renderer;
        }

        @Override public final void run() {
            track.removeRenderer(renderer);
        }
    }
}
