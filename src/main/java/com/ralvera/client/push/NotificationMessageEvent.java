/*
 * An event that carries a received chat message and reports itself as a
 * NotificationMessageReceipt.
 */
package com.ralvera.client.push;

import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TChatMessage;

public class NotificationMessageEvent implements Event {

    public NotificationMessageEvent(TChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public TChatMessage getChatMessage() {
        return chatMessage;
    }

    // Event ========================================================================================

    @Override
    public Type getType() {
        return Type.NotificationMessageReceipt;
    }

    private final TChatMessage chatMessage;

}
