/*
 * Catalogue of the app's analytics events. Events with no properties are shared static constants,
 * and each factory method builds a fresh AnalyticsEvent whose properties come from its arguments,
 * often with booleans mapped to enum-like property values. A true passed right after the name
 * marks the event sticky; factories that omit it leave sticky false. The tab and mode mappers pick
 * an event from a UI state and throw for any state they do not cover.
 */
package com.ralvera;

import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.movie.filter.FilterGroup;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;

import org.apache.commons.lang3.tuple.Pair;

public final class AnalyticsEvents {

    /**
     * Constants are single shared instances with no properties, so every listener receiving one
     * sees the same object each time.
     */
    public static final AnalyticsEvent VIEWED_START_UP_SCREEN = AnalyticsEvent.create("Viewed start-up screen");

    public static final AnalyticsEvent ADDED_PHONE_NUMBER = AnalyticsEvent.create("Added phone number");

    public static final AnalyticsEvent CHANGED_COUNTRY_CODE = AnalyticsEvent.create("Changed country code");

    public static final AnalyticsEvent READ_TERMS_AND_CONDITIONS = AnalyticsEvent.create("Read terms and conditions");

    public static final AnalyticsEvent RETRIED_REGISTRATION_ABORTED = AnalyticsEvent.create("Retried registration aborted");

    public static final AnalyticsEvent VIEWED_CONTACTS_BLANK_STATE = AnalyticsEvent.create("Viewed blank state of Contacts screen");

    public static final AnalyticsEvent SEARCHED_CONTACTS = AnalyticsEvent.create("Searched contacts");

    public static final AnalyticsEvent JOINED_WITH_PENDING_MESSAGES = AnalyticsEvent.create("Joined with pending messages");

    public static final AnalyticsEvent SEARCHED_MESSAGES = AnalyticsEvent.create("Searched messages");

    public static final AnalyticsEvent ATTEMPTED_EDIT_DELETE_CONVERSATIONS = AnalyticsEvent.create("Attempted to edit/delete conversations");

    public static final AnalyticsEvent ATTEMPTED_CHANGE_AVATAR = AnalyticsEvent.create("Attempted to add/change avatar");

    public static final AnalyticsEvent ATTEMPTED_CHANGE_STATUS = AnalyticsEvent.create("Attempted to add/change status");

    public static final AnalyticsEvent CHANGED_STATUS = AnalyticsEvent.create("Added/changed status");

    public static final AnalyticsEvent ATTEMPTED_CONTACT_SUPPORT = AnalyticsEvent.create("Attempted to contact support");

    public static final AnalyticsEvent LOGGED_OUT = AnalyticsEvent.create("Logged out");

    public static final AnalyticsEvent INITIATED_DELETE_ACCOUNT = AnalyticsEvent.create("Initiated delete account");

    public static final AnalyticsEvent DELETED_ACCOUNT = AnalyticsEvent.create("Deleted account");

    /**
     * Call-screen toggles are pairs of separate constants, such as activated and deactivated,
     * rather than one event with a state property.
     */
    public static final AnalyticsEvent SPEAKER_ACTIVATED = AnalyticsEvent.create("Speaker Activated");

    public static final AnalyticsEvent SPEAKER_DEACTIVATED = AnalyticsEvent.create("Speaker Deactivated");

    public static final AnalyticsEvent MUTE_ACTIVATED = AnalyticsEvent.create("Mute Activated");

    public static final AnalyticsEvent MUTE_DEACTIVATED = AnalyticsEvent.create("Mute Deactivated");

    public static final AnalyticsEvent CALL_MINIMIZED = AnalyticsEvent.create("Call Minimized");

    public static final AnalyticsEvent CALL_MAXIMIZED = AnalyticsEvent.create("Call Maximized");

    public static final AnalyticsEvent SONGS_SEARCHED = AnalyticsEvent.create("Songs searched");

