package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import android.content.Context;

import com.google.common.base.Supplier;

/**
 * Builds the peer connection that the sessions of the calls use; the call manager sets the context
 * and keeps the first connection built.
 */
public class CallSessionSupplier implements Supplier<PeerConnectionApi> {
    Context context;
    private final ListeningExecutorService executor;

    public CallSessionSupplier(ListeningExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public PeerConnectionApi get() {
        return WebRtcPeerConnection.create(context, executor);
    }
}
