/*
 * Last step of enqueue: runs MessageSendTask for the built OutgoingMessage on the chat's executor
 * and returns the task's pair of message view and send future.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

public final class MessageSendFunction implements Function {
    
    final AbstractChat chat;
    
    public MessageSendFunction(AbstractChat chat) {
        this.chat = chat;
    }
    
    @Override
    public final Object apply(@Nonnull Object o) {
        AbstractChat.OutgoingMessage message = (AbstractChat.OutgoingMessage) o;
        return (Pair<StoredChatMessage, ListenableFuture<PersistentChatMessage>>) chat.executor.call(
                new MessageSendTask(this, message));
    }
}
