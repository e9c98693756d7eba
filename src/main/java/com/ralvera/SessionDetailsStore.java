package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * The details of the finished sessions of one call, oldest first.
 */
public final class SessionDetailsStore {
    /**
     * Drop reasons that mark a call as answered once any of its sessions ended with one.
     */
    public static final Set<SessionReason> MARKERS = ImmutableSet.of(SessionReason.success);

    public List<SessionDetails> details = ImmutableList.of();

    public void add(SessionDetails session) {
        details = ImmutableList.<SessionDetails>builder().addAll(details).add(session).build();
    }
}
