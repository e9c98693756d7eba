/*
 * Remembers notification records already handed out, so each distinct message notification is
 * returned once. Each get…Notification method builds text from string resources and settings,
 * picks a type, and passes through getNewNotification. That method returns the record only if no
 * equal one is stored, and then stores it. removeNotification, given a record or a predicate such
 * as LessOrEqualMessageID or AccountPredicate, drops matching entries so they can be returned
 * again. Every change replaces storage with a new immutable set, so a set from getStorage is not
 * affected by later changes.
 */
package com.ralvera.android.app.notification;

import android.content.Context;
import android.text.Html;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.android.utils.ContentType;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.GeneralUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Notifications for Wiper.
 */
public class WiperNotificationStorage {
	/**
	 * Equality and hash use type, opponent and message ID but not messageText. The same message
	 * with different text therefore counts as already stored.
	 */
	public static final class Data {
		private final GCMNotification.Type notifyType;
		private final AccountId opponentID;
		private final FlakeId messageID;
		private final String messageText;

		private Data(GCMNotification.Type notifyType, AccountId opponentID, FlakeId messageID, String messageText) {
			super();
			this.notifyType = notifyType;
			this.opponentID = opponentID;
			this.messageID = messageID;
			this.messageText = messageText;
		}

		public static Data of(GCMNotification.Type notifyType, AccountId opponentID, FlakeId messageID, String messageText) {
			return new Data(notifyType, opponentID, messageID, messageText);
		}

		/**
		 * Returns message text from html. Use this for notification text.
		 * 
		 * @return String with html tags removed
		 */
		public String getMessageText() {
			return Html.fromHtml(messageText).toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (getNotifyType() == null ? 0 : getNotifyType().hashCode());
			result = prime * result + (getOpponentID() == null ? 0 : getOpponentID().hashCode());
			result = prime * result + (getMessageID() == null ? 0 : getMessageID().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Data)) {
				return false;
			} else {
				Data other = (Data) obj;

				if (!(getNotifyType() == null ? other.getNotifyType() == null : getNotifyType().equals(other.getNotifyType()))) {
					return false;
				} else if (!(getOpponentID() == null ? other.getOpponentID() == null : getOpponentID().equals(other.getOpponentID()))) {
					return false;
				} else if (!(getMessageID() == null ? other.getMessageID() == null : getMessageID().equals(other.getMessageID()))) {
					return false;
				} else {
					return true;
				}

			}
		}

		public FlakeId getMessageID() {
			return messageID;
		}

		public GCMNotification.Type getNotifyType() {
			return notifyType;
		}

		public AccountId getOpponentID() {
			return opponentID;
		}