    public static final AnalyticsEvent SONG_RECEIVED = AnalyticsEvent.create("Song received");

    public static final AnalyticsEvent SONG_REMOVED_FROM_INBOX_OUTBOX = AnalyticsEvent.create("Song removed from inbox, outbox");

    public static final AnalyticsEvent REPEAT_USED = AnalyticsEvent.create("Repeat Used");

    public static final AnalyticsEvent TAPPED_VIDEO_OVERFLOW_BUTTON = AnalyticsEvent.create("Tapped on video overflow button");

    public static final AnalyticsEvent INITIATED_VOICE_NOTE = AnalyticsEvent.create("Initiated voice note");

    public static final AnalyticsEvent SENT_LOCATION_INITIATED = AnalyticsEvent.create("Sent location initiated");

    public static final AnalyticsEvent LOG_IN_TO_ACCOUNT = AnalyticsEvent.create("Log in to account");

    public static final AnalyticsEvent RESET_PASSWORD_LINK_SENT = AnalyticsEvent.create("Reset password link sent");

    public static final AnalyticsEvent USERNAME_QUERY_INITIATED = AnalyticsEvent.create("Username query initiated");

    public static final AnalyticsEvent VIDEO_DEACTIVATED = AnalyticsEvent.create("Video deactivated");

    /**
     * WATCHED_PREVIEW through DOWNLOADED_VIDEO use createSticky and so carry sticky true; the two
     * removal events after them do not.
     */
    public static final AnalyticsEvent WATCHED_PREVIEW = AnalyticsEvent.createSticky("Watched preview");

    public static final AnalyticsEvent STARTED_VIDEO = AnalyticsEvent.createSticky("Started video");

    public static final AnalyticsEvent WATCHED_VIDEO = AnalyticsEvent.createSticky("Watched video");

    public static final AnalyticsEvent LIKED_VIDEO = AnalyticsEvent.createSticky("Liked video");

    public static final AnalyticsEvent DISLIKED_VIDEO = AnalyticsEvent.createSticky("Disliked video");

    public static final AnalyticsEvent ADDED_VIDEO_TO_LIST = AnalyticsEvent.createSticky("Added video to list");

    public static final AnalyticsEvent DOWNLOADED_VIDEO = AnalyticsEvent.createSticky("Downloaded video");

    public static final AnalyticsEvent REMOVED_VIDEO_FROM_DEVICE = AnalyticsEvent.create("Removed video from device");

    public static final AnalyticsEvent REMOVED_VIDEO_FROM_LIST = AnalyticsEvent.create("Removed video from list");

    public static final AnalyticsEvent SEARCHED_FOR_VIDEO = AnalyticsEvent.create("Searched for video");

    public static final AnalyticsEvent TRIGGERED_SUBSCRIPTION_FILM_OVERLAY = AnalyticsEvent.create("Triggered subscription film overlay");

    public static final AnalyticsEvent TAPPED_MANAGE_SUBSCRIPTION = AnalyticsEvent.create("Tapped Manage Subscription");

    /**
     * Group-management events are plain constants, so no group details are attached to them.
     */
    public static final AnalyticsEvent CREATED_GROUP = AnalyticsEvent.create("Created group");

    public static final AnalyticsEvent ADDED_CONTACT_TO_GROUP = AnalyticsEvent.create("Added contact to group");

    public static final AnalyticsEvent REMOVED_CONTACT_FROM_GROUP = AnalyticsEvent.create("Removed contact from group");

    public static final AnalyticsEvent LEFT_GROUP = AnalyticsEvent.create("Left group");

    public static final AnalyticsEvent MUTED_GROUP_NOTIFICATIONS = AnalyticsEvent.create("Muted group notifications");

    public static final AnalyticsEvent UNMUTED_GROUP_NOTIFICATIONS = AnalyticsEvent.create("Unmuted group notifications");

