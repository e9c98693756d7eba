/*
 * Wraps the future that creates a WebRtcCall and forwards every Future method to it, adding the
 * call id, the opponent and optional parameters. While creation is still running, signaling
 * messages for the call are collected in pendingMessages. A session-terminate message instead
 * cancels the creation.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.core.protocol.sapog.SignalingMessage;
import com.ralvera.core.protocol.sapog.SignalingMessage.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallFuture implements ListenableFuture<WebRtcCall> {

    private static final Logger LOG = LoggerFactory.getLogger(CallFuture.class);

    private final ListenableFuture<WebRtcCall> callFuture;
    public final CallOpponent opponent;
    /**
     * Starts absent; the field is public and is set from outside this class.
     */
    public Optional<CallParameters> callParameters = Optional.absent();
    /**
     * Kept in arrival order; nothing in this class drains or clears the list.
     */
    public final List<SignalingMessage> pendingMessages = new ArrayList<>();

    public String callId;

    public CallFuture(String callId, CallOpponent opponent, ListenableFuture<WebRtcCall> future) {
        this.callId = callId;
        this.opponent = opponent;
        callFuture = future;

    }

    public void onSignalingMessage(SignalingMessage message) {
        if (message.getActionType() == ActionType.SessionTerminate) {
            LOG.info("call was droped before creation finished");
            // Cancels with interrupt allowed. The terminate message itself is not buffered, and
            // messages buffered earlier remain in the list.
            callFuture.cancel(true);
        } else {
            pendingMessages.add(message);
        }
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        callFuture.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean value) {
        return callFuture.cancel(value);
    }

    @Override
    public WebRtcCall get() throws InterruptedException, ExecutionException {
        return callFuture.get();
    }

    @Override
    public WebRtcCall get(long value, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return callFuture.get(value, unit);
    }

    @Override
    public boolean isCancelled() {
        return callFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return callFuture.isDone();
    }
    
}
