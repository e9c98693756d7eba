/*
 * Contract for a queue of outgoing messages. send returns a future of the queue's message type,
 * listeners hear about state changes, and drain, peek, size and resume inspect and control the
 * pending messages.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

public abstract interface OutgoingQueue<Message> {
    public abstract ListenableFuture<Message> send(NewMessage newMessage);
    public abstract void addListener(QueueListener listener);
    public abstract void addMessageCallback(Callback observer);
    public abstract void removeListener(QueueListener listener);
    public abstract void removeMessageCallback(Callback observer);
    boolean isRunning();
    void markLastMessageRead();
    ListenableFuture<Void> drain();
    Optional<Message> peek();
    int size();
    void resume();

    public static interface QueueListener {
        void onStateChanged();
    }
}