    /**
     * Sticky, with the single fixed UNKNOWN share property, since the method takes no arguments
     * describing the share.
     */
    public static AnalyticsEvent sharedVideo() {
        return new AnalyticsEvent("Shared video", true, Properties.VideoShared.UNKNOWN);
    }

    /**
     * Wraps the count in a CountProperty, so minutesWatched(12) yields one property built from 12;
     * not sticky, and each call creates a new event.
     */
    public static AnalyticsEvent minutesWatched(int minutes) {
        return new AnalyticsEvent("Minutes watched", new Properties.CountProperty(minutes));
    }

    public static AnalyticsEvent videoActivated(Properties.ActivationMethod method) {
        return new AnalyticsEvent("Video activated", method);
    }

    /**
     * Sticky, unlike userUnblocked, userMuted and userUnmuted, which use the non-sticky
     * constructor.
     */
    public static AnalyticsEvent userBlocked(Properties.BlockedUserFrom blockedFrom) {
        return new AnalyticsEvent("Blocked User", true, blockedFrom);
    }

    /**
     * Carries only the given end-of-call property; unlike the incoming and outgoing call events it
     * has no call type and is not sticky.
     */
    public static AnalyticsEvent callEnded(Properties.CallEnded callEnded) {
        return new AnalyticsEvent("Call Ended", callEnded);
    }

    /**
     * The boolean becomes CallType VIDEO or AUDIO, so incomingCall(r, false) carries r then AUDIO,
     * in that order; sticky.
     */
    public static AnalyticsEvent incomingCall(Properties.CallIncomingResponse callResponse, boolean isVideo) {
        Properties.CallType type = (isVideo ? Properties.CallType.VIDEO : Properties.CallType.AUDIO);
        return new AnalyticsEvent("Incoming Call", true, callResponse, type);
    }

    /**
     * Same VIDEO/AUDIO mapping as incomingCall, plus a fixed NO value appended as a third
     * property; sticky. callWithoutNetwork builds the same three properties but non-sticky.
     */
    public static AnalyticsEvent outgoingCall(Properties.CallOutgoingFrom callOutgoingFrom, boolean isVideo) {
        Properties.CallType type = (isVideo ? Properties.CallType.VIDEO : Properties.CallType.AUDIO);
        return new AnalyticsEvent("Outgoing Call", true, callOutgoingFrom, type, Properties.NonWiperUser.NO);
    }

    /**
     * Non-sticky with one origin property; chatSent further down is the sticky chat event.
     */
    public static AnalyticsEvent chatStarted(Properties.ChatInitiatedFrom startedFrom) {
        return new AnalyticsEvent("Started a chat", startedFrom);
    }

    public static AnalyticsEvent chatOverlayDismissed(Properties.ChatPanelTappedOn tappedOn) {
        return new AnalyticsEvent("Dismiss chat overlay", tappedOn);
    }

    public static AnalyticsEvent composeButtonCompleted(Properties.ComposeScreenTappedOn tappedOn) {
        return new AnalyticsEvent("Compose button completion", tappedOn);
    }

    public static AnalyticsEvent voiceNoteSent(Properties.Context context) {
        return new AnalyticsEvent("Sent voice note", true, context);
    }

    /**
     * Shares the ImageSource type with imageSent but records no context and is not sticky.
     */
    public static AnalyticsEvent avatarChanged(Properties.ImageSource source) {
        return new AnalyticsEvent("Added/changed avatar", source);
    }

    /**
     * Properties are listed as source then context; sticky.
     */
    public static AnalyticsEvent imageSent(Properties.ImageSource source, Properties.Context contextType) {
        return new AnalyticsEvent("Sent an image", true, source, contextType);
    }

    /**
     * Sticky; the source precedes the method in the property list.
     */
    public static AnalyticsEvent userInvited(Properties.InvitationSource inviteSource,
                                            Properties.InvitationMethod inviteMethod) {
        return new AnalyticsEvent("Invited a user", true, inviteSource, inviteMethod);
    }

