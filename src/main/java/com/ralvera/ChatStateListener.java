/*
 * Fires one analytics event for each received message that carries media, through the tracker
 * given at construction.
 */
package com.ralvera;

public final class ChatStateListener implements ChatMessageListener {

	private final MixpanelTracker
	tracker;

	public ChatStateListener(MixpanelTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onMessageReceived(Chat chat, StoredChatMessage message) {
		if (!message.getMedia().isEmpty()) {
			tracker.onEvent(AnalyticsEvents.SONG_RECEIVED);
			MixpanelTracker.noOp();
		}
	}

}
