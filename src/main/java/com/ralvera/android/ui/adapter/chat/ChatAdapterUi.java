/*
 * Creates and binds chat message row views. getView reuses the recycled view only when it already
 * is a ChatMessageContainer and otherwise creates one from the activity and download function; the
 * position and parent arguments are ignored. bindView binds the message together with the stored
 * opponent ID and returns the same container.
 */
package com.ralvera.android.ui.adapter.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.widget.chat.AttachmentView;
import com.ralvera.android.ui.widget.chat.ChatMessageContainer;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.AccountId;
import com.ralvera.Either;

public class ChatAdapterUi {
	private final Activity activity;
	private final Either<AccountId, String> opponentID;
	private final AttachmentView.DownloadAttachmentFunction downloadFunction;

	public ChatMessageContainer getView(int position, View convertView, ViewGroup parent) {
		// Any other kind of recycled view, or null, leads to a fresh container.
		return convertView instanceof ChatMessageContainer
				? (ChatMessageContainer) convertView
				: ChatMessageContainer.create(activity, downloadFunction);
	}

	protected ChatMessageContainer bindView(ChatMessageContainer convertView, ChatMessage chatMessage) {
		convertView.bind(opponentID, chatMessage);
		return convertView;
	}

	public ChatAdapterUi(Activity activity, Either<AccountId, String> opponentID, AttachmentView.DownloadAttachmentFunction downloadFunction) {
		super();
		this.activity = activity;
		this.opponentID = opponentID;
		this.downloadFunction = downloadFunction;
	}
}