    public static AnalyticsEvent learnMoreTapped(Properties.LearnMoreTappedOn tappedOn) {
        return new AnalyticsEvent("Tapped on Learn more", tappedOn);
    }

    /**
     * Non-sticky, in contrast to userBlocked.
     */
    public static AnalyticsEvent userMuted(Properties.MutedUserFrom mutedFrom) {
        return new AnalyticsEvent("Muted User", mutedFrom);
    }

    /**
     * Sticky; the user-kind property precedes the context.
     */
    public static AnalyticsEvent chatSent(Properties.NonWiperUser isWiperNonWiper, Properties.Context contextType) {
        return new AnalyticsEvent("Sent a chat", true, isWiperNonWiper, contextType);
    }

    /**
     * Not sticky; the send method is listed before the origin.
     */
    public static AnalyticsEvent paymentInitiated(Properties.PaymentSendMethod sendMethod, Properties.PaymentInitiatedFrom fromWhere) {
        return new AnalyticsEvent("Initiated payment", sendMethod, fromWhere);
    }

    /**
     * Receive-side counterpart of paymentInitiated, carrying only the origin property.
     */
    public static AnalyticsEvent receivePaymentInitiated(Properties.RecieveInitiatedFrom recieveInitiatedFrom) {
        return new AnalyticsEvent("Initiated receive payment", recieveInitiatedFrom);
    }

    public static AnalyticsEvent accountRegistered(Properties.RegistrationMethod registrationMethod) {
        return new AnalyticsEvent("Registered for an account", true, registrationMethod);
    }

    public static AnalyticsEvent backupPhraseRevealed(Properties.RevealedBackupPhrase revealedBackupPhrase) {
        return new AnalyticsEvent("Revealed backup phrase", revealedBackupPhrase);
    }

    public static AnalyticsEvent countryCodeSearched(Properties.SearchCountryResult countryResult) {
        return new AnalyticsEvent("Searched for country code", countryResult);
    }

    public static AnalyticsEvent sharedLocationInteracted(Properties.SharedLocationInteraction type) {
        return new AnalyticsEvent("Interacted with shared location", type);
    }

    /**
     * Derives category and channel properties from the item through
     * Properties.buildCategoryAndChannel and appends them after the origin; sticky.
     */
    public static AnalyticsEvent songFavorited(Properties.SongFavoritedFrom songFavoritedFrom, MediaItem item) {
        Pair<Properties.YouTubeCategoryProperty, Properties.YouTubeMusicChannelProperty> pair = Properties.buildCategoryAndChannel(item);
        return new AnalyticsEvent("Song favorited", true, songFavoritedFrom, pair.getLeft(), pair.getRight());
    }

    /**
     * Song events taking a single property, such as pause, shuffle, both skips and unfavorite, are
     * all non-sticky.
     */
    public static AnalyticsEvent songPaused(Properties.SongPaused songPaused) {
        return new AnalyticsEvent("Song paused", songPaused);
    }

    /**
     * Property order is origin, category, channel, then the shuffle flag mapped to IsShuffle TRUE
     * or FALSE; sticky.
     */
    public static AnalyticsEvent songPlayed(Properties.SongPlayed songPlayedFrom, MediaItem item, boolean shuffle) {
        Pair<Properties.YouTubeCategoryProperty, Properties.YouTubeMusicChannelProperty> pair = Properties.buildCategoryAndChannel(item);
        return new AnalyticsEvent("Song played", true, songPlayedFrom, pair.getLeft(), pair.getRight(),
                shuffle ? Properties.IsShuffle.TRUE : Properties.IsShuffle.FALSE);
    }

    /**
     * Unlike songFavorited, the context goes before the item's category and channel properties.
     */
    public static AnalyticsEvent songSent(Properties.SongSelectedFrom songSelectedFrom, Properties.Context contextType, MediaItem item) {
        Pair<Properties.YouTubeCategoryProperty, Properties.YouTubeMusicChannelProperty> pair = Properties.buildCategoryAndChannel(item);
        return new AnalyticsEvent("Sent a song (num songs)", true, songSelectedFrom, contextType, pair.getLeft(), pair.getRight());
    }

