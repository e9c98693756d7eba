/*
 * Picasso request handler for attachment preview URIs. load decodes the URI, finds the matching
 * preview in the current session's data and passes that preview's file future to toResult. The
 * search is repeated for every request.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Request;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Collections;
import java.util.List;

public final class PreviewRequestHandler extends FileRequestHandler {
	public PreviewRequestHandler(Size targetSize) {
		super(targetSize);
	}
	
	@Override
	public final boolean canHandleRequest(Request data) {
		return WiperPreview.isPreviewUri(data.uri);
	}
	
	@Override
	public final Result load(Request data, int networkPolicy) {
		WiperPreview preview = WiperPreview.fromUri(data.uri);
		
		Optional<Attachment.AttachmentPreview> found = findPreview(preview);
		// Null when no preview matches; otherwise toResult waits for the preview file and decodes
		// it.
		return found.isPresent() ? toResult(found.get().getFile()) : null;
	}
	
	/**
	 * The preview the uri names, among the session's chat messages or the loaded messages of its
	 * room (archived or not); absent without a session or when the message, attachment or preview is not there.
	 */
	static Optional<Attachment.AttachmentPreview> findPreview(WiperPreview preview) {
		WiperClient session = WiperApplication.getInstance().getCurrentSession();
		if (session == null) {
			return Optional.absent();
		}
		List<Attachment> attachments = Collections.emptyList();
		// Chat previews are looked up directly by owner account and message id; any other type is
		// treated as a room preview whose owner id is the room id.
		if (preview.type == WiperPreview.Type.chat) {
			StoredChatMessage message = session.chatManager.findMessage(AccountId.parse(preview.ownerId), FlakeId.fromString(preview.messageId));
			if (message != null) {
				attachments = message.getAttachments();
			}
		} else {
			for (RoomChat room : session.accountStore.findRoom(FlakeId.fromString(preview.ownerId)).asSet()) {
				for (RoomMessage message : room) {
					// A room message matches on either its server id, compared as text, or its
					// local id. The loop does not stop at a match, so when several messages match,
					// the last one's attachment wins.
					if (preview.messageId.equals(String.valueOf(message.getID())) || preview.messageId.equals(message.getLocalID())) {
						// getAttachment is optional, so this list holds zero or one attachment.
						attachments = ImmutableList.copyOf(message.getAttachment().asSet());
					}
				}
			}
		}
		for (Attachment attachment : attachments) {
			// Ids are compared as strings; the first preview whose attachment id and preview id
			// both match is returned.
			if (preview.attachmentId.equals(String.valueOf(attachment.getID()))) {
				for (Attachment.AttachmentPreview candidate : attachment.getPreviews()) {
					if (preview.previewId.equals(String.valueOf(candidate.getID()))) {
						return Optional.of(candidate);
					}
				}
			}
		}
		return Optional.absent();
	}
	
}
