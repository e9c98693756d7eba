/*
 * Supplies a chat's messages to a sticky-header list. transformUpdateInBackground, an override of
 * ReactiveAdapter, yields the chat's messages as an immutable list sorted by
 * ChatMessagesComparator. Row views are created and bound by ChatAdapterUi, and header IDs and
 * views come from ChatHeadersAdapter, which reads messages back from this adapter by position, so
 * headers follow the sorted order.
 */
package com.ralvera.android.ui.adapter.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.ralvera.android.ui.adapter.base.ReactiveAdapter;
import com.ralvera.android.ui.widget.chat.AttachmentView;
import com.ralvera.android.ui.widget.chat.ChatMessageContainer;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatAdapter extends ReactiveAdapter<ChatMessage, Chat> implements StickyListHeadersAdapter {
	private static final Logger log = LoggerFactory.getLogger(ChatAdapter.class);
    private static final Comparator<ChatMessage> MESSAGE_COMPARATOR = new ChatMessagesComparator();
	private static final Ordering<ChatMessage> ORDERING = Ordering.from(MESSAGE_COMPARATOR);
	/**
	 * Holds a reference to this adapter and calls getItem only when a header is requested, so
	 * creating it during field initialization does not read any items.
	 */
	private final ChatHeadersAdapter headersAdapter = ChatHeadersAdapter.forAdapter(this);
	private final Chat chat;
	private final ChatAdapterUi ui;


	public ChatAdapter(Activity activity, Chat chat, AttachmentView.DownloadAttachmentFunction downloadFunction) {
		super(chat);

		this.chat = chat;
		// The opponent ID is fixed here and passed to every message container at bind time.
		this.ui = new ChatAdapterUi(activity, this.chat.getOpponentID(), downloadFunction);

		// A chat that already holds messages is pushed through handleUpdate at once; an empty chat
		// skips it.
		if (chat.size() > 0) {
			handleUpdate(chat);
		}
	}

	public boolean canFetchOlder() {
		return chat.canFetchOlder();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The UI helper reuses or creates the container, then the message at this position is
		// bound into it.
		return bindView(ui.getView(position, convertView, parent), getItem(position));
	}

	@SuppressWarnings("ParameterHidesMemberVariable")
	protected ChatMessageContainer bindView(ChatMessageContainer convertView, ChatMessage chatMessage) {
		return ui.bindView(convertView, chatMessage);
	}

	@Override
	protected ImmutableList<? extends ChatMessage> transformUpdateInBackground(Chat updatedObject) {
		// Sorts ascending by timestamp, with untimed messages last and ties broken by message ID;
		// the copy is immutable, and Guava's sorted copy rejects null elements.
		return ORDERING.immutableSortedCopy(chat);
	}

	/**
	 * {@inheritDoc}:
	 *
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int) ;
	 */
	@Override
	public long getHeaderId(int position) {
		// Messages whose timestamps fall within the same whole day since the epoch share an ID and
		// therefore a header.
		return headersAdapter.getHeaderId(position);
	}

	/**
	 * {@inheritDoc}:
	 *
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderView(int, android.view.View, android.view.ViewGroup) ;
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return headersAdapter.getHeaderView(position, convertView, parent);
	}

}