    public static AnalyticsEvent shuffleUsed(Properties.SongShuffle songShuffle) {
        return new AnalyticsEvent("Shuffle used", songShuffle);
    }

    /**
     * songSkippedBackward takes the same SongSkipped type under a different event name.
     */
    public static AnalyticsEvent songSkippedForward(Properties.SongSkipped songSkipped) {
        return new AnalyticsEvent("Song skipped forwards", songSkipped);
    }

    public static AnalyticsEvent songSendCancelled(Properties.SongStartedFrom songStartedFrom) {
        return new AnalyticsEvent("Cancelled sending a song", songStartedFrom);
    }

    /**
     * Sticky and keyed on where the song flow started, plus a context; songSendCancelled above
     * uses the same origin type without context and is not sticky.
     */
    public static AnalyticsEvent songSentToPeople(Properties.SongStartedFrom songStartedFrom, Properties.Context contextType) {
        return new AnalyticsEvent("Sent a song (num people)", true, songStartedFrom, contextType);
    }

    public static AnalyticsEvent songUnfavorited(Properties.SongUnfavoritedFrom songUnfavoritedFrom) {
        return new AnalyticsEvent("Song unfavorited", songUnfavoritedFrom);
    }

    /**
     * Sticky, while premiumSubscribed takes the same origin type without the sticky flag.
     */
    public static AnalyticsEvent subscriptionInitiated(Properties.SubscriptionInitiatedFrom initiatedFrom) {
        return new AnalyticsEvent("Initiated subscription", true, initiatedFrom);
    }

    public static AnalyticsEvent facebookFriendTapped(Properties.TapedSource source) {
        return new AnalyticsEvent("Tapped on non-Wiper Facebook friend", source);
    }

    public static AnalyticsEvent apnsPreviewToggled(Properties.Toggle toggle) {
        return new AnalyticsEvent("Toggled APNS Preview", toggle);
    }

    public static AnalyticsEvent userUnblocked(Properties.UnblockedUserFrom unblockFrom) {
        return new AnalyticsEvent("Unblocked User", unblockFrom);
    }

    public static AnalyticsEvent userUnmuted(Properties.UnmutedUserFrom unmutedType) {
        return new AnalyticsEvent("Unmuted User", unmutedType);
    }

    public static AnalyticsEvent updatePrompted(Properties.UpdateActionTaken promptedType) {
        return new AnalyticsEvent("Prompted to update", promptedType);
    }

    public static AnalyticsEvent forgotPasswordTapped(Properties.UsernameForgotPassword initiatedFrom) {
        return new AnalyticsEvent("Tapped \"Forgot password?\"", initiatedFrom);
    }

    /**
     * Sticky; source then context, the same shape as imageSent.
     */
    public static AnalyticsEvent videoSent(Properties.VideoSource videoSource, Properties.Context contextType) {
        return new AnalyticsEvent("Sent a video", true, videoSource, contextType);
    }

    public static AnalyticsEvent contactProfileViewed(Properties.ViewedContactProfileFrom viewedFrom) {
        return new AnalyticsEvent("Viewed contact profile screen", viewedFrom);
    }

    /**
     * Booleans become ActiveWallet and WalletCreationRestoringResult values via fromBoolean;
     * property order is provider, prior activity, result. walletRestored builds the same shape
     * under another name, also non-sticky.
     */
    public static AnalyticsEvent walletCreated(Properties.WalletCreatedRestoredFrom payProvider, boolean wasAlreadyActive, boolean success) {
        return new AnalyticsEvent("Created new wallet", payProvider,
                Properties.ActiveWallet.fromBoolean(wasAlreadyActive), Properties.WalletCreationRestoringResult.fromBoolean(success));
    }

