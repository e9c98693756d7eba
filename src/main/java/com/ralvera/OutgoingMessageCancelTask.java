/*
 * Dismisses one pending message by passing its id to the chat's deleteAttachments, which drops it
 * from failedMessageStore and cancels its uploads and send.
 */
package com.ralvera;

import java.util.Collections;

final class OutgoingMessageCancelTask implements Runnable {
    final AbstractChat.OutgoingMessage outgoing;

    OutgoingMessageCancelTask(AbstractChat.OutgoingMessage outgoing) {
        this.outgoing = outgoing;
    }
    
    @Override
    public final void run() {
        outgoing.chat.deleteAttachments(Collections.singletonList(outgoing.sourceId)).isEmpty();
    }
}
