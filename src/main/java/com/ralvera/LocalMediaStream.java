/*
 * Builds the local stream from a PeerConnectionFactory: it always has an audio track, and it gets
 * a video track when CallParameters ask for local video and a camera capturer can be created. The
 * camera is the front or back one per useFrontCamera, then the other one, then the first listed
 * device. setVideoEnabled extends the base toggle to stop or restart the video source, and
 * videoStopped makes each stop or restart happen once per change of state. dispose stops video,
 * detaches the renderer and drops the stream.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class LocalMediaStream extends MediaStreamWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(LocalMediaStream.class);

    public Optional<MediaStream> stream = Optional.absent();
    public Optional<VideoCapturerAndroid> capturer = Optional.absent();
    public Optional<VideoSource> videoSource = Optional.absent();
    public Optional<AudioSource> audioSource = Optional.absent();
    public boolean useFrontCamera;

    /**
     * Starts false and turns true only after a stop, so restart is only called on a source that
     * was stopped.
     */
    private boolean videoStopped;

    public LocalMediaStream(PeerConnectionFactory factory, CallParameters cws, ListeningExecutorService executor) {
        super(executor);

        useFrontCamera = cws.useFrontCamera;

        MediaStream lMS = factory.createLocalMediaStream("ARDAMS");
        audioSource = Optional.of(factory.createAudioSource(cws.extraConstraints));
        AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource.get());
        lMS.addTrack(audioTrack);

        if (cws.localVideoOn) {
            ImmutableSet<String> deviceNames = ImmutableSet.copyOf(VideoCapturerAndroid.getDeviceNames());

            // With no camera the stream keeps only its audio track, and videoSource stays absent.
            if (deviceNames.isEmpty()) {
                LOG.warn("No camera on device. Switch to audio only call.");
            }
            else {
                LOG.info("Detected cameras: {}", deviceNames);
                // preferred camera first, then the opposite one, then any camera
                String camerraName = CollectionUtils.findFirstOrAbsent(deviceNames, Predicates.equalTo(cameraName(useFrontCamera))).
                        or(CollectionUtils.findFirstOrAbsent(deviceNames, Predicates.equalTo(cameraName(!useFrontCamera)))).
                        or(CollectionUtils2.firstOrAbsent(deviceNames)).orNull();

                // The capturer may come back null. Then the stream stays audio-only and the video
                // toggles below touch no source.
                this.capturer = Optional.fromNullable(VideoCapturerAndroid.create(camerraName, null));
                if (capturer.isPresent()) {
                    videoSource = Optional.of(factory.createVideoSource(capturer.get(), cws.videoConstraints));
                    VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource.get());
                    videoTrack.setEnabled(cws.localVideoOn);
                    lMS.addTrack(videoTrack);
                }
            }
        }
        // Assigned before the toggles below, because the base class finds tracks through
        // getStream.
        stream = Optional.of(lMS);

        LOG.info("local media stream: video: {}, voice: {}", cws.localVideoOn, cws.localVoiceOn);
        setAudioEnabled(cws.localVoiceOn);
        // With video on, videoStopped is false, so nothing restarts. With video off, videoSource
        // is absent, so nothing stops.
        setVideoEnabled(cws.localVideoOn);
    }

    private static String cameraName(boolean front) {
        return front ? VideoCapturerAndroid.getNameOfFrontFacingDevice() : VideoCapturerAndroid.getNameOfBackFacingDevice();
    }

    @Override
    public final com.google.common.base.Optional<org.webrtc.MediaStream> getStream() {
        return this.stream;
    }

    @Override public final void setVideoEnabled(boolean enabled) {
        super.setVideoEnabled(enabled);
        if (enabled) {
            if (videoSource.isPresent() && videoStopped) {
                LOG.info("Restart video source.");
                videoSource.get().restart();
                videoStopped = false;
            }
        }
        else {
            if (videoSource.isPresent() && !videoStopped) {
                LOG.info("Stop video source.");
                videoSource.get().stop();
                videoStopped = true;
            }
        }
    }

    public final void dispose() {
        setVideoEnabled(false);
        // The renderer is removed while the stream is still set, because removeRenderer finds the
        // video track through getStream.
        if (this.renderer.isPresent()) {
            removeRenderer(this.renderer.get());
        }
        this.stream = com.google.common.base.Optional.absent();
    }
}
