package com.ralvera;

import android.content.Context;

import com.google.common.base.Supplier;

/**
 * Builds the peer connection that the sessions of the calls use; the call manager sets the context
 * and keeps the first connection built.
 */
public final class CallSessionSupplier implements Supplier<PeerConnectionApi> {
    Context context;
    private final BackgroundExecutor executor;

    public CallSessionSupplier(BackgroundExecutor executor) {
        this.executor = executor;
    }

    @Override
    public PeerConnectionApi get() {
        return WebRtcPeerConnection.create(context, executor);
    }
}
