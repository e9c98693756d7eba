package com.ralvera;

import com.ralvera.core.connection.Event;

/**
 * A chat message that arrived as a push notification, posted so the chat takes it in as if it
 * had come over XMPP.
 */
public final class NotificationMessageReceiptEvent implements Event {
    public final ChatMessage receipt;

    public NotificationMessageReceiptEvent(final ChatMessage receipt) {
        this.receipt = receipt;
    }

    @Override
    public Type getType() {
        return Type.NotificationMessageReceipt;
    }
}
