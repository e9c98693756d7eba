package com.ralvera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;

/**
 * The native side of libjingle (its library loads only on Android), played in tests: a peer
 * connection answers each description with a made-up SDP, and once it holds a local and a remote
 * description it reports one local candidate, and a connected ICE state once a remote candidate is added too. Everything above these
 * methods is the app's and libjingle's own Java.
 */
public final class WebRtcShadows {
    public static final Class<?>[] ALL = {Factory.class, Connection.class, Stream.class, Track.class, Source.class};

    private WebRtcShadows() {
    }

    static String sdp(SessionDescription.Type type) {
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=" + type.canonicalForm() + "\r\nm=audio 9 RTP/SAVPF 111 103\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n";
    }

    @Implements(value = org.webrtc.PeerConnectionFactory.class, isInAndroidSdk = false)
    public static class Factory {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected static boolean initializeAndroidGlobals(Object context, boolean audio, boolean video, boolean hwAcceleration, Object renderEglContext) {
            return true;
        }

        @Implementation
        protected PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
                                                      PeerConnection.Observer observer) {
            PeerConnection peer = ReflectionHelpers.callConstructor(PeerConnection.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L), ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ((Connection) Shadow.extract(peer)).observer = observer;
            return peer;
        }

        @Implementation
        protected MediaStream createLocalMediaStream(String label) {
            return new MediaStream(1L);
        }

        @Implementation
        protected AudioSource createAudioSource(MediaConstraints constraints) {
            return new AudioSource(1L);
        }

        @Implementation
        protected AudioTrack createAudioTrack(String id, AudioSource source) {
            return new AudioTrack(1L);
        }

        @Implementation
        protected void dispose() {
        }
    }

    @Implements(value = PeerConnection.class, isInAndroidSdk = false)
    public static class Connection {
        PeerConnection.Observer observer;
        SessionDescription local;
        SessionDescription remote;
        boolean connected;
        boolean gathered;
        boolean remoteCandidate;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(SessionDescription.Type.OFFER)));
        }

        @Implementation
        protected void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(SessionDescription.Type.ANSWER)));
        }

        @Implementation
        protected void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
            local = description;
            described(sdpObserver);
        }

        @Implementation
        protected void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
            remote = description;
            described(sdpObserver);
        }

        private void described(SdpObserver sdpObserver) {
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
            if (local != null && remote != null && !gathered) {
                gathered = true;
                observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host"));
            }
            connect();
        }

        private void connect() {
            if (local != null && remote != null && remoteCandidate && !connected) {
                connected = true;
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
            }
        }

        @Implementation
        protected SessionDescription getLocalDescription() {
            return local;
        }

        @Implementation
        protected SessionDescription getRemoteDescription() {
            return remote;
        }

        @Implementation
        protected PeerConnection.SignalingState signalingState() {
            if (local == null && remote == null || local != null && remote != null) {
                return PeerConnection.SignalingState.STABLE;
            }
            return local != null ? PeerConnection.SignalingState.HAVE_LOCAL_OFFER : PeerConnection.SignalingState.HAVE_REMOTE_OFFER;
        }

        @Implementation
        protected boolean addStream(MediaStream stream) {
            return true;
        }

        @Implementation
        protected boolean addIceCandidate(IceCandidate candidate) {
            remoteCandidate = true;
            connect();
            return true;
        }

        @Implementation
        protected boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
            return false;
        }

        @Implementation
        protected void dispose() {
        }
    }

    @Implements(value = MediaStream.class, isInAndroidSdk = false)
    public static class Stream {
        @RealObject
        MediaStream real;

        @Implementation
        protected boolean addTrack(AudioTrack track) {
            return real.audioTracks.add(track);
        }

        @Implementation
        protected void dispose() {
        }
    }

    @Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
    public static class Track {
        boolean enabled = true;

        @Implementation
        protected boolean enabled() {
            return enabled;
        }

        @Implementation
        protected boolean setEnabled(boolean enable) {
            enabled = enable;
            return true;
        }

        @Implementation
        protected void dispose() {
        }
    }

    @Implements(value = org.webrtc.MediaSource.class, isInAndroidSdk = false)
    public static class Source {
        @Implementation
        protected void dispose() {
        }
    }
}
