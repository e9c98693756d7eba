/*
 * Wraps the remote stream, which starts absent and arrives later through setStream. setStream
 * attaches a renderer remembered beforehand and applies the video flag. dispose detaches the
 * renderer and drops the stream.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Optional;

import org.webrtc.MediaStream;

public final class RemoteMediaStream extends MediaStreamWrapper {
    public Optional<MediaStream> stream = Optional.absent();

    public RemoteMediaStream(ListeningExecutorService executor) {
        super(executor);
    }

    @Override
    public final com.google.common.base.Optional<org.webrtc.MediaStream> getStream() {
        return stream;
    }

    public final void setStream(MediaStream stream, boolean videoEnabled) {
        this.stream = Optional.of(stream);
        if (renderer.isPresent()) {
            addRenderer(renderer.get());
        }
        setVideoEnabled(videoEnabled);
    }

    public final void dispose() {
        if (this.renderer.isPresent()) {
            // This runs before the stream is cleared, because removal finds the video track
            // through it.
            removeRenderer(this.renderer.get());
        }
        stream = com.google.common.base.Optional.absent();
    }
}
