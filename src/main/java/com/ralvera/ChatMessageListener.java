/*
 * Receives each newly stored incoming message together with the chat it arrived in.
 */
package com.ralvera;

public interface ChatMessageListener {
    void onMessageReceived(Chat chat, StoredChatMessage message);
}
