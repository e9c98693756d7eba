/*
 * Callback receiving a chat together with an outgoing message.
 */
package com.ralvera.client.chat;

public interface OutgoingMessageListener {
    void onOutgoingMessage(Chat chat, ChatMessage message);
}
