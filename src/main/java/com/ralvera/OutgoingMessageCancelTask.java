package com.ralvera;

import java.util.Collections;

final class OutgoingMessageCancelTask implements Runnable {
    final AbstractChat.OutgoingMessage outgoing;

    OutgoingMessageCancelTask(AbstractChat.OutgoingMessage outgoing) {
        this.outgoing = outgoing;
    }
    
    @Override
    public final void run() {
        AbstractChat.OutgoingMessage message = outgoing;
        message.chat.deleteAttachments(Collections.singletonList(message.sourceId)).isEmpty();
    }
}
