/*
 * Adapts a JingleIq to the SignalingMessage interface and reads its fields on each call rather
 * than copying them. JIDs are reduced to bare form before they are parsed into an AccountId. The
 * optional parts (drop reason, ICE candidate, session description) come back as Guava Optionals
 * that are empty when the IQ lacks them.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Optional;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import org.webrtc.IceCandidate;

public class JingleSignalingMessage implements SignalingMessage {

    public final JingleIq jingle;
    
    private JingleSignalingMessage(JingleIq jingle) {
        this.jingle = jingle;
    }
    
    public static JingleSignalingMessage fromJingle(JingleIq jingle) {
        return new JingleSignalingMessage(jingle);
    }
    
    @Override
    public ActionType getActionType() {
        // Returns null when the action name has no matching ActionType.
        return ActionType.getByJingleTypeName(jingle.getAction().toString()).orNull();
    }

    @Override
    public String getCid() {
        return jingle.cid;
    }

    @Override
    public Timestamp getCreated() {
        return jingle.created;
    }

    @Override
    public Optional<String> getDropReason() {
        CallStatus reason = jingle.reason.reason;
        return Optional.fromNullable(reason == null ? null : reason.toString());
    }

    /**
     * Bare JIDs pass through unchanged, and full JIDs go through JidUtils.toBareJid; anything else
     * throws, so each address getter fails on a malformed JID.
     */
    private static String normalizeJid(String jid) {
        if (JidUtils.isBareJid(jid)) {
            return jid;
        }
        if (JidUtils.isFullJid(jid)) {
            return JidUtils.toBareJid(jid);
        }
        throw Exceptions.unsupported("failed to parse jid: " + jid);
    }
    
    @Override
    public AccountId getFrom() {
        return JidParser.parse(normalizeJid(jingle.getFrom()));
    }

    @Override
    public Optional<SignalingMessagePayload.Candidate> getIceCandidate() {
        // Empty when the candidate extension is incomplete, because toIceCandidate then returns
        // null.
        return Optional.fromNullable(jingle.candidate.toIceCandidate())
                .transform(ice -> new SignalingMessagePayload.Candidate(ice.sdpMid, ice.sdpMLineIndex, ice.sdp));
    }

    @Override
    public AccountId getInitiator() {
        return JidParser.parse(normalizeJid(jingle.getInitiator()));
    }

    @Override
    public AccountId getResponder() {
        return JidParser.parse(normalizeJid(jingle.getResponder()));
    }
    
    public static final Predicate<String> NON_EMPTY = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return StringUtils2.isNotEmpty(input);
        }
    };
    
    @Override
    public Optional<String> getSessionDescription() {
        // Empty both when the factory returns null and when it returns an empty string, which
        // NON_EMPTY rejects.
        return OptionalUtils.filterOptional(Optional.fromNullable(JingleIqFactory.getSessionDescription(jingle)), NON_EMPTY);
    }

    @Override
    public String getSid() {
        return jingle.getSid();
    }

    @Override
    public AccountId getTo() {
        return JidParser.parse(normalizeJid(jingle.getTo()));
    }

    @Override
    public boolean isVideoProvided() {
        return JingleIqFactory.isVideoProvided(jingle);
    }

}
