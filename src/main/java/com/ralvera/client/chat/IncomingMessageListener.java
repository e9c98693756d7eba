/*
 * Callback invoked with the chat and message for each accepted incoming message.
 */
package com.ralvera.client.chat;

public interface IncomingMessageListener {
	public void onIncomingMessage(Chat chat, ChatMessage message);
}
