/*
 * Predicate that selects session-initiate signaling messages belonging to one call id.
 */
package com.ralvera;

import com.ralvera.core.protocol.sapog.SignalingMessage;
import com.ralvera.core.protocol.sapog.SignalingMessage.ActionType;

import javax.annotation.Nonnull;
import com.google.common.base.Predicate;

public final class InitiateFilter implements Predicate<SignalingMessage> {

    final CallFuture callFuture;
    final String callId;

    public InitiateFilter(CallFuture call, String uniqueCallId) {
        callFuture = call;
        callId = uniqueCallId;
    }

    @Override
    public boolean apply(@Nonnull SignalingMessage message) {
        // Both the action type and the cid must match, so any other action for the same call is
        // rejected.
        return message.getActionType() == ActionType.SessionInitiate && StringUtils2.equal(message.getCid(), callId);
    }

}
