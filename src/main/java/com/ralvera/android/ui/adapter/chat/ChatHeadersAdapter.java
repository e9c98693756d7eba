/*
 * Builds date headers for a sticky-header chat list. forAdapter wraps a typed list adapter so
 * messages are read by position. getHeaderId turns a message's timestamp into a count of whole
 * days relative to the epoch, so adjacent messages in the same day share a header. getHeaderView
 * reuses or creates a DateBubbleView and sets that message's timestamp on it.
 */
package com.ralvera.android.ui.adapter.chat;

import android.view.View;
import android.view.ViewGroup;

import com.ralvera.TypedListAdapter;
import com.ralvera.android.ui.widget.chat.DateBubbleView;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.Timestamp;

import org.joda.time.DateTime;
import org.joda.time.Days;

public abstract class ChatHeadersAdapter {
	/**
	 * Epoch instant in the default time zone; day counts are measured in whole 24-hour periods
	 * from it.
	 */
	private static final DateTime EPOCH = new DateTime(0L);

	public static ChatHeadersAdapter forAdapter(final TypedListAdapter<ChatMessage> messagesAdapter) {
		return new ChatHeadersAdapter() {
			@Override
			protected ChatMessage getChatMessage(int position) {
				return messagesAdapter.getItem(position);
			}
		};
	}

	protected abstract ChatMessage getChatMessage(int position);

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A non-null recycled view is cast directly and must be a DateBubbleView, or a
		// ClassCastException follows.
		DateBubbleView header = convertView == null
				? DateBubbleView.create(parent.getContext())
				: (DateBubbleView) convertView;

		DateBubbleView dateBubble = header;
		bindHeaderView(dateBubble, position);
		return dateBubble;
	}

	@SuppressWarnings("ParameterHidesMemberVariable")
	protected void bindHeaderView(DateBubbleView headerView, int position) {
		headerView.setDate(getChatMessage(position).getTimestamp());
	}

	public long getHeaderId(int position) {
		Timestamp dateTime = getChatMessage(position).getTimestamp();
		// The message date is the start and the epoch the end, so later dates give negative IDs: a
		// timestamp 2.5 days after the epoch gives -2. A null timestamp gives 0, as does any time
		// in the first day.
		return dateTime == null
				? 0L
				: Days.daysBetween(new DateTime(dateTime.millis), EPOCH).getDays();
	}
}
