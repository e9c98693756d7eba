/*
 * Queues the present attachments of the given room messages through autoDownload, after applying
 * the downloader's filter and ordering. autoDownload asserts it is off the UI thread, so this must
 * run on a background thread.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.groupchat.message.RoomMessage;

public final class RoomMessageRunnable implements Runnable {
	final AttachmentDownloader attachmentDownloader;
	final Iterable roomMessages;

	public RoomMessageRunnable(AttachmentDownloader attachmentDownloader, Iterable roomMessages) {
		this.attachmentDownloader = attachmentDownloader;
		this.roomMessages = roomMessages;
	}

	@Override
	public final void run() {
		final Iterable attachments =
				Optional.presentInstances(CollectionUtils.transform(this.roomMessages, RoomMessage.ATTACHMENT_FUNCTION));
		this.attachmentDownloader.autoDownload(AttachmentDownloader.attachmentOrdering.immutableSortedCopy(CollectionUtils.filter(attachments, this.attachmentDownloader.attachmentFilter)));
	}
}
