/*
 * Wraps a native WebRTC peer connection behind futures, listeners and observers. initiate() must
 * run first: it stores the call parameters and builds the connection on the executor, and close()
 * tears it down the same way. SDP work goes through one shared SdpHandler: createLocalDescription
 * and setRemoteDescription each keep a single pending SettableFuture, which the handler's create
 * and set callbacks complete or fail. The handler also moves ISAC to the front of the audio
 * payload list, then either applies the local description at once or holds it until
 * applyLocalDescription. PeerObserver forwards local ICE candidates to listeners, ICE state to
 * observers, and remote streams to the remote media wrapper.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.utils.observers.Observer;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.limit;
import static com.google.common.collect.Sets.filter;
import static com.ralvera.GeneralUtils.describeThrowable;
import static com.ralvera.GeneralUtils.nullVoid;
import static com.ralvera.Exceptions.unsupported;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;
import org.webrtc.StatsObserver;

public abstract class PeerConnectionBase implements PeerConnectionApi {
	/**
	 * CloseRunnable logs through this same field as WebRtcPeerConnection.log.
	 */
	static final Logger log = LoggerFactory.getLogger(WebRtcPeerConnection.class);
	/**
	 * Used by getSignalingState so the state is read only when a connection exists.
	 */
	private static final Function<PeerConnection, SignalingState> signalingStateFunction = new Function<PeerConnection, PeerConnection.SignalingState>() {
		@Override
		public SignalingState apply(PeerConnection s) {
			return s.signalingState();
		}
	};

	/**
	 * Starts at NEW; onIceConnectionChange pushes each new state to the registered observers.
	 */
	private final ObservableValue2<IceConnectionState> iceStateSubject = ObservableValue2.of(IceConnectionState.NEW);
	Optional<LocalMediaStream> localMedia = Optional.absent();
	Optional<RemoteMediaStream> remoteMedia = Optional.absent();
	PeerConnection peerConnection;
	PeerConnectionFactory factory;
	/**
	 * Null when no remote description is pending; completed or failed by SdpHandler and reset to
	 * null only by close().
	 */
	SettableFuture<Void> setRemoteFuture;
	/**
	 * Same lifecycle for local SDP creation; completed with the SDP text once a local description
	 * has been set.
	 */
	SettableFuture<String> createSdpFuture;

	// Local description kept back while deferring, applied later by setLocalDescription()
	private Optional<SessionDescription> pendingLocalDescription = Optional.absent();
	/**
	 * While true, an answerer keeps its created SDP in pendingLocalDescription instead of setting
	 * it; initiators never defer.
	 */
	boolean deferLocalDescription = true;
	/**
	 * Replaced with a new immutable set on every add or remove, so addLocalCandidate iterates a
	 * stable snapshot even if listeners change meanwhile.
	 */
	private Set<CandidateListener> listeners = ImmutableSet.of();

	CallParameters config;

	/**
	 * Runs initiation, close and the SDP requests off the caller's thread.
	 */
	final ListeningExecutorService executor;
	final SynchronizedExecutor taskQueue = SynchronizedExecutor.create();

	private final SdpHandler sdpHandler = new SdpHandler();

	final PeerObserver peerObserver = new PeerObserver();

	/**
	 * Loads WebRTC before any of its classes are used by this instance.
	 */
	protected PeerConnectionBase(ListeningExecutorService executor) {
		loadWebRtc();
		this.executor = executor;
	}

	@Override
	public final ListenableFuture<Void> initiate(CallParameters config) {
		// Must be stored before the task runs, because CreatePeerConnectionTask and SdpHandler
		// read config.
		this.config = config;
		// The tasks take the concrete WebRtcPeerConnection, so this object must be one.
		return executor.submit(new InitPeerTask((WebRtcPeerConnection) this));
	}

	@Override
	public final ListenableFuture<Void> setRemoteDescription(final @Nonnull String sdp, final @Nonnull String type){
		// Only one remote description per session. A second call fails at once until close()
		// clears setRemoteFuture. The future is completed by SdpHandler's set callbacks, or failed
		// here when there is no open connection.
		if (setRemoteFuture == null) {
			final SettableFuture<Void> future = setRemoteFuture = SettableFuture.create();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					SessionDescription description = new SessionDescription(Type.fromCanonicalForm(type), sdp);
					// A missing or closed connection fails the future here, since no SdpHandler
					// callback would ever come for it.
					if (peerConnection != null && peerConnection.signalingState() != SignalingState.CLOSED) {
						peerConnection.setRemoteDescription(sdpHandler, description);
					} else {
						future.setException(new IllegalStateException("peer connection is not open"));
					}
				}
			});
			return setRemoteFuture;
		} else {
			return Futures.immediateFailedFuture(new IllegalStateException("already have set remote sdp task"));
		}
	}

	@Override
	public final void addCandidateListener(CandidateListener listener) {
		// Builds a new set with the listener first; adding one already present leaves the set's
		// contents unchanged.
		listeners = ImmutableSet.<CandidateListener>builder().add(listener).addAll(listeners).build();
	}

	@Override
	public final void addIceConnectionObserver(final Observer<? super IceConnectionState> obs) {
		iceStateSubject.addObserver(obs);
	}

	protected void addLocalCandidate(IceCandidate candidate) {
		// Iterates the set held when the loop starts; listeners added or removed during delivery
		// apply from the next candidate.
		for (CandidateListener listener: listeners) {
			listener.onCandidate(candidate);
		}
	}

	@Override
	public final boolean requestStats(StatsObserver observer) {
		// False when no connection exists; otherwise whatever the native getStats call returns.
		return peerConnection != null && peerConnection.getStats(observer, null);
	}

	/**
	 * Hook called by SdpHandler.onSetSuccess once both local and remote descriptions are set; does
	 * nothing here.
	 */
	protected void onNegotiated() {
	}

	@Override
	public final void removeCandidateListener(CandidateListener l) {
		// Copies the set without l; removing a listener that is not present yields an equal copy.
		listeners = ImmutableSet.copyOf(filter(listeners, not(equalTo(l))));
	}

	@Override
	public final void removeIceConnectionObserver(final Observer<? super IceConnectionState> obs) {
		iceStateSubject.removeObserver(obs);
	}

	@Override
	public void addRemoteCandidate(IceCandidate remoteCandidate) {
		// Needs initiate() to have built the connection, since peerConnection is null before that
		// and after close().
		peerConnection.addIceCandidate(remoteCandidate);
	}

	@Override
	public final ListenableFuture<String> createLocalDescription() {
		log.info("creating local SDP");

		// Only one creation per session: a second call fails at once until close() clears
		// createSdpFuture.
		if (createSdpFuture == null) {
			createSdpFuture = SettableFuture.create();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The initiator creates an offer and the other side an answer, both with
					// offerConstraints; the result arrives in SdpHandler.onCreateSuccess.
					if (config.initiator) {
						peerConnection.createOffer(sdpHandler, config.offerConstraints);
					} else {
						peerConnection.createAnswer(sdpHandler, config.offerConstraints);
					}
				}
			});
			return createSdpFuture;
		} else {
			return Futures.immediateFailedFuture(new IllegalStateException("already have sdp creation task"));
		}
	}

	@Override
	public final void applyLocalDescription() {
		// Apply a pending local description, otherwise stop deferring the next one
		if (pendingLocalDescription.isPresent() && peerConnection != null) {
			peerConnection.setLocalDescription(sdpHandler, pendingLocalDescription.get());
		} else {
			deferLocalDescription = false;
		}
	}

	@Override
	public final ListenableFuture<Void> close() {
		// The returned future completes when CloseTask.call returns on the executor.
		return executor.submit(new CloseTask((WebRtcPeerConnection) this));
	}

	@Override
	public final Optional<LocalMediaStream> getLocalStream() {
		// Absent until the init task has run, and again after close().
		return localMedia;
	}

	@Override
	public final Optional<RemoteMediaStream> getRemoteStream() {
		return remoteMedia;
	}

	/**
	 * Empty here and not called by this class.
	 */
	public void flushLocalCandidates() {
	}

	/**
	 * Hook called after each successful set and each signaling change; empty here.
	 */
	protected void flushRemoteCandidates() {
	}

	public static void initialize() {
		loadWebRtc();
	}

	public static void loadWebRtc() {
		// Class.forName initializes PeerConnectionFactory; a missing class or native library is
		// logged rather than thrown, so construction continues.
		try {
			Class.forName(PeerConnectionFactory.class.getName());
		} catch (ClassNotFoundException e) {
			log.error("failed to load webrtc {}", describeThrowable(e));
		} catch (UnsatisfiedLinkError e) {
			log.error("webrtc library is missed, {}", describeThrowable(e));
		}
	}

	protected final SignalingState getSignalingState() {
		// Reports CLOSED when no connection exists, as before initiate() or after close().
		return Optional.fromNullable(peerConnection).transform(signalingStateFunction).or(SignalingState.CLOSED);
	}

	/**
	 * One observer for every create and set call, so each callback must work out which of the two
	 * futures is still pending.
	 */
	final class SdpHandler implements SdpObserver {

		@Override
		public final void onCreateFailure(String error) {
			log.error("SDP creation error {}", error);
			if (createSdpFuture != null) {
				createSdpFuture.setException(new IllegalStateException(error));
			}
		}

		@Override
		public final void onCreateSuccess(SessionDescription orig) {
			log.info("{} created successfully", orig.type);

			// Munge the SDP to prefer ISAC
			String sdpDescription = orig.description;
			String[] lines = sdpDescription.split("\n");
			int mLineIndex = -1;
			String isacPayloadType = null;
			// Captures the payload number of an ISAC 16 kHz rtpmap line; the optional carriage
			// return lets CRLF-separated SDP match.
			Pattern isacPattern = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");

			// Scans until both are known; until then each m=audio line seen replaces the stored
			// index.
			for (int i = 0; i < lines.length && (mLineIndex == -1 || isacPayloadType == null); ++i) {
				if (lines[i].startsWith("m=audio ")) {
					mLineIndex = i;
				} else {
					Matcher isacMatcher = isacPattern.matcher(lines[i]);
					if (isacMatcher.matches()) {
						isacPayloadType = isacMatcher.group(1);
					}
				}
			}

			// Move ISAC payload to first
			if (mLineIndex == -1) {
				log.debug("No m=audio line, so can't prefer iSAC");
			} else if (isacPayloadType == null) {
				log.debug("No ISAC/16000 line, so can't prefer iSAC");
			} else {
				// An m-line is "m=audio port proto payloads...". The first three tokens are kept,
				// ISAC's payload goes next, and the remaining payloads follow with ISAC removed.
				// Example: ISAC 103 turns "m=audio 9 RTP/SAVPF 111 103 104" into "m=audio 9
				// RTP/SAVPF 103 111 104".
				// The line's own "\r" is set aside, so the last payload compares and ISAC is not kept twice.
				String lineEnd = lines[mLineIndex].endsWith("\r") ? "\r" : "";
				List<String> origLineParts = asList(lines[mLineIndex].trim().split(" "));

				Predicate<String> isacFilter = not(equalTo(isacPayloadType));
				Iterable<String> newLineParts = concat(limit(origLineParts, 3), singleton(isacPayloadType),
						from(origLineParts).skip(3).filter(isacFilter));

				lines[mLineIndex] = StringUtils2.join(newLineParts, ' ') + lineEnd;
				// split dropped the trailing newline, so one is appended again.
				sdpDescription = StringUtils2.join(lines, "\n") + "\n";
			}
			SessionDescription sdp = new SessionDescription(orig.type, sdpDescription);

			// Set local sdp right away when initiating or when it is no longer deferred
			if (config.initiator || !deferLocalDescription) {
				peerConnection.setLocalDescription(this, sdp);
			} else {
				pendingLocalDescription = Optional.of(sdp);
			}
		}

		@Override
		public final void onSetFailure(String error) {
			log.error("SDP setting error {}", error);
			// Fails only futures still pending, so a later error cannot overwrite a result; both
			// are checked because the callback does not say which call failed.
			if (setRemoteFuture != null && !setRemoteFuture.isDone()) {
				setRemoteFuture.setException(new IllegalStateException(error));
			}
			if (createSdpFuture != null && !createSdpFuture.isDone()) {
				createSdpFuture.setException(new IllegalStateException(error));
			}
		}

		@Override
		public final void onSetSuccess() {
			log.info("session description set successfully. Initiator: {}", config.initiator);
			if (setRemoteFuture != null && !setRemoteFuture.isDone()) {
				setRemoteFuture.set(nullVoid);
			}
			flushRemoteCandidates();
			// Runs after every set, local or remote; createSdpFuture receives the SDP text only
			// once a local description exists.
			SessionDescription localDescription = peerConnection.getLocalDescription();
			if (localDescription != null) { // Local description set
				if (createSdpFuture != null && !createSdpFuture.isDone()) {
					createSdpFuture.set(localDescription.description);
				}

				// If remote description is also set, we can assume that we finished negotiation.
				if (peerConnection.getRemoteDescription() != null) { // Remote set
					onNegotiated();
				}
			}
		}
	}

	/**
	 * Receives connection events and routes them to this object's listeners, observers and media
	 * wrappers.
	 */
	final class PeerObserver implements PeerConnection.Observer {
		@Override
		public final void onAddStream(MediaStream stream) {
			log.info("remote stream added");
			// remoteMedia is created by CreatePeerConnectionTask, so a stream arriving before that
			// is rejected with an exception.
			if (!remoteMedia.isPresent()) {
				throw unsupported("remote stream hasn't initialized");
			}
			remoteMedia.get().setStream(stream, PeerConnectionBase.this.config.iceRestart);
		}

		@Override
		public final void onDataChannel(DataChannel channel) {
			// Not supposed to use data channels
			throw unsupported("Not supposed to use data channels!");
		}

		@Override
		public final void onIceCandidate(IceCandidate newCandidate) {
			addLocalCandidate(newCandidate);
		}

		@Override
		public final void onIceConnectionChange(IceConnectionState newState) {
			log.info("ICE Connection state changed to {}", newState.name());
			iceStateSubject.set(newState);
		}

		@Override
		public final void onIceConnectionReceivingChange(boolean receiving) {
			log.info("ICE connection receiving: {}", receiving);
		}

		@Override
		public final void onIceGatheringChange(IceGatheringState newState) {
			log.info("ICE gathering state changed to {}", newState.name());
			// Any state other than GATHERING is checked against COMPLETE by name.
			if (newState != IceGatheringState.GATHERING) {
				StringUtils2.assertEquals(newState.name(), "COMPLETE");
			}
		}

		@Override
		public final void onRemoveStream(MediaStream stream) {
			log.info("remote stream removed");
			// Forget the remote stream if it is the one being removed
			if (remoteMedia.isPresent()) {
				RemoteMediaStream remote = remoteMedia.get();
				if (remote.stream.isPresent() && ObjectUtils.equals(remote.stream.get(), stream)) {
					remote.stream = Optional.absent();
				}
			} else {
				log.warn("remote stream hasn't initialized");
			}
		}

		@Override
		public final void onRenegotiationNeeded() {
			log.info("Renegotiation needed event");
		}

		@Override
		public final void onSignalingChange(SignalingState newState) {
			log.info("Signaling state changed to {}", newState);
			flushRemoteCandidates();
		}
	}
}
