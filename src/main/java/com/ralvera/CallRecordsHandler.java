/*
 * Sends call records to the server as signalling requests over the API connection. createCallInfo
 * turns a call into its id plus initiator and responder accounts. sendSignalingRequest wraps that
 * in a timestamped payload and sends it. Only a CallEnd request also carries the drop reason and
 * the stats array. Any failure while building or sending is logged, never thrown to the caller.
 */
package com.ralvera;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.common.base.Optional;
import com.ralvera.client.calls.Call;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.sapog.request.SignallingRequest;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordsHandler {

    static final Logger log = LoggerFactory.getLogger(CallRecordsHandler.class);

    /**
     * Value holder for a call record's id and the two accounts. Equality and hashing cover all
     * three fields null-safely, with 59 as the multiplier and 1 as the starting value.
     */
    static final class JSONCallInfo {
        String cid;
        AccountId initiator;
        AccountId responder;

        public JSONCallInfo() {
        }

        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof JSONCallInfo)) {
                return false;
            }
            final JSONCallInfo other = (JSONCallInfo) o;
            if (!(this instanceof JSONCallInfo)) {
                return false;
            }
            final Object this$cid = this.cid;
            final Object other$cid = other.cid;
            if (this$cid == null ? other$cid != null : !this$cid.equals(other$cid)) {
                return false;
            }
            final Object this$initiator = this.initiator;
            final Object other$initiator = other.initiator;
            if (this$initiator == null ? other$initiator != null : !this$initiator.equals(other$initiator)) {
                return false;
            }
            final Object this$responder = this.responder;
            final Object other$responder = other.responder;
            if (this$responder == null ? other$responder != null : !this$responder.equals(other$responder)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $cid = this.cid;
            result = result * PRIME + ($cid == null ? 0 : $cid.hashCode());
            final Object $initiator = this.initiator;
            result = result * PRIME + ($initiator == null ? 0 : $initiator.hashCode());
            final Object $responder = this.responder;
            result = result * PRIME + ($responder == null ? 0 : $responder.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "CallRecordsHandler.JSONCallInfo(cid=" + this.cid + ", initiator=" + this.initiator
                    + ", responder=" + this.responder + ")";
        }
    }

    private final WiperApiConnection connection;
    private final UserAccountHolder identityProvider;
    private final SignalingMessageValidator clock;

    public CallRecordsHandler(WiperApiConnection connection, UserAccountHolder identityProvider,
            SignalingMessageValidator clock) {
        this.connection = connection;
        this.identityProvider = identityProvider;
        this.clock = clock;
    }

    /**
     * The roles come from isIncoming: when it is true the peer is recorded as initiator and the
     * local organization as responder, and the reverse otherwise.
     */
    final JSONCallInfo createCallInfo(Call call) {
        AccountId opponent = call.getPeer().getPersonID();
        JSONCallInfo info = new JSONCallInfo();
        info.cid = call.getId();
        if (call.isIncoming()) {
            info.initiator = opponent;
            info.responder = this.identityProvider.getOrganization();
        } else {
            info.initiator = this.identityProvider.getOrganization();
            info.responder = opponent;
        }
        return info;
    }

    /**
     * Called with CallEnd, this reads reason.toString(), so a null reason throws and is caught by
     * the handler below. For other request types, reason and stats are ignored.
     */
    final void sendSignalingRequest(SignallingRequest type, JSONCallInfo info, SessionReason reason,
            Optional<ArrayNode> stats) {
        try {
            SignalingMessagePayload.PayloadBuilder builder = SignalingMessagePayload.builder();
            builder.cid(info.cid).initiator(info.initiator).responder(info.responder)
                    .created(this.clock.currentTime());
            if (type == SignallingRequest.CallEnd) {
                builder = builder.reason(reason.toString());
                // With no stats supplied, an empty JSON array is sent instead.
                builder.stats(stats.or(new ArrayNode(JsonNodeFactory.instance)));
            }
            SignallingRequest.Request request = type.createRequest(builder.build());

            log.info("(JSON) {} ready for send: {}", type.getType(), request.toJson());

            this.connection.executeRequest(request);
        } catch (Exception e) {
            log.error("(JSON) {} could not be built or sent", type.getType(), e);
        }
    }
}
