/*
 * Turns a RoomMessage into a View for group chat lists. getView reuses the binder tagged on a
 * recycled target view if there is one, and otherwise builds an ImageMessageViewBinder. That
 * binder then creates the view using the shared client and the given qualifier. ViewType lists the
 * row kinds, and getViewTypeCount reports how many there are.
 */
package com.ralvera.android.ui.groups.adapter;

import android.content.Context;
import android.view.View;

import com.google.common.base.Predicates;
import com.ralvera.ImageMessageViewBinder;
import com.ralvera.Attachment;
import com.ralvera.WiperClient2;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupMessagePieceViewBinder {
	public static final Logger logger = LoggerFactory.getLogger(GroupMessagePieceViewBinder.class);
	/**
	 * Accepts an attachment only when it has previews and also has a known type.
	 */
	public static final Predicate<Attachment> attachmentFilter =
		Predicates.and(Attachment.HAS_PREVIEWS, Attachment.HAS_KNOWN_TYPE);
	public final WiperClient2 client;
	public final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory;

	public GroupMessagePieceViewBinder(final WiperClient2 client, final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
		this.client = client;
		this.fileLoaderFactory = fileLoaderFactory;
	}

	public enum ViewType {
		serviceMessage,
		textIncoming, textOutgoing,
		imageIncoming, imageOutgoing,
		mediaIncoming, mediaOutgoing,
		fileIncoming, fileOutgoing,
		voiceNoteIncoming, voiceNoteOutgoing,
		locationIncoming, locationOutgoing,
		;
	}

	public int getViewTypeCount() {
		// This gives 13, one count per ViewType constant.
		return ViewType.values().length;
	}

	public final View getView(final Context context, final View target, final RoomMessage message, final int position, final boolean isMine, final Object qualifier) {
		GroupMessageViewBinder messageViewBinder = null;

		if (GroupMessageViewBinder.HAS_BINDER_TAG.apply(target)) {
			messageViewBinder = GroupMessageViewBinder.TO_BINDER.apply(target);
		} else {
			messageViewBinder = new ImageMessageViewBinder(context, isMine, fileLoaderFactory);
		}

		// Whether the binder was reused or newly built, it must be an image binder; a recycled
		// view tagged with another binder type makes checkState throw IllegalStateException.
		Preconditions.checkState(messageViewBinder.getBinderType() == GroupMessageViewBinder.BinderType.ImageViewBinder);
		return messageViewBinder.createView(client, message, position, qualifier);
	}
}