    /**
     * The duration property comes first, then category and channel from the item; sticky.
     */
    public static AnalyticsEvent listeningDuration(Properties.DurationProperty minutes, MediaItem item) {
        Pair<Properties.YouTubeCategoryProperty, Properties.YouTubeMusicChannelProperty> pair = Properties.buildCategoryAndChannel(item);
        return new AnalyticsEvent("Listening duration", true, minutes, pair.getLeft(), pair.getRight());
    }

    public static AnalyticsEvent feedFiltered(Properties.FilteredVideoProperty filtersCount) {
        return new AnalyticsEvent("Filtered feed", filtersCount);
    }

    /**
     * CHATS and GROUPS share the message search event and CONTACTS gets the contact search one;
     * any other tab throws the exception from Exceptions.unsupported, and a null tab throws
     * NullPointerException from the switch itself.
     */
    public static AnalyticsEvent eventForTab(MainActivityTab tab) {
        switch (tab) {
            case CHATS:
            case GROUPS:
                return SEARCHED_MESSAGES;
            case CONTACTS:
                return SEARCHED_CONTACTS;
            default:
                throw Exceptions.unsupported("STUB!");
        }
    }

    /**
     * SEARCH and PLAYLIST both count as the discover origin; IN, OUT and FAVORITE map to inbox,
     * outbox and favorites, and other modes throw. Each call builds a fresh non-sticky event.
     */
    public static AnalyticsEvent songUnfavoritedForMode(IOMode mode) {
        switch (mode) {
            case SEARCH:
            case PLAYLIST:
                return songUnfavorited(Properties.SongUnfavoritedFrom.FROM_DISCOVER);
            case IN:
                return songUnfavorited(Properties.SongUnfavoritedFrom.FROM_INBOX);
            case OUT:
                return songUnfavorited(Properties.SongUnfavoritedFrom.FROM_OUTBOX);
            case FAVORITE:
                return songUnfavorited(Properties.SongUnfavoritedFrom.FROM_FAVORITES);
            default:
                throw Exceptions.unsupported("STUB!");
        }
    }

    /**
     * Same mode-to-origin mapping as songUnfavoritedForMode, but delegates to songFavorited, so
     * the result is sticky and carries the item's category and channel.
     */
    public static AnalyticsEvent songFavoritedForMode(IOMode mode, MediaItem item) {
        switch (mode) {
            case SEARCH:
            case PLAYLIST:
                return songFavorited(Properties.SongFavoritedFrom.FROM_DISCOVER, item);
            case IN:
                return songFavorited(Properties.SongFavoritedFrom.FROM_INBOX, item);
            case OUT:
                return songFavorited(Properties.SongFavoritedFrom.FROM_OUTBOX, item);
            case FAVORITE:
                return songFavorited(Properties.SongFavoritedFrom.FROM_FAVORITES, item);
            default:
                throw Exceptions.unsupported("STUB!");
        }
    }

    public static AnalyticsEvent voiceNotePlayed(boolean isMine) {
        return new AnalyticsEvent("Voice note played.", (isMine ? Properties.PlayedBy.SENDER : Properties.PlayedBy.RECEIVER));
    }

    /**
     * The failure reason is attached whatever isSuccess is, after the status from
     * SentPaymentStatus.fromBoolean; not sticky.
     */
    public static AnalyticsEvent paymentResult(boolean isSuccess, final Properties.PaymentFailureReason failureReason) {
        return new AnalyticsEvent("Payment result", Properties.SentPaymentStatus.fromBoolean(isSuccess), failureReason);
    }

