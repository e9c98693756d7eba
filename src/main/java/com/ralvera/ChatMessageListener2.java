/*
 * Callback for a message added to a chat, receiving both the chat and the stored message.
 */
package com.ralvera;

public interface ChatMessageListener2 {
    public void onMessageAdded(Chat chat, StoredChatMessage message);
}
