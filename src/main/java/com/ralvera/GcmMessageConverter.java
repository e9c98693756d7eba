/*
 * Turns a push notification of a whisper-message or geolocation type into a received whisper
 * ChatMessage filled from the notification's fields and extras. Any other type yields an empty
 * ChatMessage, and a whisper message whose text is null yields null.
 */
package com.ralvera;

import android.os.Bundle;

import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.android.app.gcm.GCMNotification.Type;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GcmMessageConverter {
	private static final Logger logger = LoggerFactory.getLogger(GcmMessageConverter.class);

	static private final Set<Type> whisperTypes = ArrayUtils.asSet(new Type[]{Type.WhisperMessage,
			Type.WhisperMessageFull,
			Type.GeoLocation});

	private GcmMessageConverter() {
	}

    public static ChatMessage toChatMessage(final GCMNotification gcm, UserAccountHolder accountHolder) {
		final GCMNotification notification = Preconditions.checkNotNull(gcm);
		final ChatMessage chatMessage = new ChatMessage();
		final Type typeCode = notification.type;
		// Only the three whisperTypes are filled; the sender is the notification's userId and the
		// recipient is the current account's organization.
		if (whisperTypes.contains(notification.type)) {
			final AccountId currentID = accountHolder.getOrganization();
			final Bundle extras = notification.extras;
			// The extras "d" and "j" supply the creation timestamp and the XMPP ID.
			chatMessage.setCreated(Timestamp.fromString(extras.getString("d")));
			chatMessage.setXmppID(extras.getString("j"));
			chatMessage.setID(notification.chatHistoryId);
			chatMessage.setFrom(notification.userId);
			chatMessage.setTo(currentID);
			chatMessage.setStatus(MessageDeliveryStatus.received);
			chatMessage.setWhisper(true);
			chatMessage.setAttachments(Collections.<FullAttachment>emptyList());
			chatMessage.setTunes(Collections.emptyList());
			if (typeCode == Type.WhisperMessageFull
					|| typeCode == Type.WhisperMessage) {
				// The text is the payload argument at index 1, so the notification must carry at
				// least two arguments.
				final String text = notification.payloadArguments.get(1).toString();
				if (text == null) {
					logger.error("Message is not full - nothing to push via storage");
					return null;
				} else {
					chatMessage.setText(text);
				}
			} else if (notification.type == Type.GeoLocation) {
				// The "x" and "y" extras are parsed as doubles for latitude and longitude.
				final Double lat = Double.valueOf(extras.getString("x"));
				final Double lon = Double.valueOf(extras.getString("y"));
				final GeoLocation2.Builder builder = GeoLocation2.builder();
				builder.lat(lat);
				builder.lon(lon);
				chatMessage.setLocation(builder.build());
			}
			logger.info("notification {} converted to chat message {}", notification.message, chatMessage.getText());
			return chatMessage;
		} else {
			return chatMessage;
		}
	}
}
