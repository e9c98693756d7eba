/*
 * Builds localized notification strings for room role changes, sent media and room messages. It
 * also keeps an immutable set of pending notification entries, replaced as a whole on every add or
 * remove. NotificationData identifies an entry by type, user-or-room and message reference only,
 * so entries that differ just in text or username count as the same. addNotification relies on
 * this to report whether an entry is new. The predicate classes select entries by user, by room or
 * by message reference for removeNotifications.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import android.content.Context;
import android.text.Html;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;

import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperNotifications {
	
    public static final Logger LOG = LoggerFactory.getLogger(WiperNotifications.class);

    /**
     * This set is replaced, never changed in place, so a reference read earlier keeps its old
     * contents.
     */
    public ImmutableSet<NotificationData> notifications = ImmutableSet.of();


    public static String roleNotificationText(final Context context, final String roomName, final Optional<AccountId> ownerId, final String whom, final RoomMessage message) {
        String notificationText = null;
        // For each role, the "you" string is chosen when ownerId is present and equals the
        // payload's member id; otherwise the string names whom. An absent ownerId always gives the
        // other-user form.
        switch(message.getPayload().memberRole) {
            case member:
                if(OptionalUtils.filterOptional(ownerId, Predicates.equalTo(message.getPayload().memberID)).isPresent()) {
                    notificationText = context.getString(R.string.group_service_notification_you_member, roomName);
                } else {
                    notificationText = context.getString(R.string.group_service_notification_user_member, whom, roomName);
                }
                break;
            case admin:
                if(OptionalUtils.filterOptional(ownerId, Predicates.equalTo(message.getPayload().memberID)).isPresent()) {
                    notificationText = context.getString(R.string.group_service_notification_you_admin, roomName);
                } else {
                    notificationText = context.getString(R.string.group_service_notification_user_admin, whom, roomName);
                }
                break;
            case outcast:
                if(OptionalUtils.filterOptional(ownerId, Predicates.equalTo(message.getPayload().memberID)).isPresent()) {
                    notificationText = context.getString(R.string.group_service_notification_you_outcast, roomName);
                } else {
                    notificationText = context.getString(R.string.group_service_notification_user_outcast, whom, roomName);
                }
                break;
            case owner:
                if(OptionalUtils.filterOptional(ownerId, Predicates.equalTo(message.getPayload().memberID)).isPresent()) {
                    notificationText = context.getString(R.string.group_service_notification_you_owner, roomName);
                } else {
                    notificationText = context.getString(R.string.group_service_notification_user_owner, whom, roomName);
                }
                break;
            // An unlisted role is logged and gives an empty string, not null.
            default:
                LOG.error("unsupported role: {}", message.getPayload().memberRole);
                notificationText = "";
                break;
        }

        return notificationText;
    }

    public static String mediaSentText(final Context context, final String whom, final MediaItem.Source mediaType) {
        String notificationText;
        // MOVIE uses the movie string and YOUTUBE the tune string; every other source falls back
        // to the video string.
        switch (mediaType) {
            case MOVIE:
                notificationText = context.getResources().getString(R.string.user_sent_movie_notification, whom);
                break;
            case YOUTUBE:
                notificationText = context.getResources().getString(R.string.user_sent_tune_notification, whom);
                break;
            default:
                notificationText = context.getResources().getString(R.string.user_sent_video_notification, whom);
        }
        return notificationText;
    }

    public static String messageNotificationText(final Context context, final String roomName, final String whom, final RoomMessage message) {
        String text = null;
        // The setting is read from app storage on each call. When it is false, text and location
        // notifications leave out the message content.
        boolean fullText = WiperApplication.getInstance().storage.isShowMessageContent();

        switch (message.getPayloadType()) {
            case text:
                // The message text is passed through Html.fromHtml before it is formatted into the
                // string.
                text = fullText
                    ? context.getString(R.string.group_message_full_notification, whom, roomName, Html.fromHtml(message.getText()))
                    : context.getString(R.string.group_message_notification, whom, roomName);
                break;
            case image:
                text = context.getString(R.string.group_photo_notification, whom, roomName);
                break;
            case location:
                // A location message with no location leaves the result null.
                if(message.getLocation().isPresent()) {
                    GeoLocation2 location = message.getLocation().get();
                    // The detailed form needs both text and description to be non-empty and the
                    // show-content setting to be on.
                    if(StringUtils2.isNotEmpty(location.text) && StringUtils2.isNotEmpty(location.description) && fullText) {
                        text = context.getString(R.string.group_location_full_notification, whom, roomName, location.description, location.text);
                    } else {
                        text = context.getString(R.string.group_location_notification, whom, roomName);
                    }
                }
                break;
            case voice_note:
                text = context.getString(R.string.group_voicenote_notification, whom, roomName);
                break;
            case video:
            case shortie:
                text = context.getString(R.string.group_video_notification, whom, roomName);
                break;
            case file:
                // Payload types not listed in this switch fall through and return null.
                text = context.getString(R.string.group_file_full_notification, whom, roomName);
        }
        return text;
    }

    /**
     * Add notification data to accumulated set. If set already have such notification - returns empty Optional.
     * @param type type of notification
     * @param userId user of the private chat
     * @param messageId id of the message
     * @param messageText text in notification message
     * @param userName user's name
     * @return Result of operation. If notification data not changed - return empty Optional. If notification added - new data returned in Optional.
     */
    public final Optional<NotificationData> addNotification(final GCMNotification.Type type, final AccountId userId, final FlakeId messageId,
                                                                      final String messageText, final String userName)
    {
        // Built with createForUser, so the message id is dropped for types listed in
        // typesWithoutMessage.
        NotificationData newNotifData = NotificationData.createForUser(type, userId, messageId, messageText, userName);

        Optional<NotificationData> newNotification;
        // contains uses NotificationData.equals, which ignores text and username. Adding the same
        // type, user and message again with new text returns absent and keeps the old entry.
        if(notifications.contains(newNotifData)) {
            newNotification = Optional.absent();
        } else {
            // ImmutableSet keeps insertion order, so the new entry goes last.
            notifications = ImmutableSet.<NotificationData>builder().addAll(notifications).add(newNotifData).build();
            newNotification = Optional.of(newNotifData);
        }
        return newNotification;
    }

    public final void removeNotifications(final Predicate<NotificationData> filter) {
        // The set is rebuilt from CollectionUtils.filter applied with the negated predicate and
        // copied into a new immutable set.
        notifications = ImmutableSet.copyOf(CollectionUtils.filter(notifications, Predicates.not(filter)));
    }

    public static final class NotificationData {

        /**
         * messageForType stores a null reference for these types. As a result, all entries of one
         * such type for the same user or room compare equal and are kept only once.
         */
        private static final Set<GCMNotification.Type> typesWithoutMessage = ImmutableSet.of(GCMNotification.Type.WhisperWipe,
            GCMNotification.Type.GroupWipe, GCMNotification.Type.UserMadeScreenshot, GCMNotification.Type.GroupAdded,
            GCMNotification.Type.ReadAll
        );

        public final GCMNotification.Type type;
        /**
         * Left holds a private-chat user id (createForUser) and right a room id (createForRoom).
         */
        public final Either<AccountId, FlakeId> userOrRoom;
        /**
         * Left holds a private message id and right a room message id; the field is null for types
         * without a message.
         */
        public final Either<FlakeId, RoomMessageId> messageRef;
        private final String messageText;
        private final String username;

        private NotificationData(final GCMNotification.Type type, final Either<AccountId, FlakeId> userOrRoom, final Either<FlakeId, RoomMessageId> messageRef, final String messageText, final String username) {
            this.type = type;
            this.userOrRoom = userOrRoom;
            this.messageRef = messageRef;
            this.messageText = messageText;
            this.username = username;
        }

        public static NotificationData createForUser(final GCMNotification.Type type, final AccountId userId, final FlakeId messageId,
                                                            final String messageText, final String username) {
            // messageForType runs here and again in createFull. Applying it twice gives the same
            // result, because a type either keeps or drops the reference.
            return createFull(type, Either.<AccountId, FlakeId>ofLeft(userId), messageForType(Either.<FlakeId, RoomMessageId>ofLeft(messageId), type), messageText, username);
        }

        public static NotificationData createForRoom(final GCMNotification.Type type, final FlakeId roomId, final RoomMessageId messageId,
                                                            final String messageText, final String whom) {
            return createFull(type, Either.<AccountId, FlakeId>ofRight(roomId), messageForType(Either.<FlakeId, RoomMessageId>ofRight(messageId), type), messageText, whom);
        }

        public static NotificationData createFull(final GCMNotification.Type type, final Either<AccountId, FlakeId> userOrRoom, final Either<FlakeId, RoomMessageId> messageRef, final String messageText, final String username) {
            return new NotificationData(type, userOrRoom, messageForType(messageRef, type), messageText, username);
        }

        private static Either<FlakeId, RoomMessageId> messageForType(final Either<FlakeId, RoomMessageId> messageRef, final GCMNotification.Type type) {
            return typesWithoutMessage.contains(type) ? null : messageRef;
        }

        public final String getPlainText() {
            // Strips HTML markup; toString uses this plain text too.
            return Html.fromHtml(messageText).toString();
        }

        /**
         * Equality covers type, userOrRoom and messageRef only. Ignoring messageText and username
         * is what makes addNotification treat a re-sent message as a duplicate.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof NotificationData)) return false;
            final NotificationData other = (NotificationData)o;
            final Object this$type = this.type;
            final Object other$type = other.type;
            if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
            final Object this$userOrRoom = this.userOrRoom;
            final Object other$userOrRoom = other.userOrRoom;
            if (this$userOrRoom == null ? other$userOrRoom != null : !this$userOrRoom.equals(other$userOrRoom)) return false;
            final Object this$messageRef = this.messageRef;
            final Object other$messageRef = other.messageRef;
            if (this$messageRef == null ? other$messageRef != null : !this$messageRef.equals(other$messageRef)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Hashes the same three fields as equals, with multiplier 59 and 43 for a null field,
            // so equal entries hash alike.
            final int PRIME = 59;
            int result = 1;
            final Object $type = this.type;
            result = result * PRIME + ($type == null ? 43 : $type.hashCode());
            final Object $userOrRoom = this.userOrRoom;
            result = result * PRIME + ($userOrRoom == null ? 43 : $userOrRoom.hashCode());
            final Object $messageRef = this.messageRef;
            result = result * PRIME + ($messageRef == null ? 43 : $messageRef.hashCode());
            return result;
        }
        @Override
        public final String toString() {
            return "WiperNotificationStorage.Data(notifyType=" + this.type + ", userOrRoomID=" + this.userOrRoom + ", messageID=" + this.messageRef + ", messageText=" + this.getPlainText() + ", username=" + this.username + ")";
        }

    }

    public static final class UserIdPredicate implements Predicate<NotificationData> {
        private final AccountId userId;

        private UserIdPredicate(final AccountId userId) {
            this.userId = userId;
        }

        public static UserIdPredicate forUser(final AccountId userId) {
            return new UserIdPredicate(userId);
        }

        @Override
        public final boolean apply(final NotificationData input) {
            Either<AccountId, FlakeId> userOrRoom = input.userOrRoom;
            // Only user entries, with the left side present, whose id equals userId match; room
            // entries never match.
            return userOrRoom != null && userOrRoom.left.isPresent() && ObjectUtils.equals(userOrRoom.left.orNull(), userId);
        }
    }

    public final static class RoomIdPredicate implements Predicate<NotificationData> {
        private final FlakeId roomId;

        private RoomIdPredicate(final FlakeId roomId) {
            this.roomId = roomId;
        }

        public static RoomIdPredicate forRoom(final FlakeId roomId) {
            return new RoomIdPredicate(roomId);
        }

        @Override
        public final boolean apply(final NotificationData input) {
            Either<AccountId, FlakeId> userOrRoom = input.userOrRoom;
            // Only room entries, with the right side present, whose id equals roomId match; user
            // entries never match.
            return userOrRoom != null && userOrRoom.right.isPresent() && ObjectUtils.equals(userOrRoom.right.orNull(), roomId);
        }
    }

    public final static class MessageIdPredicate implements Predicate<NotificationData> {
        private final Either<FlakeId, RoomMessageId> messageId;

        public MessageIdPredicate(final Either<FlakeId, RoomMessageId> messageId) {
            this.messageId = messageId;
        }

        @Override
        public final boolean apply(final NotificationData input) {
            // An entry with no message reference matches only when this predicate's own reference
            // is null. Otherwise the side the entry holds decides: a private id is compared with
            // this predicate's left id, and a room id with its right id. The comparison uses
            // GeneralUtils.lessOrEqual with the entry's id first.
            Either<FlakeId, RoomMessageId> inputMessageId = input.messageRef;
            return inputMessageId == null
                    ? messageId == null
                    : inputMessageId.left.isPresent()
                        ? GeneralUtils.lessOrEqual(inputMessageId.left.orNull(), messageId.left.orNull())
                        : GeneralUtils.lessOrEqual(inputMessageId.right.orNull(), messageId.right.orNull());
        }
    }

}
