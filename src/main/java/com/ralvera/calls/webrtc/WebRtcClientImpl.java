/*
 * Keeps one process-wide WebRTC client that owns a factory and peer connection at a time and turns
 * callback-based SDP operations into ListenableFutures. createPeerConnection must run first,
 * because createLocalSDP and setRemoteDescription use the connection and signaling parameters it
 * stores. For the local SDP, createOffer or createAnswer leads to onCreateSuccess, which moves
 * ISAC/16000 first and sets it as local description. The future completes only when ICE gathering
 * reaches COMPLETE. The remote future completes in onSetSuccess. ICE connection changes are copied
 * into the shared ConnectionState and broadcast. closePeerConnection disposes everything and
 * cancels pending futures.
 */
package com.ralvera.calls.webrtc;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Try;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRtcClientImpl implements WebRtcClient {
	private static final Logger log = LoggerFactory.getLogger(WebRtcClientImpl.class);

	/**
	 * Holds the singleton; compareAndSet lets concurrent getInstance calls agree on one instance.
	 */
	private static final AtomicReference<WebRtcClientImpl> instance = new AtomicReference<>();

	private PeerConnectionFactory peerConnectionFactory;
	private PeerConnection peerConnection;
	private WebRtcSignalingParameters signalingParameters;
	private SettableFuture<SessionDescription> createSdpTask;
	private SettableFuture<Boolean> setSdpTask;
	private WebRtcMediaStream localMediaStream;

	private final WebRtcClient.ConnectionState connectionState = new WebRtcClient.ConnectionState();
	public ObservableSupport<WebRtcClient.ConnectionState> observableSupport = ObservableSupport.of(connectionState);

	private final PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver();
	private final SDPObserver sdpObserver = new SDPObserver();

	/**
	 * If another thread registers its client first, that one is returned instead. If initialize
	 * returns false, the new client is still returned but not stored, so the next call tries
	 * again.
	 */
	public static WebRtcClient getInstance(Context context) {
		WebRtcClientImpl client = instance.get();
		if (client == null) {
			client = new WebRtcClientImpl();
			if (client.initialize(context)) {
				if (!instance.compareAndSet(null, client)) {
					client = instance.get();
				}
			}
		}
		return client;
	}

	private boolean initialize(Context context) {
		return PeerConnectionFactory.initializeAndroidGlobals(context, true, false, false, null);
	}

	@Override
	public PeerConnection createPeerConnection(WebRtcSignalingParameters signalingParameters) {
		// Overwrites the previous factory, stream and connection, so closePeerConnection should
		// run before calling this again.
		this.signalingParameters = signalingParameters;

		peerConnectionFactory = new PeerConnectionFactory();
		localMediaStream = new WebRtcMediaStream(peerConnectionFactory);
		peerConnection = peerConnectionFactory.createPeerConnection(
				signalingParameters.getIceServers(), signalingParameters.getMediaConstraints(), peerConnectionObserver);

		// The local audio stream is attached before any offer or answer is created, so the SDP
		// includes it.
		peerConnection.addStream(localMediaStream.getMediaStream());

		return peerConnection;
	}

	@Override
	public ListenableFuture<SessionDescription> createLocalSDP() {
		ListenableFuture<SessionDescription> result;
		// Creation runs once per connection. The task field stays set after it completes, so a
		// second call fails at once until closePeerConnection clears it. The initiator creates an
		// offer, the other side an answer.
		if (createSdpTask == null) {
			createSdpTask = SettableFuture.create();
			if (signalingParameters.isInitiator()) {
				peerConnection.createOffer(sdpObserver, signalingParameters.getMediaConstraints());
			} else {
				peerConnection.createAnswer(sdpObserver, signalingParameters.getMediaConstraints());
			}
			result = createSdpTask;
		} else {
			result = Futures.immediateFailedFuture(new Try.Failure("already have sdp creation task"));
		}
		return result;
	}

	@Override
	public ListenableFuture<Boolean> setRemoteDescription(String description, String type) {
		ListenableFuture<Boolean> result;
		// Also runs once per connection. type must be a canonical SDP type name such as "offer" or
		// "answer".
		if (setSdpTask == null) {
			setSdpTask = SettableFuture.create();
			SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), description);
			peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
			result = setSdpTask;
		} else {
			result = Futures.immediateFailedFuture(new Try.Failure("already have set remote sdp task"));
		}
		return result;
	}

	@Override
	public void closePeerConnection() {
		// The connection is closed and disposed before the factory that created it. Cancelling
		// resolves any waiting callers, and nulling the task fields allows a fresh SDP exchange
		// after the next createPeerConnection.
		if (peerConnection != null) {
			peerConnection.close();
			peerConnection.dispose();
			peerConnection = null;
		}
		if (peerConnectionFactory != null) {
			peerConnectionFactory.dispose();
			peerConnectionFactory = null;
		}
		if (createSdpTask != null) {
			createSdpTask.cancel(true);
			createSdpTask = null;
		}
		if (setSdpTask != null) {
			setSdpTask.cancel(true);
			setSdpTask = null;
		}
	}

	// Mangle SDP to prefer ISAC/16000 over other audio codecs.
	private static String preferCodec(String sdpDescription) {
		// Splitting on \n leaves any \r on each line, which is why the pattern allows a trailing
		// \r. The scan stops as soon as both the first m=audio line and an ISAC/16000 payload
		// number are found.
		String[] lines = sdpDescription.split("\n");
		int mLineIndex = -1;
		String isac16kRtpMap = null;
		Pattern isac16kPattern =
				Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
		for (int i = 0;
			 (i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null);
			 ++i) {
			if (lines[i].startsWith("m=audio ")) {
				mLineIndex = i;
				continue;
			}
			Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
			if (isac16kMatcher.matches()) {
				isac16kRtpMap = isac16kMatcher.group(1);
			}
		}
		if (mLineIndex == -1) {
			log.debug("No m=audio line, so can't prefer iSAC");
			return sdpDescription;
		}
		if (isac16kRtpMap == null) {
			log.debug("No ISAC/16000 line, so can't prefer iSAC");
			return sdpDescription;
		}
		// Example: "m=audio 9 RTP/SAVPF 111 103" with "a=rtpmap:103 ISAC/16000" becomes "m=audio 9
		// RTP/SAVPF 103 111 ": the first three fields are kept, then 103, then the rest without
		// 103. A trailing space is left.
		String[] origMLineParts = lines[mLineIndex].trim().split(" ");
		StringBuilder newMLine = new StringBuilder();
		int origPartIndex = 0;
		// Format is: m=<media> <port> <proto> <fmt> ...
		newMLine.append(origMLineParts[origPartIndex++]).append(' ');
		newMLine.append(origMLineParts[origPartIndex++]).append(' ');
		newMLine.append(origMLineParts[origPartIndex++]).append(' ');
		newMLine.append(isac16kRtpMap).append(' ');
		for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
			if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
				newMLine.append(origMLineParts[origPartIndex]).append(' ');
			}
		}
		// trim() removed any \r, so it is added back. The rebuilt SDP always ends with \n, even if
		// the input did not.
		lines[mLineIndex] = newMLine.toString() + (lines[mLineIndex].endsWith("\r") ? "\r" : "");
		StringBuilder newSdpDescription = new StringBuilder();
		for (String line : lines) {
			newSdpDescription.append(line).append('\n');
		}
		return newSdpDescription.toString();
	}

	@Override
	public void addObserver(Observer<? super WebRtcClient.ConnectionState> observer) {
		this.observableSupport.addObserver(observer);
	}

	@Override
	public WebRtcMediaStream getLocalMediaStream() {
		return localMediaStream;
	}

	@Override
	public void notifyObservers() {
		this.observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return this.observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super WebRtcClient.ConnectionState> observer) {
		this.observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		this.observableSupport.removeObservers();
	}

	private class PeerConnectionObserver implements PeerConnection.Observer {

		@Override
		public void onSignalingChange(PeerConnection.SignalingState signalingState) {
			log.info("Signaling state changed to {}", signalingState.name());
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
			log.info("ICE Connection state changed to {}", iceConnectionState.name());
			// The shared state is updated before notifying, so observers read the new value from
			// it.
			connectionState.setState(iceConnectionState);
			notifyObservers();
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
			log.info("ICE gathering state changed to {}", iceGatheringState.name());
			// Fields are read once into locals so the null check and the use see the same values.
			// If no local description exists yet, the task stays pending.
			if (PeerConnection.IceGatheringState.COMPLETE.equals(iceGatheringState)) {
				PeerConnection connection = peerConnection;
				SettableFuture<SessionDescription> task = createSdpTask;
				if (connection == null || task == null) {
					return;
				}
				SessionDescription sessionDescription = connection.getLocalDescription();
				if (sessionDescription != null) {
					task.set(sessionDescription);
				}
			}
		}

		@Override
		public void onIceCandidate(IceCandidate iceCandidate) {
			log.info("new ICE Candidate: {}", iceCandidate.sdp);
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			log.info("ICE connection receiving: {}", receiving);
		}

		public void onError() {
			// TODO handle error
			log.error("PeerConnection error!");
		}

		@Override
		public void onAddStream(MediaStream mediaStream) {
			log.info("Stream added");
		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {
			mediaStream.audioTracks.getFirst().dispose();
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			CodeStyle.stub("Not supposed to use data channels!");
		}

		@Override
		public void onRenegotiationNeeded() {
			log.info("Renegotiation needed event");
		}
	}

	/**
	 * One instance serves creating the SDP, setting the local description and setting the remote
	 * description. The set callbacks therefore can't tell which set finished.
	 */
	private class SDPObserver implements SdpObserver {

		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			log.info("{} created successfully", sdp.type);
			// The description is rewritten by preferCodec and set locally with this same observer,
			// so its result arrives in onSetSuccess or onSetFailure.
			SessionDescription sessionDescription = new SessionDescription(sdp.type, preferCodec(sdp.description));
			peerConnection.setLocalDescription(this, sessionDescription);
		}

		@Override
		public void onSetSuccess() {
			log.info("session description set successfully. Initiator: {}", signalingParameters.isInitiator());
			// Also reached after the local description is set, so a pending setSdpTask completes
			// on whichever set succeeds first.
			if (setSdpTask != null) {
				setSdpTask.set(true);
			}
			// On the answering side, a successful remote set with no local description yet is only
			// logged. The caller must still call createLocalSDP.
			if (!signalingParameters.isInitiator() && peerConnection.getLocalDescription() == null) {
				log.info("answer can be created");
			}
		}

		@Override
		public void onCreateFailure(String error) {
			log.error("SDP creation error {}", error);
			if (createSdpTask != null) {
				createSdpTask.setException(new Try.Failure(error));
			}
		}

		@Override
		public void onSetFailure(String error) {
			log.error("SDP setting error {}", error);
			// Both pending futures fail, since this callback can't tell whether the local or the
			// remote set failed.
			if (setSdpTask != null) {
				setSdpTask.setException(new Try.Failure(error));
			}
			if (createSdpTask != null) {
				createSdpTask.setException(new Try.Failure(error));
			}
		}
	}
}
