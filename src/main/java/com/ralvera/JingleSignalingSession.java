/*
 * Carries a call's signaling as JSON requests (initiate, accept, transport info, content modify
 * and terminate) sent through a WiperApiConnection. The session identity (cid, sid, initiator,
 * responder) is kept in an Optional. The start methods set it and terminate or close clear it,
 * each as a task on a serial executor. Each send task reads that Optional and does nothing while
 * it is absent. Each sent message is addressed from self to the other party and stamped with
 * server time. It is logged, then executed on the scheduled executor. If executing the request
 * fails, or an exception is thrown while it is prepared, the request is passed to unsentListener.
 * onRemoteAnswer only logs.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.calls.session.Signaling;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.sapog.SignalingMessage;
import com.ralvera.core.protocol.sapog.request.SignallingRequest;

import java.beans.ConstructorProperties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

public class JingleSignalingSession implements Signaling {
    static final Logger  log = LoggerFactory.getLogger(JingleSignalingSession.class);

    /**
     * Absent until startOutgoingSession or startIncomingSession runs; while absent, every send
     * method builds nothing and sends nothing.
     */
    private Optional<JSONSession> session = Optional.absent();
    /**
     * Orders every read and write of session, so a send queued after a start sees the new session.
     */
    private final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();

    /**
     * Used as the cid of outgoing sessions only; incoming sessions take their cid from the
     * message.
     */
    private final String     callId;
    final WiperApiConnection connection;
    /**
     * The local account. Each payload's from field is set to it, and it is compared with the
     * initiator to choose the to field.
     */
    private final AccountId  self;

    private final SignalingMessageValidator messageValidator;
    private final ListeningScheduledExecutorService executor;
    final         UnsentMessageListener    unsentListener;

    public JingleSignalingSession(String callId, AccountId self, SignalingMessageValidator messageValidator, // NOSONAR
                                  UnsentMessageListener unsentListener, ListeningScheduledExecutorService executor, WiperApiConnection connection) {
        this.callId = callId;
        this.connection = connection;
        this.self = self;
        this.messageValidator = messageValidator;
        this.executor = executor;
        this.unsentListener = unsentListener;
    }

     @Override public final Optional<String> getCallId() {
        // Yields absent when no session is held. Guava's transform throws if the function returns
        // null, so a session with a null sid makes this throw.
        return this.session.transform(new Function<JSONSession, String>() {
            @Override public final String apply(@Nonnull JSONSession session) {
                return session.sid;
            }
        });
    }

     @Override public final void startOutgoingSession(final CallOpponent opponent, final String sid) {
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                // In an outgoing session self is the initiator and the opponent's person id the
                // responder. Any earlier session is replaced.
                session = Optional.of(new JSONSession(callId, sid, self, opponent.getPersonID()));
            }
        });
    }

     @Override public final void sendTerminate(final CallStatus callStatus) {
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                // asSet has at most one element, so at most one terminate is sent.
                for (JSONSession session : JingleSignalingSession.this.session.asSet()) {
                    SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder();
                    builder.cid(session.cid)
                            .sid(session.sid)
                            .initiator(session.initiator)
                            .responder(session.responder)
                            .from(JingleSignalingSession.this.self)
                            .to(ObjectUtils.equals(JingleSignalingSession.this.self, session.initiator) ? session.responder : session.initiator)
                            .created(JingleSignalingSession.this.messageValidator.currentTime());

                    // The reason field is the call status rendered by toString.
                    SignalingMessagePayload payload = builder.reason(callStatus.toString()).build();
                    final SignallingRequest.Request request = SignallingRequest.SessionTerminate.createRequest(payload);
                    try {
                        // The log line calls toJson and reads the first command, so it sits inside
                        // the try. If it throws, for example on a request with no commands, the
                        // request is never executed and goes to the unsent listener instead.
                        JingleSignalingSession.log.info("(JSON) {} ready for send: {}", request.getCommands().iterator().next().getType(), request.toJson());
                        JingleSignalingSession.this.executor.execute(new Runnable() {
                            @Override public final void run() {
                                // The request is executed on the scheduled executor, so the serial
                                // executor is not held for the network call. Success needs no
                                // action.
                                Futures.addCallback(JingleSignalingSession.this.connection.executeRequest(request), new FutureCallback<Object>() {

                                    @Override public final void onSuccess(@Nullable Object result) {}

                                    @Override public final void onFailure(Throwable e) {
                                        log.error("failed to send signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                                        // The request is handed over as the signaling message, so
                                        // a retry path can send it again later.
                                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        JingleSignalingSession.log.error("malformed signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                    }
                }
                // Cleared even though the terminate may still fail later, so sends made after this
                // do nothing until a new session is started.
                session = Optional.absent();
            }
        });
    }

     @Override public final void startIncomingSession(final SignalingMessage message) {
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                // An incoming session takes cid, sid, initiator and responder from the received
                // message rather than from callId and self.
                session = Optional.of(new JSONSession(message.getCid(), message.getSid(), message.getInitiator(), message.getResponder()));
            }
        });
    }

     /**
      * Sends a session-initiate with the local sdp and the video flag.
      */
     @Override public final void sendOffer(final String sdp, final boolean videoEnabled) {
        serialExecutor.run(new Runnable() {
            @Override public final void run() {
                for (JSONSession session : JingleSignalingSession.this.session.asSet()) {
                    SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder().cid(session.cid).sid(session.sid).initiator(session.initiator).responder(session.responder).from(JingleSignalingSession.this.self).to(ObjectUtils.equals(JingleSignalingSession.this.self, session.initiator) ? session.responder : session.initiator).created(JingleSignalingSession.this.messageValidator.currentTime());
                    // The offer carries the sdp and the video flag as the string enabled or
                    // disabled.
                    SignalingMessagePayload payload = builder.video(videoEnabled ? "enabled" : "disabled").sdp(sdp).build();
                    final SignallingRequest.Request request = SignallingRequest.SessionInitiate.createRequest(payload);
                    try {
                        JingleSignalingSession.log.info("(JSON) {} ready for send: {}", request.getCommands().iterator().next().getType(), request.toJson());
                        JingleSignalingSession.this.executor.execute(new Runnable() {
                            @Override public final void run() {
                                Futures.addCallback(JingleSignalingSession.this.connection.executeRequest(request), new FutureCallback<Object>() {

                                    @Override public final void onSuccess(@Nullable Object result) {}

                                    @Override public final void onFailure(Throwable e) {
                                        log.error("failed to send signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        JingleSignalingSession.log.error("malformed signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                    }
                }
            }
        });
    }

     @Override public final void sendIceCandidate(final IceCandidate candidate) {
        serialExecutor.run(new Runnable() {
            @Override public final void run() {
                for (JSONSession session : JingleSignalingSession.this.session.asSet()) {
                    SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder().cid(session.cid).sid(session.sid).initiator(session.initiator).responder(session.responder).from(JingleSignalingSession.this.self).to(ObjectUtils.equals(JingleSignalingSession.this.self, session.initiator) ? session.responder : session.initiator).created(JingleSignalingSession.this.messageValidator.currentTime());
                    // Copies the candidate's media id, m-line index and sdp line into the payload.
                    SignalingMessagePayload payload = builder.candidate(new SignalingMessagePayload.Candidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)).build();
                    final SignallingRequest.Request request = SignallingRequest.TransportInfo.createRequest(payload);
                    try {
                        JingleSignalingSession.log.info("(JSON) {} ready for send: {}", request.getCommands().iterator().next().getType(), request.toJson());
                        JingleSignalingSession.this.executor.execute(new Runnable() {
                            @Override public final void run() {
                                Futures.addCallback(JingleSignalingSession.this.connection.executeRequest(request), new FutureCallback<Object>() {

                                    @Override public final void onSuccess(@Nullable Object result) {}

                                    @Override public final void onFailure(Throwable e) {
                                        log.error("failed to send signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        JingleSignalingSession.log.error("malformed signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                    }
                }
            }
        });
    }

     @Override public final void setLocalVideo(final boolean videoEnabled) {
        serialExecutor.run(new Runnable() {
            @Override public final void run() {
                for (JSONSession session : JingleSignalingSession.this.session.asSet()) {
                    SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder().cid(session.cid).sid(session.sid).initiator(session.initiator).responder(session.responder).from(JingleSignalingSession.this.self).to(ObjectUtils.equals(JingleSignalingSession.this.self, session.initiator) ? session.responder : session.initiator).created(JingleSignalingSession.this.messageValidator.currentTime());
                    // Carries only the video flag; no sdp is sent with a content modify.
                    SignalingMessagePayload payload = builder.video(videoEnabled ? "enabled" : "disabled").build();
                    final SignallingRequest.Request request = SignallingRequest.ContentModify.createRequest(payload);
                    try {
                        JingleSignalingSession.log.info("(JSON) {} ready for send: {}", request.getCommands().iterator().next().getType(), request.toJson());
                        JingleSignalingSession.this.executor.execute(new Runnable() {
                            @Override public final void run() {
                                Futures.addCallback(JingleSignalingSession.this.connection.executeRequest(request), new FutureCallback<Object>() {

                                    @Override public final void onSuccess(@Nullable Object result) {}

                                    @Override public final void onFailure(Throwable e) {
                                        log.error("failed to send signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        JingleSignalingSession.log.error("malformed signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                    }
                }
            }
        });
    }

     @Override public final void close() {
        serialExecutor.run(new Runnable() {
            @Override public final void run() {
                log.info("session closed due to remote termination");
                // Drops the session without sending anything to the other party, unlike
                // sendTerminate.
                JingleSignalingSession.this.session = Optional.absent();
            }
        });
    }

     /**
      * Changes no state, because the JSON session needs nothing from the accept.
      */
     @Override public final void onRemoteAnswer(SignalingMessage message) {
        log.info("session accept is received");
    }

     @Override public final void sendAnswer(final String sdp, final boolean videoEnabled) {
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                for (JSONSession session : JingleSignalingSession.this.session.asSet()) {
                    SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder().cid(session.cid).sid(session.sid).initiator(session.initiator).responder(session.responder).from(JingleSignalingSession.this.self).to(ObjectUtils.equals(JingleSignalingSession.this.self, session.initiator) ? session.responder : session.initiator).created(JingleSignalingSession.this.messageValidator.currentTime());
                    SignalingMessagePayload payload = builder.video(videoEnabled ? "enabled" : "disabled").sdp(sdp).build();
                    // Like the offer, the accept carries both the sdp and the video flag.
                    final SignallingRequest.Request request = SignallingRequest.SessionAccept.createRequest(payload);
                    try {
                        JingleSignalingSession.log.info("(JSON) {} ready for send: {}", request.getCommands().iterator().next().getType(), request.toJson());
                        JingleSignalingSession.this.executor.execute(new Runnable() {
                            @Override public final void run() {
                                Futures.addCallback(JingleSignalingSession.this.connection.executeRequest(request), new FutureCallback<Object>() {

                                    @Override public final void onSuccess(@Nullable Object result) {}

                                    @Override public final void onFailure(Throwable e) {
                                        log.error("failed to send signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        JingleSignalingSession.log.error("malformed signaling message! {} , {}", request, GeneralUtils.describeThrowable(e));
                        JingleSignalingSession.this.unsentListener.onMessageUnsent(request);
                    }
                }
            }
        });
    }

    /**
     * Immutable identity of one signaling session. Lombok generates equals and hashCode over all
     * four fields.
     */
    @EqualsAndHashCode
    static final class JSONSession {
        final String cid;
        final String sid;
        final AccountId initiator;
        final AccountId responder;

        @ConstructorProperties({"cid", "sid", "initiator", "responder"})
        public JSONSession(String cid, String sid, AccountId initiator, AccountId responder) {
            this.cid = cid;
            this.sid = sid;
            this.initiator = initiator;
            this.responder = responder;
        }

        /**
         * The printed type name differs from the class name.
         */
        @Override public final String toString() {
            return "JSONSignaling.JSONSession(cid=" + cid + ", sid=" + sid + ", initiator=" + initiator + ", responder=" + responder + ")";
        }
    }
}
