/*
 * Wraps one local media stream holding a single audio track created with empty constraints. Mute
 * is the inverse of that track's enabled flag.
 */
package com.ralvera.calls.webrtc;

import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class WebRtcMediaStream {
	private static final String MEDIA_STREAM_ID = "ARDAMS";
	private static final String AUDIO_TRACK_ID = "ARDAMSa0";

	private final MediaStream mediaStream;

	public WebRtcMediaStream(PeerConnectionFactory peerConnectionFactory) {
		mediaStream = peerConnectionFactory.createLocalMediaStream(MEDIA_STREAM_ID);
		mediaStream.addTrack(peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID,
				peerConnectionFactory.createAudioSource(new MediaConstraints())));
	}

	/**
	 * Reports not muted when there is no audio track.
	 */
	public boolean isMuted() {
		AudioTrack audioTrack = getAudioTrack();
		return audioTrack != null && !audioTrack.enabled();
	}

	private AudioTrack getAudioTrack() {
		List<AudioTrack> audioTracks;
		// Returns the first audio track, or null when the list is null or empty.
		return ((audioTracks = mediaStream.audioTracks) != null && !audioTracks.isEmpty()) ? audioTracks.get(0) : null;
	}

	public void setMute(boolean mute) {
		AudioTrack audioTrack = getAudioTrack();
		// Without an audio track, this does nothing.
		if (audioTrack != null) {
			audioTrack.setEnabled(!mute);
		}
	}

	public MediaStream getMediaStream() {
		return mediaStream;
	}
}
