/*
 * Holds ICE candidates in an immutable set until drain is called. Drain turns holding off and
 * passes each pending candidate to apply while isReady holds, then empties the set. Enqueue
 * rebuilds the set with the new candidate first, so a duplicate candidate is stored once.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

abstract class CandidateQueue {
    private static final Logger LOG = LoggerFactory.getLogger(CandidateQueue.class);

    boolean holding = true;
    protected Set<IceCandidate> pending = ImmutableSet.of();

    protected abstract boolean isReady();

    protected abstract void apply(IceCandidate candidate);

    /**
     * Holding goes false before the loop. Candidates met while isReady is false are not applied,
     * and they are cleared with the rest on the last line.
     */
    protected final void drain() {
        LOG.info("drain ice candidates size: {}", pending.size());
        holding = false;
        for(IceCandidate iceCandidate: pending) {
            if (isReady()) {
                apply(iceCandidate);
            }
        }
        pending = ImmutableSet.of();
    }

    public final void enqueue(IceCandidate iceCandidate) {
        ImmutableSet.Builder<IceCandidate> builder = ImmutableSet.builder();
        pending = builder.add(iceCandidate).addAll(pending).build();
    }
}
