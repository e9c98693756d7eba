/*
 * Holds the settings for one WebRTC call and turns them into WebRTC media constraints and ICE
 * servers. The constructor fixes the video, offer and optional constraints and maps the given ICE
 * server entries to WebRTC ones. It also picks the signaling transport, defaulting to JSON. The
 * builder is a plain set of public fields, and build passes them straight to the constructor.
 * Voice, video, speaker and camera flags stay mutable afterwards, while the constraints are built
 * once from the values seen at construction.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.calls.session.Signaling;

import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaConstraints.KeyValuePair;
import org.webrtc.PeerConnection;

public final class CallParameters {

    /**
     * Shared stateless mapper from the app's ICE server entries to WebRTC IceServer objects.
     */
    private static final Function<ServerInfoProvider.IceServer, PeerConnection.IceServer> ICE_SERVER_MAPPER = new IceServerMapper();

    public final boolean initiator;
    public boolean localVoiceOn;
    public boolean localVideoOn;
    public boolean speakerOn;
    public boolean useFrontCamera;
    public final int establishmentTimeout;
    public final int reconnectTimeout;
    final Signaling.Transport signalingTransport;
    public List<PeerConnection.IceServer> iceServers = ImmutableList.of();
    public final MediaConstraints optionalConstraints;
    public final MediaConstraints offerConstraints;
    public final MediaConstraints videoConstraints;
    public final MediaConstraints extraConstraints = new MediaConstraints();
    public boolean iceRestart;

    public CallParameters(boolean initiator, boolean localVoiceOn, boolean localVideoOn, boolean useFrontCamera, int establishmentTimeout, int reconnectTimeout, Iterable<ServerInfoProvider.IceServer> iceServers, Signaling.Transport preferredSignalingTransport) {
        // Video is pinned to exactly 640x480, since each minimum equals its maximum, with a frame
        // rate between 10 and 20 and an aspect ratio of at most 4:3.
        videoConstraints = new MediaConstraints();
        videoConstraints.mandatory.add(new KeyValuePair("maxAspectRatio", "4:3"));
        videoConstraints.mandatory.add(new KeyValuePair("maxWidth", "640"));
        videoConstraints.mandatory.add(new KeyValuePair("minWidth", "640"));
        videoConstraints.mandatory.add(new KeyValuePair("maxHeight", "480"));
        videoConstraints.mandatory.add(new KeyValuePair("minHeight", "480"));
        videoConstraints.mandatory.add(new KeyValuePair("maxFrameRate", "20"));
        videoConstraints.mandatory.add(new KeyValuePair("minFrameRate", "10"));

        this.initiator = initiator;
        this.localVideoOn = localVideoOn;
        this.localVoiceOn = localVoiceOn;
        this.useFrontCamera = useFrontCamera;
        // A video call starts on the loudspeaker, an audio call on the earpiece.
        this.speakerOn = localVideoOn;

        // Each entry goes through ICE_SERVER_MAPPER and the results are copied into an immutable
        // list, so later changes to the source iterable do not show here.
        this.iceServers = ImmutableList.copyOf(CollectionUtils.transform(iceServers, ICE_SERVER_MAPPER));
        this.establishmentTimeout = establishmentTimeout;
        this.reconnectTimeout = reconnectTimeout;

        optionalConstraints = new MediaConstraints();
        optionalConstraints.optional.add(new KeyValuePair("RtpDataChannels", "false"));
        optionalConstraints.optional.add(new KeyValuePair("DtlsSrtpKeyAgreement", "false"));

        offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(new KeyValuePair("OfferToReceiveAudio", "true"));
        // Taken from localVideoOn at construction, and switching localVideoOn later does not
        // update it. Example: an audio call offers to receive audio but not video.
        offerConstraints.mandatory.add(new KeyValuePair("OfferToReceiveVideo", String.valueOf(this.localVideoOn)));

        // A null preferred transport falls back to JSON.
        signalingTransport = Optional.fromNullable(preferredSignalingTransport).or(Signaling.Transport.JSON);
    }

    public static CallParametersBuilder builder() {
        return new CallParametersBuilder();
    }

    /**
     * Mutable holder of constructor arguments.
     */
    public static final class CallParametersBuilder {
        /**
         * Fields start at false, zero and null unless set, and build does not check them.
         */
        public boolean initiator;
        public boolean localVoiceOn;
        public boolean localVideoOn;
        public boolean useFrontCamera;
        public int callEstablishmentTimeout;
        public int callReconnectTimeout;
        public Iterable<ServerInfoProvider.IceServer> iceServers;
        public Signaling.Transport preferredSignalingTransport;

        CallParametersBuilder() {}

        public CallParameters build() {
            return new CallParameters(initiator, localVoiceOn, localVideoOn, useFrontCamera, callEstablishmentTimeout, callReconnectTimeout, iceServers, preferredSignalingTransport);
        }

        @Override
        public String toString() {
            return "CallingParameters.Builder(initiator=" + initiator + ", localVoiceOn=" + localVoiceOn + ", localVideoOn=" + localVideoOn
                    + ", useFrontCamera=" + useFrontCamera + ", callEstablishmentTimeout=" + callEstablishmentTimeout + ", callReconnectTimeout=" + callReconnectTimeout
                    + ", iceServers=" + iceServers + ", preferredSignalingTransport=" + preferredSignalingTransport + ")";
        }
    }

    static final class IceServerMapper implements Function<ServerInfoProvider.IceServer, PeerConnection.IceServer> {

        private IceServerMapper() {}

        @Override
        public PeerConnection.IceServer apply(ServerInfoProvider.IceServer from) {
            // Copies the server URI as a string, plus the username and password from the entry's
            // credentials.
            return new PeerConnection.IceServer(from.serverURI.toString(), from.credentials.username, from.credentials.password);
        }

    }

}