    /**
     * Builds a sticky event of eight properties in argument order, with isSuccess and withMessage
     * converted through SendPaymentResult.fromBoolean and PaymentCustomMessage.fromBoolean; the
     * other six arguments are added unchanged.
     */
    public static AnalyticsEvent paymentSent(boolean isSuccess, Properties.PaymentInitiatedFrom from,
                                             Properties.PaymentSendMethod sendMethod, boolean withMessage,
                                             Properties.PreferredCurrencyProperty currency,
                                             Properties.BitcoinDenomination denomination,
                                             Properties.ActiveCurrency activeCurrency,
                                             Properties.PaymentAbandonedAt abandonedAt) {
        return new AnalyticsEvent("Sent payment", true,
                Properties.SendPaymentResult.fromBoolean(isSuccess), from, sendMethod,
                Properties.PaymentCustomMessage.fromBoolean(withMessage), currency,
                denomination, activeCurrency, abandonedAt);
    }

    /**
     * Returns a string, not an event: LANGUAGE, LENGTH and COUNTRY map to the matching VideoFilter
     * value, and any other group throws.
     */
    public static String filterGroupValue(final FilterGroup filterGroup) {
        switch (filterGroup) {
            case LANGUAGE:
                return Properties.VideoFilter.LANGUAGE.getValue();
            case LENGTH:
                return Properties.VideoFilter.LENGTH.getValue();
            case COUNTRY:
                return Properties.VideoFilter.COUNTRY.getValue();
            default:
                throw Exceptions.unsupported("STUB!");
        }
    }

    /**
     * Takes no input, so the error code property is always built from the constant 4.
     */
    public static AnalyticsEvent subscriptionError() {
        return new AnalyticsEvent("Subscription error", new Properties.ErrorCodeProperty(4));
    }

    /**
     * Mirrors outgoingCall's three properties but passes sticky false explicitly.
     */
    public static AnalyticsEvent callWithoutNetwork(Properties.CallOutgoingFrom fromWhere, boolean isVideo) {
        return new AnalyticsEvent("Try to call without network", false,
                fromWhere, (isVideo ? Properties.CallType.VIDEO : Properties.CallType.AUDIO),
                Properties.NonWiperUser.NO);
    }

    public static AnalyticsEvent locationSent(Properties.Context type) {
        return new AnalyticsEvent("Sent location", true, type);
    }

    public static AnalyticsEvent songSkippedBackward(Properties.SongSkipped from) {
        return new AnalyticsEvent("Song skipped backward", from);
    }

    public static AnalyticsEvent premiumSubscribed(final Properties.SubscriptionInitiatedFrom from) {
        return new AnalyticsEvent("Subscribed to Wiper Premium", from);
    }

    public static AnalyticsEvent newMessageSoundToggled(Properties.Toggle toggleState) {
        return new AnalyticsEvent("Toggled New message notification sound", toggleState);
    }

    public static AnalyticsEvent walletRestored(Properties.WalletCreatedRestoredFrom payProvider,
                                                boolean wasAlreadyActive, boolean success) {
        return new AnalyticsEvent("Restored existing wallet", payProvider,
                Properties.ActiveWallet.fromBoolean(wasAlreadyActive), Properties.WalletCreationRestoringResult.fromBoolean(success));
    }

    /**
     * Sticky, like wipeConfirmation, each with one context property.
     */
    public static AnalyticsEvent conversationHistoryWiped(Properties.Context context) {
        return new AnalyticsEvent("Wiped conversation history", true, context);
    }

    /**
     * The sound and vibration toggle events all take a Toggle state and are not sticky.
     */
    public static AnalyticsEvent incomingCallSoundToggled(Properties.Toggle toggleState) {
        return new AnalyticsEvent("Toggled Incoming call sound", toggleState);
    }

    public static AnalyticsEvent wipeConfirmation(Properties.Context context) {
        return new AnalyticsEvent("Wipe confirmation", true, context);
    }

    public static AnalyticsEvent otherSoundsToggled(Properties.Toggle toggleState) {
        return new AnalyticsEvent("Toggled All other sounds", toggleState);
    }

    public static AnalyticsEvent vibrationToggled(Properties.Toggle toggleState) {
        return new AnalyticsEvent("Toggled Vibration", toggleState);
    }
}
