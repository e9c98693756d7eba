/*
 * Bound Android service that turns incoming one-to-one chat messages and group room messages into
 * one system notification, always posted with id 1. The listener callbacks build a
 * NotificationData entry, add it to the pending WiperNotifications set and pass it to
 * postNotification. postNotification drops the entry when that chat or room is open or
 * notifications are suppressed, and otherwise calls showNotification. showNotification picks a
 * sound and a launch intent, merges the message into the single WiperNotificationInfo kept in
 * currentInfo, styles the builder from all pending entries and posts it. Wipe events, the
 * notification's delete intent and dismissAll clear currentInfo, cancel the notification and prune
 * pending. The static openChat and suppressed values are shared by every instance.
 */
package com.ralvera.android.app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.utils.ContentType;
import com.ralvera.android.utils.service.LocalBoundService;
import android.support.v4.app.NotificationCompat;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.ralvera.CollectionUtils;
import com.ralvera.ArrayUtils;
import android.support.v4.app.NotificationManagerCompat;
import com.ralvera.WiperLink;
import com.ralvera.WiperNotifications;
import com.ralvera.RoomMessageFormatter;
import com.ralvera.AndroidHelpers;
import com.ralvera.SystemServices;
import com.ralvera.AppSettings;
import com.ralvera.ServiceHolder;
import com.ralvera.CurrentUser;
import com.ralvera.WiperClient2;
import com.ralvera.Attachment;
import com.ralvera.CallRecord;
import com.ralvera.ChatManager;
import com.ralvera.ChatMessageListener;
import com.ralvera.Chat;
import com.ralvera.StoredChatMessage;
import com.ralvera.Contact;
import com.ralvera.ContactsRepository;
import com.ralvera.RoomChat;
import com.ralvera.AccountStore2;
import com.ralvera.RoomMessageListener2;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.CallRecord2;
import com.ralvera.RoomMessageId;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;
import com.ralvera.OptionalUtils;
import com.ralvera.GeneralUtils;
import com.ralvera.CollectionUtils2;
import com.ralvera.StringUtils2;
import com.ralvera.Preconditions;
import com.ralvera.ErrorReporter;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class WiperNotificationService extends LocalBoundService<WiperNotificationService> implements ChatMessageListener, RoomMessageListener2 {
    /**
     * Public so that ConnectCallback logs through the same logger.
     */
    public static final Logger LOG = org.slf4j.LoggerFactory.getLogger(WiperNotificationService.class);
    /**
     * Shared connector behind the static bind(Context), which hands callers a ServiceHolder for
     * this service.
     */
    private static ServiceConnector<WiperNotificationService> connector = ServiceConnector.create(WiperNotificationService.class);
    /**
     * When true, postNotification logs each entry and shows nothing, but the entry stays in
     * pending and appears in later inbox lines. Static, so it applies across instances.
     */
    public static boolean suppressed = false;
    /**
     * Membership set read by isImportant. Any type not listed here, including the Full variants,
     * is not important.
     */
    private static final Set<GCMNotification.Type> importantTypes = ArrayUtils.asSet(new GCMNotification.Type[]{
            GCMNotification.Type.MissedCall, GCMNotification.Type.UserCallingYou, GCMNotification.Type.UserJoined,
            GCMNotification.Type.UserMadeScreenshot, GCMNotification.Type.BitcoinTransaction});
    /**
     * Chat or room currently open in the app. It uses the same Either form as
     * NotificationData.userOrRoom so postNotification can compare the two with equals. Absent
     * means no chat is open.
     */
    private static Optional<Either<AccountId, FlakeId>> openChat = Optional.absent();
    /**
     * Time in ms of the last post. It starts at 0, so the first notification is never marked
     * alert-once.
     */
    private long lastShownTime;
    /**
     * 2000 ms window used by showNotification to decide whether a repost should alert again.
     */
    private final long minInterval = TimeUnit.SECONDS.toMillis(2);
    /**
     * Entries not yet dismissed. showNotification builds its inbox lines, wear pages, the content
     * info count and the createIntent choice from this set.
     */
    public final WiperNotifications pending = new WiperNotifications();

    private final AppSettings settings = WiperApplication.getInstance().storage;
    private final Supplier<NotificationManagerCompat> notificationManager = SystemServices.getNotificationManagerSupplier(this);
    /**
     * The notification currently shown under id 1. Absent until showNotification posts one, and
     * absent again after clearInfo.
     */
    public Optional<WiperNotificationInfo> currentInfo = Optional.absent();
    /**
     * While absent, findUser returns absent, because Guava's transform on an absent Optional stays
     * absent.
     */
    public Optional<WiperClient2> account = Optional.absent();
    /**
     * Receives chat and room wipe events and forwards them to dismissMessage and dismissRoom.
     */
    public final ChatListener listener = new ChatListener();
    public final ErrorNotificator errorNotificator = new ErrorNotificator(this);

    /**
     * Returns absent when no user id is given or the account is absent. Otherwise the contact
     * comes from the account's contacts repository.
     */
    public static Optional<Contact> findUser(final Optional<WiperClient2> account, final Optional<AccountId> userRef) {
        if (userRef.isPresent()) {
            return account.transform(WiperClient2.CONTACTS_REPOSITORY).transform(ContactsRepository.contactFunction(userRef.get()));
        }
        return Optional.absent();
    }

    /**
     * Returns absent when no room id is given. Otherwise the room comes from the account's store
     * through AccountStore2.roomFunction.
     */
    public static Optional<RoomChat> findRoom(final Optional<WiperClient2> account, final Optional<FlakeId> roomId) {
        if (roomId.isPresent()) {
            return OptionalUtils.flatMapOptional(account.transform(WiperClient2.ACCOUNT_STORE), AccountStore2.roomFunction(roomId.get()));
        }
        return Optional.absent();
    }

    public static boolean hasValidUser(final Optional<Contact> user) {
        return OptionalUtils.matches(user, Contact.isActiveFilter);
    }

    public static boolean hasValidRoom(final Optional<RoomChat> room) {
        return OptionalUtils.matches(room, RoomChat.combinedPredicate);
    }

    /**
     * Falls back from the account's name to its username and then to its email, with an empty name
     * or email counting as missing. For example, name "" and username "u1" give "u1". A null id or
     * an account the store cannot find gives absent.
     */
    private static Optional<String> getUserName(final Optional<WiperClient2> account, final AccountId userRef) {
        return userRef == null ? Optional.<String>absent() : OptionalUtils.flatMapOptional(account, new Function<WiperClient2, Optional<String>>() {
            @Override
            public Optional<String> apply(WiperClient2 client) {
                TAccountFull account = client.accountStore.findAccount(userRef);
                return account == null ? Optional.<String>absent() :
                        OptionalUtils.emptyToAbsent(account.getName())
                                .or(account.getUsername())
                                .or(OptionalUtils.emptyToAbsent(account.getEmail()));
            }
        });
    }

    /**
     * MissedCall, and any type not listed here (for example WhisperWipe or ReadAll), gives false.
     * UserCallingYou counts as a message type.
     */
    public static boolean isMessageType(final GCMNotification.Type type) {
        switch (type) {
            case MissedCall:
                return false;
            case UserCallingYou:
            case WhisperMessage:
            case WhisperMessageFull:
            case WhisperImageMessage:
            case WhisperVideoMessage:
            case TuneMessage:
            case TuneMessageFull:
            case BitcoinTransaction:
            case BitcoinTransactionFull:
            case GeoLocation:
            case VoiceNote:
            case WiperMovie:
            case WiperMovieFull:
            case GroupMessage:
            case GroupImageMessage:
            case GroupVideoMessage:
            case GroupVoiceNoteMessage:
            case GroupFileMessage:
            case GroupLocationMessage:
            case GroupTuneMessage:
            case GroupAdded:
                return true;
        }
        return false;
    }

    public static boolean isImportant(final GCMNotification.Type type) {
        return importantTypes.contains(type);
    }

    /**
     * Pass absent when the user leaves the chat. Until then, postNotification keeps removing new
     * entries for that chat or room instead of showing them.
     */
    public static void setOpenChat(Optional<Either<AccountId, FlakeId>> openChat) {
        WiperNotificationService.openChat = openChat;
    }

    public static void setSuppressed(boolean suppressed) {
        WiperNotificationService.suppressed = suppressed;
    }

//----------------------------------------------------------------------------------------------------------------------

    public WiperNotificationService() {
        super(WiperNotificationService.class);
    }

    public static ServiceHolder<WiperNotificationService> bind(Context context) {
        return connector.bind(context);
    }

    /**
     * Does nothing while no notification is shown, so pending entries added in that state remain.
     * Otherwise it cancels notification 1 and empties pending.
     */
    public final void dismissAll() {
        if (currentInfo.isPresent()) {
            clearInfo(currentInfo.get());
            pending.removeNotifications(Predicates.<WiperNotifications.NotificationData>alwaysTrue());
        }
    }

    /**
     * Narrows the caller's predicate so only entries that also match MessageIdPredicate for the
     * given chat or room message are removed.
     */
    private void removeNotifications(Predicate<WiperNotifications.NotificationData> predicate, Either<FlakeId, RoomMessageId> roomOrMessage) {
        predicate = Predicates.and(predicate, new WiperNotifications.MessageIdPredicate(roomOrMessage));
        pending.removeNotifications(predicate);
    }

    /**
     * Cancels id 1, the only id this service posts with. It empties the messages list in place and
     * forgets currentInfo, so the next showNotification starts a fresh WiperNotificationInfo.
     */
    public final void clearInfo(WiperNotificationInfo info) {
        info.messages.clear();
        notificationManager.get().cancel(1);
        currentInfo = Optional.absent();
    }

    /**
     * Chooses where tapping the notification leads. An absent result makes showNotification post
     * nothing and only log a warning.
     */
    private Optional<Intent> createIntent(final AccountId opponentId, FlakeId chatMessageId, final GCMNotification.Type type) {
        Optional<Intent> info = Optional.absent();
        // With more than one pending entry, the tap opens the people list instead of a single
        // chat.
        if (pending.notifications.size() > 1) {
            info = Optional.of(LauncherActivity.createIntent(this, Uri.parse(WiperLink.peopleLink())));
        } else if (currentInfo.isPresent()) {
            final WiperNotificationInfo currentInfo = this.currentInfo.get();
            // This branch is taken only for the same opponent with a known message id. A wipe, a
            // null id or a different opponent falls to the plain user link below.
            if (type != GCMNotification.Type.WhisperWipe && chatMessageId != null && ObjectUtils.equals(currentInfo.opponentID, opponentId)) {
                if (GeneralUtils.lessThan(currentInfo.chatMessageID, chatMessageId)) {
                    // Keeps the link at the stored, lower id. For example, stored 100 and incoming
                    // 105 open the chat at message 100. If the stored id is not lower, no intent
                    // is made.
                    info = Optional.of(LauncherActivity.createIntent(this, Uri.parse(WiperLink.userMessageLink(opponentId, currentInfo.chatMessageID))));
                } else {
                    LOG.error("No intent for notification about message {} as we already have {}", chatMessageId, currentInfo);
                }
            } else {
                info = Optional.of(LauncherActivity.createIntent(this, Uri.parse(WiperLink.userLink(opponentId))));
            }
        } else {
            // With no notification showing, the link points at the incoming message itself, which
            // may be null when showNotification got no message reference.
            info = Optional.of(LauncherActivity.createIntent(this, Uri.parse(WiperLink.userMessageLink(opponentId, chatMessageId))));
        }
        return info;
    }

    /**
     * Merges one message into the current notification and reposts it as id 1. userOrRoom is
     * dereferenced right away, so it must not be null. roomOrMessage may be null, which skips the
     * message-id ordering check below.
     */
    public final void showNotification(GCMNotification.Type type, Either<AccountId, FlakeId> userOrRoom, Either<FlakeId, RoomMessageId> roomOrMessage, final String plainText) {
        final int soundRes;
        // Types without their own sound get 0, which leaves uri null. With sound enabled, that
        // falls back to the system default sound.
        switch (type) {
            case UserCallingYou:
                soundRes = R.raw.ringtone;
                break;
            case BitcoinTransaction:
                soundRes = R.raw.bitcoin_transaction;
                break;
            case UserMadeScreenshot:
                soundRes = R.raw.camera_sound;
                break;
            case UserJoined:
                soundRes = R.raw.user_joined;
                break;
            case WhisperWipe:
            case GroupWipe:
                soundRes = R.raw.wipe_effect;
                break;
            case ReadAll:
                soundRes = R.raw.user_read_messages;
                break;
            default:
                soundRes = 0;
        }

        Uri uri = soundRes > 0 ? AndroidHelpers.getResourceUri(this, soundRes) : null;
        final AccountId accountId = userOrRoom.left.orNull();
        final Optional<Intent> intent;
        // A room side always links to the room. A chat message id or a null reference goes through
        // createIntent. A room message id without a room side yields no intent, so nothing is
        // shown.
        if (userOrRoom.right.isPresent()) {
            intent = Optional.of(LauncherActivity.createIntent(this, Uri.parse(WiperLink.roomLink(userOrRoom.right.orNull()))));
        } else if (roomOrMessage == null) {
            intent = createIntent(accountId, null, type);
        } else if (roomOrMessage.left.isPresent()) {
            intent = createIntent(accountId, roomOrMessage.left.orNull(), type);
        } else {
            intent = Optional.absent();
        }
        if (intent.isPresent()) {
            final Optional<WiperNotificationInfo> currentInfo = this.currentInfo;
            final Intent it = intent.get();
            // Reuses the shown notification when there is one and points it at the new intent.
            // Only the first message creates a new WiperNotificationInfo.
            final WiperNotificationInfo info = currentInfo.isPresent() ? currentInfo.get() : new WiperNotificationInfo(this, it);
            if (currentInfo.isPresent()) {
                info.setContentIntent(it);
            }
            // Returns unless the incoming id is newer than the stored one. For chat ids, stored
            // 105 with incoming 103 or 105 returns here. Stored 100 with incoming 105 continues
            // and stores 105.
            if (roomOrMessage != null &&
                    (!roomOrMessage.left.isPresent() || !GeneralUtils.lessThan(info.chatMessageID, roomOrMessage.left.orNull())) &&
                    (!roomOrMessage.right.isPresent() || !GeneralUtils.lessThan(info.roomMessageID, roomOrMessage.right.orNull()))) {
                LOG.debug("Notification was not updated, as it's last messageID ({}) < ({})", info.chatMessageID, roomOrMessage);
                return;
            } else if (roomOrMessage != null) {
                if (roomOrMessage.left.isPresent()) {
                    info.chatMessageID = roomOrMessage.left.orNull();
                } else {
                    info.roomMessageID = roomOrMessage.right.orNull();
                }
            }
            // The text is appended before counting, so msgCount is at least 1 and the last element
            // is this message.
            info.messages.add(plainText);
            final int msgCount = info.messages.size();
            if (msgCount > 0 && msgCount > 0) {
                info.builder.setNumber(msgCount);
                info.builder.setContentInfo(String.valueOf(msgCount));
                info.builder.setContentText(Collections.unmodifiableList(info.messages).get(msgCount - 1));
            }
            if (userOrRoom != null) {
                if (userOrRoom.left.isPresent()) {
                    info.opponentID = userOrRoom.left.orNull();
                } else {
                    info.roomID = userOrRoom.right.orNull();
                }
            }
            // The "sound_notification" preference defaults to on. A type-specific uri removes the
            // default-sound flag, and a null uri adds it back.
            if (settings.prefs.getBoolean("sound_notification", true)) {
                LOG.debug("GCM Notification will use sound = {}", uri);
                info.builder.setSound(uri);
                if (uri == null) {
                    info.defaults.add(WiperNotificationInfo.DefaultSetting.Sound);
                } else {
                    info.defaults.remove(WiperNotificationInfo.DefaultSetting.Sound);
                }
            } else {
                info.disableSound();
            }

            info.setVibroEnabled(settings.isVibration());
            final boolean isHeadsUp = type.isHeadsUpNotification();
            // Heads-up types get PRIORITY_HIGH. The 0 used otherwise is
            // Notification.PRIORITY_DEFAULT.
            info.builder.setPriority((isHeadsUp) ? Notification.PRIORITY_HIGH : 0);

            final NotificationCompat.Builder builder = info.builder;
            // These setters replace the values set from info.messages above. The text becomes this
            // message, and the content info becomes the size of pending rather than msgCount.
            builder.setContentText(plainText);
            builder.setContentInfo(String.valueOf(pending.notifications.size()));
            final ImmutableSet<WiperNotifications.NotificationData> notifications = pending.notifications;
            final NotificationCompat.Style style;
            // Several pending entries become inbox lines in the set's iteration order. A single
            // entry becomes expanded big text. With none, no style is set, so a reused builder
            // keeps its earlier style.
            if (notifications.size() > 1) {
                final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (final WiperNotifications.NotificationData d : notifications) {
                    inboxStyle.addLine(d.getPlainText());
                }
                inboxStyle.setBigContentTitle(getString(R.string.notification_title));
                style = inboxStyle;
            } else if (notifications.size() == 1) {
                final WiperNotifications.NotificationData data = CollectionUtils.getFirst(notifications, null);
                style = (data != null) ? new NotificationCompat.BigTextStyle().bigText(data.getPlainText()) : null;
            } else {
                style = null;
            }
            if (style != null) {
                builder.setStyle(style);
            }

            final NotificationCompat.WearableExtender wearableExtender;
            // On API 21 and above a wear extender with a black background is always attached. With
            // several pending entries, each entry also gets its own page holding only the icon,
            // app name and its text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (notifications.size() > 1) {
                    wearableExtender = new NotificationCompat.WearableExtender();
                    for (final WiperNotifications.NotificationData d : notifications) {
                        final Notification page = new NotificationCompat.Builder(WiperNotificationService.this)
                                .setSmallIcon(R.drawable.ic_notify).setContentTitle(getString(R.string.app_name)).setContentText(d.getPlainText())
                                .build(); // add the page
                        wearableExtender.addPage(page);
                    }
                    wearableExtender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper_black)); // background image for the expanded state
                } else {
                    wearableExtender = new NotificationCompat.WearableExtender();
                    wearableExtender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper_black));
                }
            } else {
                wearableExtender = null;
            }
            if (wearableExtender != null) {
                wearableExtender.extend(builder);
            }

            // Swiping the notification away starts this service with ACTION_DELETE_NOTIFICATION,
            // which onStartCommand turns into dismissAll. FLAG_CANCEL_CURRENT replaces any earlier
            // delete intent that has request code 0.
            final Intent intentDeleteMessage = new Intent(this, getClass());
            intentDeleteMessage.setAction("ACTION_DELETE_NOTIFICATION");
            final PendingIntent pendingDeleteMessage = PendingIntent.getService(this, 0, intentDeleteMessage, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setDeleteIntent(pendingDeleteMessage);

            // Stored before posting, so later messages merge into this info and dismissals find
            // it.
            this.currentInfo = Optional.of(info);
            final long now = System.currentTimeMillis();
            // For example, a last post at 10000 ms and now 11500 ms give 1500 < 2000, so this
            // update is marked alert-once and does not sound again.
            final boolean onlyAlertOnce = (now - lastShownTime) < minInterval;
            lastShownTime = now;
            builder.setTicker(plainText).setOnlyAlertOnce(onlyAlertOnce);
            // Records the current message count for error reports.
            ErrorReporter.setValue("Notifications count", msgCount);
            notificationManager.get().notify(1, info.build());
        } else {
            LOG.warn("Intent for notification {}: {} was not created", type, plainText);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, which Android passes when it restarts a sticky service, or the delete
        // action both lead to dismissAll. Any other action is ignored. START_STICKY asks the
        // system to recreate the service after it is killed.
        if (intent != null && !StringUtils2.areEqual(intent.getAction(), "ACTION_DELETE_NOTIFICATION")) {
            // nothing
        } else {
            this.dismissAll();
        }
        return START_STICKY;
    }

    /**
     * Only acts while a notification is shown. It clears the whole notification, not just this
     * chat, then drops that user's pending entries that match the message id.
     */
    public final void dismissMessage(final AccountId accountId, final FlakeId messageId) {
        if (this.currentInfo.isPresent()) {
            final WiperNotificationInfo info = this.currentInfo.get();
            this.clearInfo(info);
            final Predicate<WiperNotifications.NotificationData> predicate = ((WiperNotifications.UserIdPredicate) null).forUser(accountId);
            this.removeNotifications(predicate, Either.<FlakeId, RoomMessageId>ofLeft(messageId));
        }
    }

    /**
     * Same as dismissMessage for a room: the whole notification is cleared, then the room's
     * pending entries that match the room message id are removed.
     */
    public final void dismissRoom(final FlakeId roomId, RoomMessageId messageId) {
        if (this.currentInfo.isPresent()) {
            final WiperNotificationInfo info = this.currentInfo.get();
            this.clearInfo(info);
            this.removeNotifications(WiperNotifications.RoomIdPredicate.forRoom(roomId), Either.<FlakeId, RoomMessageId>ofRight(messageId));
        }
    }

    /**
     * Both callbacks go through the outer service, so wipes only take effect while a notification
     * is shown.
     */
    public final class ChatListener implements ChatManager.WipeListener, AccountStore2.RoomListener {
        private ChatListener() {
        }

        @Override
        public final void onMessagesWiped(final Chat chat, final FlakeId messageId, boolean merged) {
            WiperNotificationService.this.dismissMessage(chat.getOpponentID(), messageId);
        }

        @Override
        public final void onRoomWiped(final RoomChat chat, final RoomMessageId messageId) {
            WiperNotificationService.this.dismissRoom(chat.getID(), messageId);
        }

    }

    /**
     * Delegates to errorNotificator and always passes the intent as present.
     */
    public final void handleError(final String plainText, final Intent intent) {
        errorNotificator.showError(plainText, Optional.of(intent));
    }

    /**
     * Absent data, such as a duplicate room message or a connected or declined call, only logs. An
     * entry for the open chat or room is removed from pending and not shown. Any exception is
     * logged and swallowed, so the message listener callbacks never fail because of a
     * notification.
     */
    public final void postNotification(final com.google.common.base.Optional<WiperNotifications.NotificationData> data) {
        try {
            if (data.isPresent()) {
                final WiperNotifications.NotificationData notifyData = data.get();
                LOG.debug("Got notify data... {}", notifyData);
                final GCMNotification.Type type = notifyData.type;
                final Either<AccountId, FlakeId> userOrRoom = notifyData.userOrRoom;
                // Both sides are Either values, so a chat with a user matches only a left id and
                // never a room id.
                if (openChat.isPresent() && openChat.get().equals(userOrRoom)) {
                    LOG.debug("Was about to show notification, but app is in chat with person/room in question (with id {})", userOrRoom);
                    final Predicate<WiperNotifications.NotificationData> predicate = Predicates.equalTo(notifyData);
                    pending.removeNotifications(Predicates.and(predicate));
                } else if (suppressed) {
                    LOG.debug("Was asked to show notification for {} but notifications are suppressed!", data);
                } else {
                    showNotification(type, userOrRoom, notifyData.messageRef, notifyData.getPlainText());
                }
            } else {
                LOG.debug("Asked to show notification, but no notification data was provided");
            }
        } catch (Exception e) {
            LOG.error("Exception while handling notification: {}", GeneralUtils.describeThrowable(e));
        }
    }

    @Override
    public final void onMessageReceived(Chat chat, StoredChatMessage message) {
        // A muted chat makes no notification. Messages from unknown or invalid contacts are
        // ignored.
        if (!chat.isMuted()) {
            final Optional<AccountId> chatUserId = Optional.fromNullable(chat.getOpponentID());
            final Optional<Contact> user = findUser(this.account, chatUserId);
            if (hasValidUser(user)) {
                final String unknownUserText = getString(R.string.unknown_user);
                final String userName = user.transform(Contact.nameFunction).or(unknownUserText);

                final Context context = getApplicationContext();

                final CallRecord status = message.getCallRecord();
                final boolean hasStatus = status != null;

                final boolean isConnected = hasStatus && status.isConnected();
                final boolean isDeclined = hasStatus && CallRecord2.Disposition.DECLINE.equals(status.getDisposition());

                // The branches below are checked in this order: call record, media, attachments,
                // transactions, location, plain text. A message with both media and attachments is
                // therefore reported as media.
                final boolean hasMedia = !message.getMedia().isEmpty();
                final boolean hasAttachments = !message.getAttachments().isEmpty();
                final boolean hasTransactions = !message.getTransactions().isEmpty();
                final boolean hasGeolocation = message.getLocation().isPresent();

                final Optional<WiperNotifications.NotificationData> notification;
                // Connected or declined calls make no notification. Any other call record is
                // reported as a missed call.
                if (isConnected || isDeclined) {
                    notification = Optional.absent();
                } else if (hasStatus) { // Missed call
                    final String text = context.getResources().getString(R.string.user_missed_call_notification, userName);
                    notification = pending.addNotification(GCMNotification.Type.MissedCall, chat.getOpponentID(), message.getID(), text, userName);
                } else if (hasMedia) {
                    final boolean showFullMessage = WiperApplication.getInstance().storage.isShowMessageContent();
                    final Optional<?> media = CollectionUtils2.firstOrAbsent(message.getMedia());
                    // With content display on, the first media item's title goes into the title
                    // string. With it off, the text names only the sender and the type is
                    // TuneMessage rather than TuneMessageFull.
                    final String title = showFullMessage && media.isPresent() ? ((MediaItem) media.get()).getTitle() : "";
                    final String text = !showFullMessage && media.isPresent()
                            ? context.getResources().getString(R.string.user_sent_tune_notification, userName)
                            : context.getResources().getString(R.string.user_sent_tune_title_notification, userName, title);
                    final GCMNotification.Type type = showFullMessage ? GCMNotification.Type.TuneMessageFull : GCMNotification.Type.TuneMessage;
                    notification = pending.addNotification(type, chat.getOpponentID(), message.getID(), text, userName);
                } else if (hasAttachments) {
                    // The first voice note or video decides the type; otherwise it is an image
                    GCMNotification.Type type = GCMNotification.Type.WhisperImageMessage;
                    int textRes = R.string.user_sent_image_notification;
                    // Each attachment is checked for voice note before video, and the loop stops
                    // at the first match. For example, [image, video, voice note] gives
                    // WhisperVideoMessage.
                    for (final Attachment attachment : message.getAttachments()) {
                        if (attachment.isVoiceNote()) {
                            type = GCMNotification.Type.VoiceNote;
                            textRes = R.string.user_sent_voice_note;
                            break;
                        }
                        if (ContentType.isVideo(attachment.getContentType())) {
                            type = GCMNotification.Type.WhisperVideoMessage;
                            textRes = R.string.user_sent_video_notification;
                            break;
                        }
                    }
                    final String text = context.getResources().getString(textRes, userName);
                    notification = pending.addNotification(type, chat.getOpponentID(), message.getID(), text, userName);
                } else if (hasTransactions) {
                    // Full text is used only when content display is on and the text, rendered
                    // from HTML, is not empty. Otherwise the generic bitcoin text is used.
                    final boolean isFull = WiperApplication.getInstance().storage.isShowMessageContent() && !Html.fromHtml(StringUtils2.toHtml(message.getText())).toString().isEmpty();
                    final String text = isFull
                            ? context.getResources().getString(R.string.whisper_message_full_notification, userName, message.getText())
                            : context.getResources().getString(R.string.user_sent_bitcoin_notification, userName);
                    final GCMNotification.Type type = isFull ? GCMNotification.Type.BitcoinTransactionFull : GCMNotification.Type.BitcoinTransaction;
                    notification = pending.addNotification(type, chat.getOpponentID(), message.getID(), text, userName);
                } else if (hasGeolocation) {
                    final String text = context.getResources().getString(R.string.user_sent_geolocation, userName);
                    notification = pending.addNotification(GCMNotification.Type.GeoLocation, chat.getOpponentID(), message.getID(), text, userName);
                } else {
                    // Plain text: the message body appears only when content display is on.
                    final boolean showFullMessage = WiperApplication.getInstance().storage.isShowMessageContent();
                    final String text = showFullMessage
                            ? context.getResources().getString(R.string.whisper_message_full_notification, userName, message.getText())
                            : context.getResources().getString(R.string.whisper_message_notification, userName);
                    final GCMNotification.Type type = showFullMessage ? GCMNotification.Type.WhisperMessageFull : GCMNotification.Type.WhisperMessage;
                    notification = pending.addNotification(type, chat.getOpponentID(), message.getID(), text, userName);
                }
                // For connected or declined calls the value is absent, so postNotification only
                // logs.
                this.postNotification(notification);
            }
        }
    }

    /**
     * Runs only for rooms that pass RoomChat.combinedPredicate. The entry is added to pending here
     * instead of through addNotification, and every entry is typed GroupMessage whatever the
     * payload.
     */
    @Override
    public final void onMessage(RoomChat roomChat, RoomMessage roomMessage) {
        if (OptionalUtils.matches(Optional.of(roomChat), RoomChat.combinedPredicate)) {
            final String unknownUserText = getString(R.string.unknown_user);
            // userName is the author. userNameOnPayload is the member a service message acts on.
            // Both fall back to the unknown-user text.
            final String userName = getUserName(account, roomMessage.getAuthor()).or(unknownUserText);
            final String userNameOnPayload = getUserName(account, roomMessage.getPayload() == null ? null : roomMessage.getPayload().memberID).or(unknownUserText);
            final Optional<AccountId> currentUserId = account.transform(WiperClient2.CURRENT_USER).transform(CurrentUser.userIdGetter);

            final WiperNotifications pending = this.pending;
            FlakeId roomId = roomChat.getID();
            final String roomName = roomChat.getName();
            String text;
            switch (roomMessage.getType()) {
                case user:
                    text = WiperNotifications.messageNotificationText(this, roomName, userName, roomMessage);
                    break;
                case service:
                    // A service message without a payload gets no text, and so no notification.
                    if (roomMessage.getPayload() == null) {
                        text = null;
                        break;
                    }
                    Preconditions.check(roomMessage.getPayload() != null);
                    switch (roomMessage.getPayloadType()) {
                        case room_created:
                            text = getString(R.string.group_service_notification_user_created_group, userName, roomName);
                            break;
                        case room_avatar_changed:
                            text = getString(R.string.group_service_notification_user_changed_group_avatar, userName, roomName);
                            break;
                        case room_name_changed:
                            text = getString(R.string.group_service_notification_user_changed_group_name, userName, roomName);
                            break;
                        case room_user_added:
                            // Present only when the added member is the current user. That chooses
                            // the "added you" text over the text naming both users.
                            final Optional<AccountId> addedUser = OptionalUtils.filterOptional(currentUserId, Predicates.equalTo(roomMessage.getPayload().memberID));
                            if (addedUser.isPresent()) {
                                text = getString(R.string.group_service_notification_user_added_you, userName, roomName);
                            } else {
                                text = getString(R.string.group_service_notification_user_added_user, userName, userNameOnPayload, roomName);
                            }
                            break;
                        case room_user_removed:
                            // The names are compared, not ids. When the author and the removed
                            // member resolve to the same name, the text says they left the group.
                            if (RoomMessageFormatter.isSameUser(userName, userNameOnPayload)) {
                                text = getString(R.string.group_service_notification_user_left_group, userName, roomName);
                            } else {
                                text = getString(R.string.group_service_notification_user_removed_user, userName, userNameOnPayload, roomName);
                            }
                            break;
                        case room_user_updated:
                            final String groupNotificationText = WiperNotifications.roleNotificationText(WiperNotificationService.this, roomName, currentUserId, userNameOnPayload, roomMessage);
                            text = groupNotificationText;
                            break;
                        case conversation_wiped:
                            text = getString(R.string.group_service_notification_wipe, userName, roomName);
                            break;
                        default:
                            WiperNotifications.LOG.error("Unsupported content type: {}", roomMessage.getPayloadType());
                            text = null;
                            break;
                    }
                    break;
                default:
                    // Unknown message types and unknown payload types are logged and give null
                    // text, so no entry is added and postNotification only logs.
                    WiperNotifications.LOG.error("unsupported message type: {}", roomMessage.getType());
                    text = null;
                    break;
            }
            Optional<WiperNotifications.NotificationData> data;
            if (text != null) {
                final WiperNotifications.NotificationData notificationData = WiperNotifications.NotificationData.createForRoom(GCMNotification.Type.GroupMessage, roomId, roomMessage.getID(), text, roomName);
                // An equal entry already in pending yields absent, so a repeated message is not
                // shown twice. The rebuilt ImmutableSet keeps insertion order, so the new entry
                // comes last in the inbox lines.
                if (!pending.notifications.contains(notificationData)) {
                    pending.notifications = ImmutableSet.<WiperNotifications.NotificationData>builder().addAll(pending.notifications).add(notificationData).build();
                    data = Optional.of(notificationData);
                } else {
                    data = Optional.absent();
                }
            } else {
                data = Optional.absent();
            }
            this.postNotification(data);
        }
    }
}
