/*
 * Records a new message in failedMessageStore, starts or joins its send in sendQueue, and returns
 * a MessageView paired with that send future.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import org.apache.commons.lang3.tuple.ImmutablePair;

final class MessageSendTask extends ValueSupplier {
    final MessageSendFunction function;
    final AbstractChat.OutgoingMessage message;
    
    MessageSendTask(MessageSendFunction function, AbstractChat.OutgoingMessage message) {
        this.function = function;
        this.message = message;
    }
    
    @Override
    public final Object compute() {
        // Adding first means the store already holds the message by the time the send can finish
        // and SendQueue.onSuccess removes it; meanwhile the view reports sending.
        function.chat.failedMessageStore.addValue(message);
        
        ListenableFuture<PersistentChatMessage> future = function.chat.sendQueue.getOrStart(message);
        AbstractChat.MessageView result = AbstractChat.MessageView.of(message);
        
        return ImmutablePair.of(result, future);
    }
}
