/*
 * Chat list adapter that also marks messages read as their rows are drawn and redraws when voice
 * playback changes. The constructor registers an observer with the shared VoicePlayer, and
 * onDetachView removes it. Before delegating each row to the base adapter, getView checks the
 * row's message against readFilter. A match dismisses its notification and marks the chat read.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.client.chat.ChatMessage;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

final class ChatMessageAdapter extends BaseChatAdapter {
    /**
     * Matches messages whose isIncoming() is false and whose status is not already read.
     */
    private static final Predicate<StoredChatMessage> readFilter =
        Predicates.and(Predicates.not(ChatMessage.ChatMessageFunctions.isIncomingFilter()), Predicates.compose(
                Predicates.not(Predicates.equalTo(ChatMessage.Status.read)), ChatMessage.ChatMessageFunctions.statusFunction()));

    private final Chat chat;
	private final VoicePlayer voicePlayer = VoicePlayer.getInstance(WiperApplication.getInstance());
	private final MessageChangeObserver messageObserver = new MessageChangeObserver();
	/**
	 * Built from the wrapped list inside the sticky header view.
	 */
	final ListScroller listScroller;
	
	public ChatMessageAdapter(final Chat chat, final ChatDataSource dataSource, final StickyListHeadersListView listView,
            final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
		super(chat, dataSource, fileLoaderFactory);
		this.chat = chat;
		// Must be paired with the removal in onDetachView, because the player is shared across the
		// application.
		voicePlayer.addObserver(messageObserver);
		
		listScroller = new ListScroller(listView.getWrappedList(), this);
	}

	@Override public final void onDetachView() {
		super.onDetachView();
		voicePlayer.removeObserver(messageObserver);
	}

	final class MessageChangeObserver implements Observer {
		@Override public void handleUpdate(final Object subject) {
			// Any player change redraws the whole list.
			notifyDataSetChanged();
		}
	}

    @Override public final View getView(final int position, View convertView, ViewGroup parent) {
        // Runs at most once per row: absent or filtered-out messages skip it.
        for (final StoredChatMessage message : OptionalUtils.filterOptional(getMessageAt(position), readFilter).asSet()) {
            // When the notification service is not running, no notification is dismissed but the
            // chat is still marked read.
            for (final WiperNotificationService service : Optional.fromNullable(WiperApplication.getInstance().notificationService.service.get()).asSet()) {
                service.dismissMessage(chat.getOpponentID(), message.getID());
            }
            // A shown unread message marks the chat read up to its newest message (runs once per
            // rendered row).
            chat.markLastMessageRead();
        }

        // Delegation comes after read handling, so drawing always happens whatever the filter
        // result.
        return super.getView(position, convertView, parent);
    }
}
