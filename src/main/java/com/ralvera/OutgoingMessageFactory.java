/*
 * Wraps a new message and the upload sources resolved for its attachment files in an
 * OutgoingMessage owned by the given chat, ready for MessageSendFunction.
 */
package com.ralvera;

import com.google.common.base.Function;
import java.util.List;

import javax.annotation.Nonnull;

public final class OutgoingMessageFactory implements Function {
    final AbstractChat chat;
    final NewMessage message;
    
    public OutgoingMessageFactory(AbstractChat chat, NewMessage message) {
        this.chat = chat;
        this.message = message;
    }
    
    @Override
    public final Object apply(@Nonnull Object o) {
        List pendingUploads = (List) o;
        return chat.new OutgoingMessage(message, pendingUploads);
    }
}
