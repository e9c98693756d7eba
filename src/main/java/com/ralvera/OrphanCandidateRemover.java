/*
 * Function given to pendingSignaling.read that removes one call id's buffered messages from the
 * map, run after flushPending replays them and when creating or preparing that call fails.
 */
package com.ralvera;

import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.List;
import java.util.Map;
import com.google.common.base.Function;

final class OrphanCandidateRemover implements Function<Map<String, List<SignalingMessage>>, Void> {
    final CallManager2 callManager;
    final String callId;

    OrphanCandidateRemover(CallManager2 manager, String callId) {
        this.callManager = manager;
        this.callId = callId;
    }

    @Override
    public final Void apply(Map<String, List<SignalingMessage>> input) {
        CallManager2.log.info("orphan candidates were cleared");
        input.remove(callId);
        return GeneralUtils.nullVoid;
    }
}