		@Override
		public String toString() {
			// Goes through getMessageText, so the printed text has HTML removed.
			return "WiperNotificationStorage.Data(notifyType=" + getNotifyType() + ", opponentID=" + getOpponentID() + ", messageID="
					+ getMessageID() + ", messageText=" + getMessageText() + ")";
		}
	}

	/**
	 * Matches records whose message ID is less than or equal to the given one, as decided by
	 * GeneralUtils.isLessThanOrEqual. Passed to removeNotification, it drops every record at or
	 * before that message.
	 */
	public static class LessOrEqualMessageID implements Predicate<Data> {
		private final FlakeId messageID;

		private LessOrEqualMessageID(FlakeId messageID) {
			this.messageID = messageID;
		}

		public static LessOrEqualMessageID of(FlakeId messageID) {
			return new LessOrEqualMessageID(messageID);
		}

		@Override
		public boolean apply(Data input) {
			return GeneralUtils.isLessThanOrEqual(input.getMessageID(), messageID);
		}
	}

	public static class AccountPredicate implements Predicate<Data> {
		private final AccountId opponentID;

		private AccountPredicate(AccountId opponentID) {
			super();
			this.opponentID = opponentID;
		}

		public static AccountPredicate of(AccountId opponentID) {
			return new AccountPredicate(opponentID);
		}

		@Override
		public boolean apply(Data input) {
			// ObjectUtils.equals is null-safe, so a null opponent matches exactly those records
			// whose opponent is null.
			return ObjectUtils.equals(input.getOpponentID(), opponentID);
		}
	}

	/**
	 * Never mutated in place; each change assigns a new set.
	 */
	private ImmutableSet<Data> storage = ImmutableSet.of();

	/**
	 * The push payload's sender becomes the opponent and its chat history ID becomes the message
	 * ID.
	 */
	public Optional<Data> getGCMNotification(GCMNotification gcmNotification) {
		return getNewNotification(gcmNotification.getType(), gcmNotification.getSenderID(),
				gcmNotification.getChatHistoryID(), gcmNotification.getMessage());
	}

	public Optional<Data> getTuneNotification(Context context, AccountId opponentID, String userName, ChatMessage message) {
		// The content setting picks both the template and the type. After the setting changes, the
		// same message yields a record of a different type and is no longer a duplicate.
		final boolean visible = WiperApplication.getInstance().getSettings().isShowMessageContent();
		final String tuneTitle;

		// With content visible but no tune items, the title template gets an empty title.
		if (visible && !message.getTuneItems().isEmpty()) {
			tuneTitle = message.getTuneItems().iterator().next().getTitle();
		} else {
			tuneTitle = "";
		}

		final String notificationText = visible ? context.getResources().getString(R.string.user_sent_tune_title_notification,
				userName, tuneTitle) : context.getResources().getString(R.string.user_sent_tune_notification, userName);
		final GCMNotification.Type notificationType = visible ? GCMNotification.Type.TuneMessageFull : GCMNotification.Type.TuneMessage;

		return getNewNotification(notificationType, opponentID, message.getID(), notificationText);
	}

	public Optional<Data> getMissedCallNotification(Context context, AccountId opponentID, String userName, ChatMessage message) {
		final String notificationText = context.getResources().getString(R.string.user_missed_call_notification, userName);
		final GCMNotification.Type notificationType = GCMNotification.Type.MissedCall;
		return getNewNotification(notificationType, opponentID, message.getID(), notificationText);
	}

	public Optional<Data> getMessageNotification(Context context, AccountId opponentID, String userName, ChatMessage message) {
		final boolean visible = WiperApplication.getInstance().getSettings().isShowMessageContent();
		final String notificationText = visible ? context.getResources().getString(
				R.string.whisper_message_full_notification, userName, message.getText()) : context.getResources().getString(
				R.string.whisper_message_notification, userName);
		final GCMNotification.Type notificationType = visible ? GCMNotification.Type.WhisperMessageFull : GCMNotification.Type.WhisperMessage;
		return getNewNotification(notificationType, opponentID, message.getID(), notificationText);
	}

	/**
	 * Any video attachment makes the whole notification a video one. Otherwise, including when
	 * there are no attachments, it is an image notification.
	 */
	public Optional<Data> getAttachNotification(Context context, AccountId opponentID, String userName, ChatMessage message) {
		final String notificationText;
		final GCMNotification.Type notificationType;
		boolean isVideo = false;

		for (Attachment attach : message.getAttachments()) {
			if (ContentType.isVideoType(attach.getContentType())) {
				isVideo = true;
				break;
			}
		}

		if (isVideo) {
			notificationText = context.getResources().getString(R.string.user_sent_video_notification, userName);
			notificationType = GCMNotification.Type.WhisperVideoMessage;
		} else {
			notificationText = context.getResources().getString(R.string.user_sent_image_notification, userName);
			notificationType = GCMNotification.Type.WhisperImageMessage;
		}

		return getNewNotification(notificationType, opponentID, message.getID(), notificationText);
	}

	private Optional<Data> getNewNotification(GCMNotification.Type notifyType, AccountId opponentID, FlakeId messageID,
			String message) {
		Data notifyData = Data.of(notifyType, opponentID, messageID, message);
		Optional<Data> notification;

		// Uses Data equality, so a second request with the same type, opponent and message ID
		// returns absent even if the text differs.
		if (!storage.contains(notifyData)) {
			// Rebuilds the set with the new record last; ImmutableSet keeps insertion order.
			storage = ImmutableSet.<Data> builder().addAll(storage).add(notifyData).build();

			notification = Optional.of(notifyData);
		} else {
			notification = Optional.absent();
		}
		return notification;
	}

	public void removeNotification(Data notifyData) {
		removeNotification(Predicates.equalTo(notifyData));
	}

	public void removeNotification(Predicate<Data> predicate) {
		// Keeps only the records for which the predicate is false.
		storage = ImmutableSet.copyOf(Iterables.filter(storage, Predicates.not(predicate)));
	}

	public ImmutableSet<Data> getStorage() {
		return storage;
	}
}
