/*
 * Carries a call's signaling as XMPP Jingle stanzas, sent through a WebRtcJingleSession that
 * sessionManager creates. Session start, offer, answer, remote answer, terminate and close each
 * run as a task on a serial executor, so their reads and writes of jingleSession happen one after
 * another. Outgoing stanzas go through sendIq, which hands them to the scheduled executor and then
 * back onto the serial executor. sendIq drops a stanza if by then there is no session or it is
 * closed. Offer, answer, terminate and remote answer dereference jingleSession without a check, so
 * one of the start methods must have run first.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ralvera.calls.session.Signaling;
import com.ralvera.calls.signaling.jingle.protocol.RtcJingleContent;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.jivesoftware.smackx.jingleold.JingleSessionStateActive;
import org.jivesoftware.smackx.jingleold.JingleSessionStatePending;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

public class JingleSignaling implements Signaling {
    private static final Logger log = LoggerFactory.getLogger(JingleSignaling.class);

    /**
     * Null until startOutgoingSession or startIncomingSession creates a session; methods that use
     * it without a check fail before then.
     */
    WebRtcJingleSession jingleSession;
    /**
     * Orders every task that reads or replaces jingleSession.
     */
    private final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();
    private final ListeningScheduledExecutorService executor;

    private final JingleIqFactory jingleFactory;
    final RtcJingleManager sessionManager;
    final UnsentMessageListener unsentListener;
    final String callId;

    public JingleSignaling(RtcJingleManager sessionManager, JingleIqFactory jingleFactory,   // NOSONAR
                           UnsentMessageListener unsentListener, String callId, ListeningScheduledExecutorService executor)
    {
        this.executor = executor;
        this.jingleFactory = jingleFactory;
        this.unsentListener = unsentListener;
        // Guava's checkNotNull throws NullPointerException with these messages, so a signaling
        // object never exists without a manager or call id.
        this.sessionManager = Preconditions.checkNotNull(sessionManager, "Signaling: RtcJingleManager is not initialized (no internet connection)", new Object[0]);
        this.callId = Preconditions.checkNotNull(callId, "Signaling: callID shouldn't be empty", new Object[0]);
    }

    /**
     * Builds the ack with jingleSession, so a session must already be assigned when this runs.
     */
    private void sendAck(@Nonnull JingleIq jingleIq) {
          sendIq(this.jingleSession.createAck(jingleIq));
    }

    /**
     * The session is checked when the stanza is actually sent, not when sendIq is called. A stanza
     * queued before the session closes is therefore dropped rather than sent.
     */
    private void sendIq(final IQ iq) {
        this.executor.execute(new Runnable() {
            @Override public final void run() {
                JingleSignaling.this.serialExecutor.run(new Runnable() {
                    // Lets checked exceptions from sendStanza escape the Runnable without being
                    // declared.
                    @SneakyThrows
                    @Override public final void run() {
                        if(JingleSignaling.this.jingleSession == null || JingleSignaling.this.jingleSession.isClosed())
                            return;
                        JingleSignaling.this.jingleSession.sendStanza(iq);
                    }
                });
            }
        });
    }

    @Override public final Optional<String> getCallId() {
        // Absent both when no session exists yet and when the session has a null sid.
        return this.jingleSession == null ? Optional.<String>absent() : Optional.fromNullable(this.jingleSession.getSid());
    }

    @Override public final void startOutgoingSession(CallOpponent opponent, final String sid) {
        // Throws before anything is queued, so a failed call leaves jingleSession unchanged.
        Optional<String> optional = opponent.getJID();
        if (!optional.isPresent()) {
            throw Exceptions.unsupported("need JID to make xmpp-based calls");
        }
        final String jid = optional.get();
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                JingleSignaling.this.jingleSession = JingleSignaling.this.sessionManager.createSession(JingleSignaling.this.unsentListener
                        , JingleSignaling.this.callId, jid);
                // The caller's sid replaces whatever sid createSession assigned.
                JingleSignaling.this.jingleSession.setSid(sid);
            }
        });
    }

    @Override public final void sendTerminate(final CallStatus callStatus) {
        log.info("terminate command received. reason: {}", callStatus);
        this.serialExecutor.run(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                log.info("going to terminate jingle session");
                // Throws NullPointerException when no session was ever started.
                JingleSignaling.this.jingleSession.sendTerminate(jingleFactory, callStatus);
                log.info("session closed due to local termination");
            }
        });
    }

    @Override public final void startIncomingSession(final SignalingMessage message) {
        this.serialExecutor.run(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                // asSet holds at most one element, so the body runs once when keepNullableType
                // yields a value and not at all otherwise; in that case no session is created.
                for (JingleSignalingMessage jingleMessage : OptionalUtils.keepNullableType(message, JingleSignalingMessage.class).asSet()) {
                    JingleIq jingleIq = jingleMessage.jingle;
                    JingleSignaling.this.jingleSession = JingleSignaling.this.sessionManager.createSession(
                            JingleSignaling.this.unsentListener, jingleIq);
                    // Must come after the assignment above, because sendAck reads jingleSession to
                    // build the ack.
                    sendAck(jingleIq);
                    log.info("incoming jingle session created successfully");
                }
            }
        });

    }

    @Override public final void sendOffer(final String sdp, final boolean videoEnabled) {
        this.serialExecutor.run(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                JingleIq jingleIq = JingleSignaling.this.jingleFactory.createIq(JingleActionEnum.SESSION_INITIATE, sdp, videoEnabled);
                // The sid is read before the closed check, and the IQ has already been built even
                // when the method returns early.
                String sid = JingleSignaling.this.jingleSession.getSid();
                if(JingleSignaling.this.jingleSession.isClosed()) {
                    log.warn("jingle session is closed already");
                    return;
                }

                // The stanza is sent only with a non-empty sid, and listeners are set up and the
                // IQ stored on the session first. An empty sid on an open session throws instead.
                if(StringUtils2.isNotEmpty(sid)) {
                    JingleSignaling.this.jingleSession.setupListeners();
                    JingleSignaling.this.jingleSession.jingleIq = jingleIq;
                    JingleSignaling.this.sendIq(jingleIq);
                } else if(!JingleSignaling.this.jingleSession.isClosed()) {
                    throw Exceptions.unsupported("session ID is missed");
                } else {
                    log.warn("jingleSession is closed already!");
                }
                // Marks the session pending after the initiate is queued; this line is not reached
                // when the sid check throws.
                JingleSignaling.this.jingleSession.setSessionState(JingleSessionStatePending.getInstance());
                log.info("session initiate sent to {} with SID {}", jingleIq.getTo(), jingleIq.getSid());
            }
        });
    }

    @Override public final void sendIceCandidate(final IceCandidate candidate) {
        // Not run on the serial executor: the IQ is built at once, and only the send step waits
        // for and checks the session.
        JingleIq jingleIq = this.jingleFactory.createIq();
        jingleIq.setAction(JingleActionEnum.TRANSPORT_INFO);
        jingleIq.setCandidate(candidate);
        sendIq(jingleIq);
        log.info("Candidate {} is sent successfully", candidate.sdp);
    }

    @Override public final void setLocalVideo(boolean videoEnabled) {
        JingleIq jingleIq = this.jingleFactory.createIq();
        jingleIq.setAction(JingleActionEnum.CONTENT_MODIFY);
        // Adds a single content entry under the video content name, carrying the enabled flag.
        jingleIq.addContent(new RtcJingleContent("initiator", RtcJingleContent.ContentName.video.toString(), videoEnabled));
        sendIq(jingleIq);
        log.info("content modify message sent");
    }

    @Override public final void close() {
        // Read inside the serial executor, so a session created by a task queued earlier is
        // closed here as well.
        this.serialExecutor.run(new Runnable() {
            @Override public final void run() {
                // Does nothing when no session was ever started.
                boolean needToClose = JingleSignaling.this.jingleSession != null;
                if (needToClose) {
                    JingleSignaling.this.jingleSession.triggerSessionClosed("remote terminate message received");
                    log.info("session closed due to remote termination");
                }
            }
        });
    }

    @SneakyThrows
    @Override public final void onRemoteAnswer(final SignalingMessage message) {
        // Runs on serialExecutor; it requires a session to exist already.
        this.serialExecutor.run(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                // Acks the accept first, then moves the session to active. Nothing happens when
                // the message is not of the Jingle type.
                for (JingleSignalingMessage jingleMessage : OptionalUtils.keepNullableType(message, JingleSignalingMessage.class).asSet()) {
                    sendAck(jingleMessage.jingle);
                    JingleSignaling.this.jingleSession.setSessionState(JingleSessionStateActive.getInstance());
                    log.info("session accept is received");
                }
            }
        });
    }

    @Override public final void sendAnswer(final String sdp, final boolean videoEnabled) {
        this.serialExecutor.run(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                // Marks the session active and sets up listeners before the session-accept is
                // queued.
                JingleSignaling.this.jingleSession.setSessionState(JingleSessionStateActive.getInstance());
                JingleSignaling.this.jingleSession.setupListeners();
                // send session-accept
                sendIq(JingleSignaling.this.jingleFactory.createIq(JingleActionEnum.SESSION_ACCEPT, sdp, videoEnabled));
                log.info("session accept is sent");
            }
        });
    }
}
