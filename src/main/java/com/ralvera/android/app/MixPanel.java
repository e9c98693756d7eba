/*
 * Builds analytics events for Mixpanel and sends them. Event pairs an event name with an optional
 * JSONObject of properties. Its static factories turn Property values, mostly enums whose getName
 * is the JSON key and getValue the JSON value, into that object through createProps; the static
 * constants carry a name only. The outer helpers map UI state such as the current tab or an IOMode
 * onto these events, and configure registers device and locale super properties. TrackingSupport
 * holds an optional MixpanelAPI that onCreated must set before track sends anything, and onDestroy
 * flushes pending events before dropping it.
 */
package com.ralvera.android.app;

import android.content.res.Configuration;
import android.content.Context;
import android.os.Build;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.CodeStyle;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MixPanel {

	/**
	 * Logger shared with the nested classes: configure reports a JSON failure through it, and
	 * TrackingSupport logs each posted event at debug level.
	 */
	private static final Logger log = LoggerFactory.getLogger(MixPanel.class);

	// Resource IDs
	public static final int TOKEN_RESOURCE_ID = R.string.mixpanel_token;

	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private MixPanel() {
		CodeStyle.stub();
	}

	/**
	 * Returns the MixpanelAPI for the token in the string resource, or null when that resource is
	 * empty, which is how tracking is switched off. Both configure and TrackingSupport.onCreated
	 * treat null as no analytics. getInstance is the library's factory keyed by context and token.
	 */
	public static MixpanelAPI createAPI(Context context) {
		String token = context.getString(R.string.mixpanel_token);
		return StringUtils.isNotEmpty(token) ?
				MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token)) : null;
	}

	/**
	 * Registers super properties, which the Mixpanel library adds to each event tracked later
	 * through that instance, so this must run before the first event for them to apply. All six
	 * values go into one JSONObject before registering, so if any put throws, nothing is
	 * registered and the error is only logged. With an empty token the method does nothing.
	 */
	public static void configure(WiperApplication context) {
		MixpanelAPI mixpanel = createAPI(context);
		if (mixpanel != null) {
			try {
				JSONObject props = new JSONObject();
				props.put("application", "Android");
				props.put("device_family", getDeviceFamilyName(context));
				props.put("device", Build.MODEL);
				props.put("application_name", getApplicationNameAndVersion(context));
				props.put("Language", getLanguageName(context));
				props.put("Sim country", getSimCountry(context));
				mixpanel.registerSuperProperties(props);
			} catch (JSONException exception) {
				log.error("failed to set json configuration: {}", exception);
			}
		}
	}

	/**
	 * Turns the SIM's ISO country code into an English country name. For example, code "de" is
	 * upper-cased to "DE" and displays as "Germany". An absent Optional gives "No sim".
	 * Upper-casing with Locale.US avoids locale-specific case rules such as the Turkish dotless i.
	 */
	private static String getSimCountry(WiperApplication context) {
		final Optional<String> isoCode = context.simCountrySupplier.get();
		return isoCode.isPresent() ?
		new Locale("", isoCode.get().toUpperCase(Locale.US)).getDisplayCountry(Locale.US) : "No sim";
	}

	/**
	 * Reports the current locale as an English display name, so the property reads the same
	 * whatever the UI language. For example, fr_CA becomes "French (Canada)".
	 */
	public static String getLanguageName(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getDisplayName(Locale.US);
	}

	/**
	 * Picks the search event for the tab where text was typed. SHARING returns null, so a caller
	 * must check the result before handing it to track, which reads the event's name.
	 */
	public static Event trackedEventForSearchTextChange(MainActivity.TabType currentTab) {
		switch (currentTab) {
			case MESSAGES:
				return Event.MESSAGES_TAB_SEARCH_TEXT_ENTERED;
			case CONTACTS:
				return Event.CONTACTS_TAB_SEARCH_TEXT_ENTERED;
			case SHARING:
				return null;
			default:
				return (Event) CodeStyle.stub();
		}

	}

	/**
	 * Maps the list mode a song was started from to a SongStartedFrom constant. SEARCH and
	 * PLAYLIST both count as Discover, so PLAYLIST gives value "Discover". The returned constant
	 * is shared, so its key depends on whatever setCanceled last stored on it.
	 */
	public static Event.SongStartedFrom trackedEventForSongSendFrom(final IOMode ioMode) {
		Event.SongStartedFrom result = null;
		switch (ioMode) {
			case SEARCH:
			case PLAYLIST:
				result = Event.SongStartedFrom.FROM_DISCOVER;
				break;
			case IN:
				result = Event.SongStartedFrom.FROM_INBOX;
				break;
			case OUT:
				result = Event.SongStartedFrom.FROM_OUTBOX;
				break;
			case FAVORITE:
				result = Event.SongStartedFrom.FROM_FAVORITES;
				break;
			default:
				return (Event.SongStartedFrom) CodeStyle.stub();
		}
		return result;
	}

	/**
	 * Uses the same IOMode mapping as trackedEventForSongSendFrom, so SEARCH and PLAYLIST both
	 * report "Discover". mediaItem feeds the YouTube category and channel properties and must be
	 * non-null.
	 */
	public static Event trackedEventForFavoritedFrom(final IOMode ioMode, final MediaItem mediaItem) {
		switch (ioMode) {
			case SEARCH:
			case PLAYLIST:
				return Event.SONG_FAVORITED_FROM(Event.SongFavoritedFrom.FROM_DISCOVER, mediaItem);
			case IN:
				return Event.SONG_FAVORITED_FROM(Event.SongFavoritedFrom.FROM_INBOX, mediaItem);
			case OUT:
				return Event.SONG_FAVORITED_FROM(Event.SongFavoritedFrom.FROM_OUTBOX, mediaItem);
			case FAVORITE:
				return Event.SONG_FAVORITED_FROM(Event.SongFavoritedFrom.FROM_FAVORITES, mediaItem);
			default:
				return (Event) CodeStyle.stub();
		}
	}

	/**
	 * Same IOMode mapping for unfavoriting but with no media properties. For example, FAVORITE
	 * gives {"Unfavorited from":"Favorites"}.
	 */
	public static Event trackedEventForSongUnfavoritedFrom(final IOMode ioMode) {
		switch (ioMode) {
			case SEARCH:
			case PLAYLIST:
				return Event.SONG_UNFAVORITED_FROM(Event.SongUnfavoritedFrom.FROM_DISCOVER);
			case IN:
				return Event.SONG_UNFAVORITED_FROM(Event.SongUnfavoritedFrom.FROM_INBOX);
			case OUT:
				return Event.SONG_UNFAVORITED_FROM(Event.SongUnfavoritedFrom.FROM_OUTBOX);
			case FAVORITE:
				return Event.SONG_UNFAVORITED_FROM(Event.SongUnfavoritedFrom.FROM_FAVORITES);
			default:
				return (Event) CodeStyle.stub();
		}
	}

	/**
	 * Classifies the device by the screen size bucket masked out of screenLayout. The platform
	 * buckets are ordered small 1, normal 2, large 3 and xlarge 4. Large and xlarge therefore give
	 * "Android tablet", while normal 2 or undefined 0 give "Android phone".
	 */
	private static String getDeviceFamilyName(WiperApplication context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Android tablet" : "Android phone";
	}

	/**
	 * Joins the name and version from BuildInfo with " v ". For example, name "App" and version
	 * "2.1" give "App v 2.1".
	 */
	private static String getApplicationNameAndVersion(WiperApplication context) {
		BuildInfo buildInfo = new BuildInfo(context);
		return buildInfo.getApplicationName() + " v " + buildInfo.getVersionName();
	}

	/**
	 * Pairs an event name with optional JSON properties. Parameterised events come from the static
	 * factories below, which build their properties with createProps. Fixed events are constants
	 * created once through of(name) and have null params.
	 */
	public static class Event {

		/**
		 * User has selected a registration method on the sign-up screen.
		 */
		public static Event SIGN_UP(final RegistrationMethod method) {
			// For example, SIGN_UP(RegistrationMethod.FACEBOOK) gives name "Selected registration
			// method" with params {"Registration method":"Facebook"}.
			return new Event("Selected registration method", createProps(method));
		}

		/**
		 * User has selected a sign-in method on the sign-in screen.
		 */
		public static Event SIGN_IN(final SignInMethod method) {
			return new Event("Selected sign in method", createProps(method));
		}

		/**
		 * User has invited Facebook friends or skipped the step.
		 */
		public static Event FACEBOOK_INVITE(final FacebookInviteResult inviteResult) {
			return new Event("Invited Facebook Friends", createProps(inviteResult));
		}

		/**
		 * User has reviewed the public profile; the property tells which fields were edited.
		 */
		public static Event PROFILE_REVIEWED(final ReviewedProfileResult profileResult) {
			return new Event("Reviewed public personal profile", createProps(profileResult));
		}

		/**
		 * User has searched for a country code.
		 */
		public static Event SEARCH_COUNTRY(final SearchCountryResult searchCountryResult) {
			return new Event("Searched for country code", createProps(searchCountryResult));
		}

		/**
		 * User taps on a Facebook friend who is not a Wiper user.
		 */
		public static Event TAPPED_NON_WIPER_USER(final TapedSource tappedSource) {
			return new Event("Tapped on non-Wiper Facebook friend", createProps(tappedSource));
		}

		/**
		 * User has sent a chat message.
		 */
		public static Event CHAT_SEND_TAPPED(final NonWiperUser isNonWiperUser) {
			return new Event("Sent a chat", createProps(isNonWiperUser));
		}

		/**
		 * User has dismissed the chat overlay.
		 */
		public static Event DISMISS_CHAT_PANEL(final ChatPanelTappedOn chatPanelTap) {
			return new Event("Dismiss chat overlay", createProps(chatPanelTap));
		}

		/**
		 * User has registered an account, broken down by the registration method.
		 */
		public static Event REGISTERED(final RegistrationMethod method) {
			return new Event("Registered for an account", createProps(method));
		}

		/**
		 * User has invited another user.
		 */
		public static Event INVITED_USER(final InvitationSource source, final InvitationMethod method) {
			// Sends two properties with different keys. For example, (FACEBOOK_BULK, FACEBOOK)
			// gives {"Invitation source":"Facebook bulk invite","Invitation method":"Facebook"}.
			return new Event("Invited a user", createProps(source, method));
		}

		/**
		 * Track starting a chat.
		 */
		public static Event STARTED_CHAT(final ChatInitiatedFrom pushedStartAChat) {
			return new Event("Started a chat", createProps(pushedStartAChat));
		}

		/**
		 * User has sent an image.
		 */
		public static Event CHAT_SEND_IMAGE(final ImageSource imageSource) {
			return new Event("Sent an image", createProps(imageSource));
		}

		/**
		 * User has tapped on Learn more.
		 */
		public static Event CHAT_LEARN_MORE_TAPPED(final LearnMoreTappedOn learnMoreTappedOn) {
			return new Event("Tapped on Learn more", createProps(learnMoreTappedOn));
		}

		/**
		 * User has added or changed the avatar.
		 */
		public static Event SETTINGS_SCREEN_SELECTED_AVATAR(final ImageSource imageSource) {
			return new Event("Added/changed avatar", createProps(imageSource));
		}

		/**
		 * User has confirmed the account, broken down by the confirmation method.
		 */
		public static Event CONFIRMED_ACCOUNT(final ConfirmationMethod confirmationMethod,
				final ConfirmationFirstTimeReg firstTimeReg) {
			// For example, (EMAIL, TRUE) gives {"Confirmation method":"Email
			// confirmation","First-time registration":"True"}.
			return new Event("Confirmed account", createProps(confirmationMethod, firstTimeReg));
		}

		/**
		 * The account could not be confirmed, with the reason.
		 */
		public static Event UNABLE_TO_CONFIRM(final ConfirmationFailureReason failureReason) {
			return new Event("Unable to confirm account", createProps(failureReason));
		}

		/**
		 * The compose screen has been completed.
		 */
		public static Event COMPOSE_DONE(final ComposeScreenTappedOn tappedOn) {
			return new Event("Compose button completion", createProps(tappedOn));
		}

		/**
		 * When an outgoing call is initiated. Let us know where the call was initiated.
		 */
		public static Event CALL_OUTGOING(final CallOutgoingFrom outgoingFrom, final NonWiperUser isNonWiperUser) {
			return new Event("Outgoing Call", createProps(outgoingFrom, isNonWiperUser));
		}

		/**
		 * Response to an incoming call.
		 */
		public static Event CALL_INCOMING(final CallIncomingResponse incomingResponse) {
			return new Event("Incoming Call", createProps(incomingResponse));
		}

		/**
		 * The call terminated.
		 */
		public static Event CALL_ENDED(final CallEnded endReason) {
			return new Event("Call Ended", createProps(endReason));
		}

		/**
		 * A song was sent.
		 */
		public static Event SONG_SENT_PEOPLE(final SongStartedFrom songStartedFrom) {
			// SongStartedFrom computes its key from its shared canceled flag, so this event's key
			// is "Started from" only while that flag is false on the constant passed in.
			return new Event("Sent a song (num people)", createProps(songStartedFrom));
		}

		/**
		 * A song was sent. Properties include the YouTube category and channel.
		 */
		public static Event SONG_SENT_TRACKS(final SongSelectedFrom songSelectedFrom, final MediaItem mediaItem) {
			// Category and channel are derived per item. An item with category "Music" and no
			// channel id adds {"YouTube Category":"Music","YouTube Music Channel":"Other"} beside
			// the "Selected from" entry.
			final Pair<YouTubeCategory, YouTubeChannel> categoryAndChannel = getYouTubeCategoryAndChannel(mediaItem);
			return new Event("Sent a song (num songs)", createProps(songSelectedFrom, categoryAndChannel.getLeft(),
					categoryAndChannel.getRight()));
		}

		/**
		 * Cancelled sending a song.
		 */
		public static Event SONG_SENT_CANCEL(final SongStartedFrom songStartedFrom) {
			// Uses the same enum as SONG_SENT_PEOPLE. Whether the key reads "Canceled from"
			// depends on setCanceled having been called on that constant, not on this method.
			return new Event("Cancelled sending a song", createProps(songStartedFrom));
		}

		/**
		 * Favorited a song. Properties include the YouTube category and channel.
		 */
		public static Event SONG_FAVORITED_FROM(final SongFavoritedFrom songFavoritedFrom, final MediaItem mediaItem) {
			final Pair<YouTubeCategory, YouTubeChannel> categoryAndChannel = getYouTubeCategoryAndChannel(mediaItem);
			return new Event("Song favorited", createProps(songFavoritedFrom, categoryAndChannel.getLeft(),
					categoryAndChannel.getRight()));
		}

		/**
		 * Unfavorited a song.
		 */
		public static Event SONG_UNFAVORITED_FROM(final SongUnfavoritedFrom songUnfavoritedFrom) {
			return new Event("Song unfavorited", createProps(songUnfavoritedFrom));
		}

		/**
		 * Played a song. The following properties are: View song was opened from. YouTube category. YouTube
		 * music channel. Whether shuffle is enabled.
		 */
		public static Event SONG_PLAYED(final SongPlayed songPlayedFrom, final MediaItem mediaItem,
				final boolean shuffleOn) {
			final Pair<YouTubeCategory, YouTubeChannel> categoryAndChannel = getYouTubeCategoryAndChannel(mediaItem);
			// The boolean is wrapped in IsShuffle so it passes through createProps like the other
			// properties, giving "Is shuffle enabled" with "True" or "False".
			return new Event("Song played", createProps(songPlayedFrom, categoryAndChannel.getLeft(),
					categoryAndChannel.getRight(), (shuffleOn ? IsShuffle.TRUE : IsShuffle.FALSE)));
		}

		/**
		 * Paused song.
		 */
		public static Event SONG_PAUSED(final SongPaused songPausedFrom) {
			return new Event("Song paused", createProps(songPausedFrom));
		}

		/**
		 * Skipped a song forward. Property is what UI triggered the event.
		 */
		public static Event SONG_SKIPPED_FWD(final SongSkipped songSkippedFrom) {
			return new Event("Song skipped forwards", createProps(songSkippedFrom));
		}

		/**
		 * Skipped a song backwards. Property is what UI triggered the event.
		 */
		public static Event SONG_SKIPPED_BACK(final SongSkipped songSkippedFrom) {
			return new Event("Song skipped backward", createProps(songSkippedFrom));
		}

		/**
		 * Toggled shuffle. Property is what UI triggered the event.
		 */
		public static Event SONG_SHUFFLE(final SongShuffle songShuffledFrom) {
			return new Event("Shuffle used", createProps(songShuffledFrom));
		}

		/**
		 * Listening duration of a song. Properties include the YouTube category and channel.
		 */
		public static Event LISTENING_DURATION(final Duration duration, final MediaItem mediaItem) {
			final Pair<YouTubeCategory, YouTubeChannel> categoryAndChannel = getYouTubeCategoryAndChannel(mediaItem);
			// Duration.of wraps a long that getValue writes as decimal text. For example, 95 is
			// sent as "95".
			return new Event("Listening duration", createProps(duration, categoryAndChannel.getLeft(),
					categoryAndChannel.getRight()));
		}

		/**
		 * Property values shared by several properties
		 */
		private static final String FULL_SCREEN_PLAYER_KEY = "Full-screen player";
		private static final String PERSISTENT_PLAYER_KEY = "Persistent player";
		private static final String OUTBOX_KEY = "Outbox";
		/**
		 * Several song enums reuse these texts, so a song paused from the inbox and one played
		 * from it both report the value "Inbox", and their events can be compared by source.
		 */
		private static final String INBOX_KEY = "Inbox";
		private static final String DISCOVER_KEY = "Discover";
		private static final String FAVORITES_KEY = "Favorites";

		/**
		 * Toggled APNS Preview setting {"On"|"Off"}.
		 */
		public static Event SETTINGS_SCREEN_TOGGLED_APNS_PREVIEW(final Toggle toggleState) {
			// Toggle gives {"State":"On"} or {"State":"Off"}. All five toggle events share that
			// key and differ only in event name.
			return new Event("Toggled APNS Preview", createProps(toggleState));
		}

		/**
		 * Toggled New message notification sound {"On"|"Off"}.
		 */
		public static Event SETTINGS_SCREEN_TOGGLED_NOTIFY_SOUND(final Toggle toggleState) {
			return new Event("Toggled New message notification sound", createProps(toggleState));
		}

		/**
		 * Toggled Incoming call sound {"On"|"Off"}.
		 */
		public static Event SETTINGS_SCREEN_TOGGLED_CALL_SOUND(final Toggle toggleState) {
			return new Event("Toggled Incoming call sound", createProps(toggleState));
		}

		/**
		 * Toggled All other sounds {"On"|"Off"}.
		 */
		public static Event SETTINGS_SCREEN_TOGGLED_OTHER_SOUND(final Toggle toggleState) {
			return new Event("Toggled All other sounds", createProps(toggleState));
		}

		/**
		 * Toggled Vibration setting {"On"|"Off"}.
		 */
		public static Event SETTINGS_SCREEN_TOGGLED_VIBRATION(final Toggle toggleState) {
			return new Event("Toggled Vibration", createProps(toggleState));
		}

		/**
		 * Viewed the contact profile screen from {"Contacts tab" | "Chat header" | "Profile" button}.
		 */
		public static Event CONTACT_PROFILE_SCREEN(final ViewedContactProfileFrom location) {
			return new Event("Viewed contact profile screen", createProps(location));
		}

		/**
		 * Initiated a Facebook timeline post.
		 */
		public static Event TIMELINE_POST(final boolean postStatus) {
			// fromBoolean maps true to YES, so TIMELINE_POST(true) gives {"Result":"Yes"}.
			// GRANTED_POST_PERMISSIONS sends the same key.
			return new Event("Initiated Facebook timeline post", createProps(PermissionDialogResult.fromBoolean(postStatus)));
		}

		/**
		 * Result of the post permissions request.
		 */
		public static Event GRANTED_POST_PERMISSIONS(final boolean postStatus) {
			return new Event("Granted post permissions", createProps(PermissionDialogResult.fromBoolean(postStatus)));
		}

		// Constant events
		/**
		 * Start-up screen was viewed.
		 */
		public static final Event VIEWED_WELCOME_SPLASH = Event.of("Viewed start-up screen");

		/**
		 * User attempted to sign in.
		 */
		public static final Event ATTEMPTED_TO_SIGN_IN = Event.of("Attempted to sign in");

		/**
		 * User abandoned sign in.
		 */
		public static final Event ABANDONED_TO_SIGN_IN = Event.of("Abandoned sign in");

		/**
		 * The user has added a phone number.
		 */
		public static final Event ADDED_PHONE_NUMBER = Event.of("Added phone number");

		/**
		 * The user has changed the country code.
		 */
		public static final Event CHANGED_COUNTRY_CODE = Event.of("Changed country code");

		/**
		 * The user has read the terms and conditions.
		 */
		public static final Event READ_TERMS_AND_CONDITIONS = Event.of("Read terms and conditions");

		/**
		 * The user has accepted the terms and conditions.
		 */
		public static final Event ACCEPTED_TERMS_AND_CONDITIONS = Event.of("Accepted terms and conditions");

		/**
		 * Registration was retried.
		 */
		public static final Event RETRY_REGISTER_CLICKED = Event.of("Retried registration");

		/**
		 * Registration retry was aborted.
		 */
		public static final Event RETRY_REGISTER_CANCEL_CLICKED = Event.of("Retried registration aborted");

		/**
		 * The blank state of the Contacts screen was shown.
		 */
		public static final Event CONTACTS_BLANK_STATE_SHOWN = Event.of("Viewed blank state of Contacts screen");

		/**
		 * Search text was entered on the Contacts tab.
		 */
		public static final Event CONTACTS_TAB_SEARCH_TEXT_ENTERED = Event.of("Searched contacts");

		/**
		 * The wipe icon is clicked
		 */
		public static final Event CHAT_WIPE_TAPPED = Event.of("Wiped conversation history");

		/**
		 * The wipe was confirmed.
		 */
		public static final Event CHAT_WIPE_CONFIRM_TAPPED = Event.of("Wipe confirmation");

		/**
		 * The user has joined while there are pending messages.
		 */
		public static final Event JOINED_WITH_PENDING_MESSAGES = Event.of("Joined with pending messages");

		/**
		 * Search text was entered on the Messages tab.
		 */
		public static final Event MESSAGES_TAB_SEARCH_TEXT_ENTERED = Event.of("Searched messages");

		/**
		 * The user has entered edit mode to delete conversations.
		 */
		public static final Event MESSAGES_TAB_EDIT_MODE_ACTIVATED = Event.of("Attempted to edit/delete conversations");

		/**
		 * The user attempted to add or change the avatar.
		 */
		public static final Event SETTINGS_SCREEN_CHANGE_AVATAR_TAPPED = Event.of("Attempted to add/change avatar");

		/**
		 * The user attempted to add or change the status.
		 */
		public static final Event SETTINGS_SCREEN_CHANGE_STATUS_TAPPED = Event.of("Attempted to add/change status");

		/**
		 * The user has added or changed the status.
		 */
		public static final Event SETTINGS_SCREEN_STATUS_CHANGED = Event.of("Added/changed status");

		/**
		 * The user attempted to contact support.
		 */
		public static final Event SETTINGS_SCREEN_CONTACT_SUPPORT_TAPPED = Event.of("Attempted to contact support");

		/**
		 * The user attempted to log out.
		 */
		public static final Event SETTINGS_SCREEN_LOGOUT_TAPPED = Event.of("Attempted to log out");

		/**
		 * The user has been logged out.
		 */
		public static final Event SETTINGS_SCREEN_LOGGED_OUT = Event.of("Logged out");

		/**
		 * Track when the user taps Delete Account.
		 */
		public static final Event DELETE_ACCOUNT_TAPPED = Event.of("Initiated delete account");

		/**
		 * The account has been deleted.
		 */
		public static final Event DELETED_ACCOUNT = Event.of("Deleted account");

		/**
		 * These call-control events carry no properties. Each on and off state has its own event
		 * name, so every change of state is recorded separately.
		 */
		public static final Event CALL_SPEAKER_ON_TAPPED = Event.of("Speaker Activated");
		public static final Event CALL_SPEAKER_OFF_TAPPED = Event.of("Speaker Deactivated");
		public static final Event CALL_MUTE_ON_TAPPED = Event.of("Mute Activated");
		public static final Event CALL_MUTE_OFF_TAPPED = Event.of("Mute Deactivated");
		public static final Event CALL_MINIMIZED = Event.of("Call Minimized");
		public static final Event CALL_MAXIMIZED = Event.of("Call Maximized");

		/**
		 * Songs were searched.
		 */
		public static final Event SONG_SEARCHED = Event.of("Songs searched");

		/**
		 * A song was received.
		 */
		public static final Event SONG_RECEIVED = Event.of("Song received");

		/**
		 * A song was removed from inbox or outbox.
		 */
		public static final Event SONG_REMOVED_FROM_IN_OUT_BOX = Event.of("Song removed from inbox, outbox");

		/**
		 * Repeat of song.
		 */
		public static final Event SONG_REPEAT = Event.of("Repeat Used");

		/**
		 * User taped on video overflow button.
		 */
		public static final Event SONG_TAP_OVERFLOW = Event.of("Tapped on video overflow button");

		/**
		 * Event title passed to the library's track call; it is set once in the constructor.
		 */
		private final String name;
		/**
		 * Holds the JSON properties. It stays null for events made by the one-argument constructor
		 * and is also null when createProps hits a JSONException. track passes it on unchanged.
		 */
		private JSONObject params;

		private Event(final String name) {
			this.name = name;
		}

		private Event(final String name, final JSONObject params) {
			this.name = name;
			this.params = params;
		}

		/**
		 * Used by the constant events below. Each call makes a new instance, but the constants run
		 * it only once, when Event is initialised.
		 */
		private static Event of(final String name) {
			return new Event(name);
		}

		private static Event of(final String name, final JSONObject params) {
			return new Event(name, params);
		}

		public String getName() {
			return name;
		}

		public JSONObject getParams() {
			return params;
		}

		/**
		 * Property for yes/no dialog outcomes under the key "Result". fromBoolean converts the
		 * boolean arguments of the two Facebook post events.
		 */
		public static enum PermissionDialogResult implements Property {
			YES("Yes"), NO("No");

			public static PermissionDialogResult fromBoolean(final boolean postStatus) {
				return postStatus ? YES : NO;
			}

			private final String name;
			private final String value;

			private PermissionDialogResult(final String value) {
				name = "Result";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Key "Viewed contact profile from". CONTACT_PROFILE_SCREEN sends exactly one of these
		 * three values.
		 */
		public static enum ViewedContactProfileFrom implements Property {
			CONTACT_TAB("Contacts tab"), CHAT_HEADER("Chat header"), PROFILE_BUTTON("\"Profile\" button");

			private final String name;
			private final String value;

			private ViewedContactProfileFrom(final String value) {
				name = "Viewed contact profile from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Boolean shuffle state as a string property, used only by SONG_PLAYED.
		 */
		public static enum IsShuffle implements Property {
			TRUE("True"), FALSE("False");

			private final String name;
			private final String value;

			private IsShuffle(final String value) {
				name = "Is shuffle enabled";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * A class rather than an enum, so its value can be any genre title. The constants are the
		 * fixed values that getYouTubeCategoryAndChannel picks when no genre title applies.
		 */
		public static class YouTubeChannel implements Property {
			public static final String OTHER = "Other";
			public static final String NOT_MUSIC = "Not Music";
			public static final String UNKNOWN = "Unknown";
			public static final String MUSIC = "Music";

			private final String name;
			private final String value;

			public YouTubeChannel(final String value) {
				name = "YouTube Music Channel";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Derives the tracked YouTube category and channel from the item's category and channel id.
		 */
		public static Pair<YouTubeCategory, YouTubeChannel> getYouTubeCategoryAndChannel(final MediaItem mediaItem) {
			// Four outcomes are checked in order. First, a category equal to "Music" ignoring case
			// with an empty channel id gives the item's own category text and channel "Other".
			// Second, any other non-blank category gives that category and "Not Music". Third, an
			// empty or null category with a non-blank channel id counts as music, with the channel
			// named by the matching genre. Otherwise both values are "Unknown". mediaItem must be
			// non-null.
			if (StringUtils.equalsIgnoreCase(mediaItem.getCategory(), YouTubeCategory.MUSIC)
					&& StringUtils.isEmpty(mediaItem.getChannelId())) {
				// music, but not from a known channel
				return ImmutablePair.of(new YouTubeCategory(mediaItem.getCategory()), new YouTubeChannel(YouTubeChannel.OTHER));
			} else {
				if (StringUtils.isNotBlank(mediaItem.getCategory())) {
					// Category "Music" with a channel id also lands here. For example, category
					// "Music" with channel id "abc" gives ("Music", "Not Music").
					return ImmutablePair.of(new YouTubeCategory(mediaItem.getCategory()), new YouTubeChannel(YouTubeChannel.NOT_MUSIC));
				} else {
					// Uses isEmpty rather than isBlank, so a whitespace-only category skips this
					// branch and ends in the Unknown case.
					if (StringUtils.isEmpty(mediaItem.getCategory()) && StringUtils.isNotBlank(mediaItem.getChannelId())) {
						// no category: treated as music, channel named after the genre
						final String title = getGenreNameByID(mediaItem.getChannelId());
						// The category value is YouTubeChannel.MUSIC, which holds the same text as
						// YouTubeCategory.MUSIC. The channel is the genre title, or empty when no
						// genre has that id.
						return ImmutablePair.of(new YouTubeCategory(YouTubeChannel.MUSIC), new YouTubeChannel(title));
					} else {
						return ImmutablePair.of(new YouTubeCategory(YouTubeChannel.UNKNOWN), new YouTubeChannel(YouTubeChannel.UNKNOWN));
					}
				}
			}
		}

		/**
		 * Scans every MusicGenre value and compares ids with StringUtils.equals, which is
		 * null-safe and case-sensitive. The first match wins; with no match the method returns an
		 * empty string.
		 */
		private static String getGenreNameByID(final String ID) {
			for (final MusicGenre genre : MusicGenre.values()) {
				if (StringUtils.equals(ID, genre.getID())) {
					return genre.getTitle();
				}
			}
			return StringUtils.EMPTY;
		}

		/**
		 * Key "YouTube Category". MUSIC is compared with item categories ignoring case in
		 * getYouTubeCategoryAndChannel.
		 */
		public static class YouTubeCategory implements Property {
			public static final String MUSIC = "Music";

			private final String name;
			private final String value;

			public YouTubeCategory(final String value) {
				name = "YouTube Category";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum Toggle implements Property {
			ON("On"), OFF("Off");

			private final String name;
			private final String value;

			private Toggle(final String value) {
				name = "State";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * A class rather than an enum because its value is a number. The private constructor
		 * forces creation through of. serialVersionUID is declared because Property extends
		 * Serializable.
		 */
		public static class Duration implements Property {
			private static final long serialVersionUID = 7697561304633766987L;

			private final String name;
			private final long value;

			private Duration(final long value) {
				name = "Duration";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				// Decimal text of the long, so -1 gives "-1". No unit is attached to the value.
				return Long.valueOf(value).toString();
			}

			public static Duration of(final long value) {
				return new Duration(value);
			}
		}

		public static enum SongShuffle implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_PERSISTENT(Event.PERSISTENT_PLAYER_KEY),
			FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongShuffle(final String value) {
				name = "Shuffled from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Used for both skip directions; the event name, not this property, tells forwards from
		 * backwards.
		 */
		public static enum SongSkipped implements Property {
			FROM_PERSISTENT(Event.PERSISTENT_PLAYER_KEY), FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongSkipped(final String value) {
				name = "Skipped from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum SongPaused implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FROM_CHAT("Chat"), FROM_EXTERIOR("Exterior Control"),
			FROM_PERSISTENT(Event.PERSISTENT_PLAYER_KEY), FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongPaused(final String value) {
				name = "Paused from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Lists the same eight sources with the same values as SongPaused and differs only in its
		 * key, "Played from".
		 */
		public static enum SongPlayed implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FROM_CHAT("Chat"), FROM_EXTERIOR("Exterior Control"),
			FROM_PERSISTENT(Event.PERSISTENT_PLAYER_KEY), FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongPlayed(final String value) {
				name = "Played from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum SongUnfavoritedFrom implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongUnfavoritedFrom(final String value) {
				name = "Unfavorited from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * trackedEventForFavoritedFrom maps IOMode only onto the four list sources.
		 * FULL_SCREEN_PLAYER is reached only by passing it directly to SONG_FAVORITED_FROM.
		 */
		public static enum SongFavoritedFrom implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY);

			private final String name;
			private final String value;

			private SongFavoritedFrom(final String value) {
				name = "Song favorited from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum SongSelectedFrom implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FROM_FULL_SCREEN_PLAYER(Event.FULL_SCREEN_PLAYER_KEY), FORWARD("Forward");

			private final String name;
			private final String value;

			private SongSelectedFrom(final String value) {
				name = "Selected from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Unlike the other enums, the key is computed: getName returns "Canceled from" while the
		 * canceled flag is true and "Started from" otherwise.
		 */
		public static enum SongStartedFrom implements Property {
			FROM_DISCOVER(Event.DISCOVER_KEY), FROM_INBOX(Event.INBOX_KEY), FROM_OUTBOX(Event.OUTBOX_KEY),
			FROM_FAVORITES(Event.FAVORITES_KEY), FROM_CHAT("Sent via chat"), FROM_FULL_SCREEN_PLAYER(
					Event.FULL_SCREEN_PLAYER_KEY), FORWARD("Forward");

			/**
			 * Mutable state on an enum constant is shared by every user of that constant in the
			 * process. Calling setCanceled(true) on FROM_INBOX changes the key of every later
			 * event built from FROM_INBOX until it is set back to false.
			 */
			private boolean canceled;
			private String name;
			private final String value;

			@Override
			public String getName() {
				return canceled ? "Canceled from" : "Started from";
			}

			private SongStartedFrom(final String value) {
				this.value = value;
			}

			@Override
			public String getValue() {
				return value;
			}

			/**
			 * Must be called before the event is built, because createProps reads the key at
			 * construction and not when track sends the event.
			 */
			public void setCanceled(final boolean canceled) {
				this.canceled = canceled;
			}
		}

		/**
		 * Key "Reason". FROM_RECEIVER records the other party ending the call; the other values
		 * record the initiator ending it at different stages.
		 */
		public static enum CallEnded implements Property {
			FROM_CALL("Initiator ended call from call screen"), FROM_CHAT("Initiator ended call from chat"),
			FROM_ESTABLISHING("Initiator ended before connection established"), FROM_RECEIVER("Receiver ended call");

			private final String name;
			private final String value;

			private CallEnded(final String value) {
				name = "Reason";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum CallIncomingResponse implements Property {
			ANSWER("Answer"), IGNORE("Ignore");

			private final String name;
			private final String value;

			private CallIncomingResponse(final String value) {
				name = "Response";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * CALL_BUTTON's value contains literal double quotes, which JSONObject escapes when the
		 * event is serialised.
		 */
		public static enum CallOutgoingFrom implements Property {
			CONTACT_INFO("Contact Info"), CHAT("Chat"), CALL_BUTTON("\"Free Call\" button");

			private final String name;
			private final String value;

			private CallOutgoingFrom(final String value) {
				name = "Call Initiated From";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum ComposeScreenTappedOn implements Property {
			CANCEL("Cancel"), INVITE("Invite"), CONTACT("Selected contact");

			private final String name;
			private final String value;

			private ComposeScreenTappedOn(final String value) {
				name = "Tapped on";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Shares the key "Tapped on" with ComposeScreenTappedOn and LearnMoreTappedOn, but each
		 * goes into a different event. For example, DISMISS_CHAT_PANEL(WIPE) gives {"Tapped
		 * on":"WIPE"}.
		 */
		public static enum ChatPanelTappedOn implements Property {
			LEARN_MORE("Learn More"), OKAY_GOT_IT("Okay, got it"), WIPE("WIPE");

			private final String name;
			private final String value;

			private ChatPanelTappedOn(final String value) {
				name = "Tapped on";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * A separate true/false enum with its own key, so CONFIRMED_ACCOUNT can send both the
		 * method and the first-registration flag in one object.
		 */
		public static enum ConfirmationFirstTimeReg implements Property {
			TRUE("True"), FALSE("False");

			private final String name;
			private final String value;

			private ConfirmationFirstTimeReg(final String value) {
				name = "First-time registration";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Only argument of UNABLE_TO_CONFIRM. For example, INCORRECT_CODE gives {"Reason for
		 * failure":"Incorrect verification code"}.
		 */
		public static enum ConfirmationFailureReason implements Property {
			INVALID_LINK("Invalid email link"), INCORRECT_CODE("Incorrect verification code");

			private final String name;
			private final String value;

			private ConfirmationFailureReason(final String value) {
				name = "Reason for failure";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum ConfirmationMethod implements Property {
			EMAIL("Email confirmation"), CODE("Verification code confirmation"), FACEBOOK_TOKEN("Facebook token");

			private final String name;
			private final String value;

			private ConfirmationMethod(final String value) {
				name = "Confirmation method";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		public static enum LearnMoreTappedOn implements Property {
			OVERLAY_SCREEN("Learn more button (overlay screen)"), SETTINGS_SCREEN("Settings screen");

			private final String name;
			private final String value;

			private LearnMoreTappedOn(final String value) {
				name = "Tapped on";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}
		}

		/**
		 * Shared by CHAT_SEND_IMAGE and SETTINGS_SCREEN_SELECTED_AVATAR, so both events report
		 * "Image source" as "Camera" or "Photo library".
		 */
		public static enum ImageSource implements Property {
			GALLERY("Photo library"), CAMERA("Camera");

			private final String name;
			private final String value;

			private ImageSource(final String value) {
				name = "Image source";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Values name the UI control. For example, COMPOSE_ON_MESSAGES_SCREEN gives "COMPOSE
		 * button on Messages screen" under "Chat initiated from".
		 */
		public static enum ChatInitiatedFrom implements Property {
			CONTACT_DETAILS_SCREEN("START A CHAT button on Contact detail screen"), TAPPING_CONTACT_ON_CONTACTS_TAB(
					"Tapping a contact on the Contacts screen"), COMPOSE_ON_MESSAGES_SCREEN(
					"COMPOSE button on Messages screen");

			private final String name;
			private final String value;

			private ChatInitiatedFrom(final String value) {
				name = "Chat initiated from";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Values are lower-case "yes" and "no", unlike the capitalised "Yes" and "No" of
		 * NonWiperUser and PermissionDialogResult, so matching on the text must respect case.
		 */
		public static enum EnteredCorrectCode implements Property {
			YES("yes"), NO("no");

			private final String name;
			private final String value;

			private EnteredCorrectCode(final String value) {
				name = "Entered correct code";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * OK and CANCEL give "Invited friends" and "Skipped step" under the key "Action taken".
		 */
		public static enum FacebookInviteResult implements Property {
			OK("Invited friends"), CANCEL("Skipped step");

			private final String name;
			private final String value;

			private FacebookInviteResult(final String value) {
				name = "Action taken";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum InvitationMethod implements Property {
			OTHER("Other"), EMAIL("Email"), SMS("SMS"), FACEBOOK("Facebook");

			private final String name;
			private final String value;

			private InvitationMethod(final String value) {
				name = "Invitation method";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Seven sources under the key "Invitation source". INVITED_USER pairs one of them with an
		 * InvitationMethod.
		 */
		public static enum InvitationSource implements Property {
			INVITE_CONTACT_INFO("Invite (Contact Info)"), TELL_A_FRIEND_SETTINGS("Tell a friend (Settings)"), INVITE_FRIENDS_CONTACTS(
					"Invite friends (Contacts)"), INVITE_FRIENDS_MESSAGES("Invite Friends (Messages)"), FACEBOOK_BULK(
					"Facebook bulk invite"), FACEBOOK_INDIVIDUAL("Facebook individual invite"), FACEBOOK_TIMELINE(
					"Facebook timeline post"),

			;

			private final String name;
			private final String value;

			private InvitationSource(final String value) {
				name = "Invitation source";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Passed to both SIGN_UP and REGISTERED, so the key "Registration method" appears both
		 * when a method is selected and when registration completes.
		 */
		public static enum RegistrationMethod implements Property {
			EMAIL("Email"), EMAIL_AND_PHONE("Email & Phone"), FACEBOOK("Facebook");

			private final String name;
			private final String value;

			private RegistrationMethod(final String value) {
				name = "Registration method";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum NonWiperUser implements Property {
			YES("Yes"), NO("No");

			private final String name;
			private final String value;

			private NonWiperUser(final String value) {
				name = "Non-Wiper Facebook friend";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum TapedSource implements Property {
			CHATS("Chats"), CONTACTS("Contacts");

			private final String name;
			private final String value;

			private TapedSource(final String value) {
				name = "Source";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum SearchCountryResult implements Property {
			SEARCH_HINT("Tapped in search hint"), SEARCH_BUTTON("Tapped on \"Search\" button");

			private final String name;
			private final String value;

			private SearchCountryResult(final String value) {
				name = "Search method";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Key "Fields edited"; NONE reports a review that changed nothing.
		 */
		public static enum ReviewedProfileResult implements Property {
			PHOTO("Photo"), NAME("Name"), NONE("None");

			private final String name;
			private final String value;

			private ReviewedProfileResult(final String value) {
				name = "Fields edited";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		public static enum SignInMethod implements Property {
			EMAIL("Email"), FACEBOOK("Facebook");

			private final String name;
			private final String value;

			private SignInMethod(final String value) {
				name = "Sign in method";
				this.value = value;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

		}

		/**
		 * Writes each property as one JSON entry, with the key from getName and the value from
		 * getValue, in argument order. A repeated key keeps the last value because put replaces
		 * the entry. No arguments yield an empty object. If any put throws JSONException, the
		 * whole result is null rather than partial, and the event then goes out without
		 * properties.
		 */
		private static JSONObject createProps(final Property... props) {
			JSONObject result;
			try {
				result = new JSONObject();
				for (final Property property : props) {
					result.put(property.getName(), property.getValue());
				}
			} catch (final JSONException ignore) {
				result = null;
			}
			return result;
		}

	}

	/**
	 * Interface through which callers send an Event; TrackingSupport implements it.
	 */
	public interface Trackable {

		void track(Event event);

	}

	/**
	 * Each implementation supplies a fixed key through getName and its own text through getValue,
	 * and createProps writes the pair as one JSON entry. Implementations that share a key, such as
	 * the ones keyed "Tapped on", would overwrite each other if passed to the same event.
	 */
	public interface Property extends Serializable {

		String getName();

		String getValue();

	}

	/**
	 * Owns the MixpanelAPI as an Optional, so every method can skip work when analytics is off.
	 * The lifecycle is onCreated, then any number of track or flushEvents calls, then onDestroy. A
	 * track before onCreated or after onDestroy drops the event without error.
	 */
	public static class TrackingSupport implements Trackable {

		/**
		 * Starts absent and is protected, so a subclass may also set it. Absent means the token is
		 * empty, onCreated has not run, or onDestroy has already run.
		 */
		protected Optional<MixpanelAPI> mixpanel = Optional.absent();

		@Override
		public void track(final Event event) {
			// Only the present case reads the event, and it must then be non-null; its params may
			// be null. The library queues the event, and flushEvents asks it to send the queue.
			if (mixpanel.isPresent()) {
				final String eventName = event.getName();
				final JSONObject props = event.getParams();
				log.debug("Posting event {} with params: {}", eventName, props);
				mixpanel.get().track(eventName, props);
			}
		}

		public void onCreated(final Context context) {
			// fromNullable turns createAPI's null for an empty token into absent, so an empty
			// token leaves tracking off instead of failing.
			mixpanel = Optional.fromNullable(createAPI(context));
		}

		public void onDestroy() {
			// The flush runs first because it needs the API that the next line clears; in the
			// reverse order, queued events would not be flushed here.
			flushEvents();
			mixpanel = Optional.absent();
		}

		/**
		 * Asks the library to send queued events now. It does nothing when no API is held.
		 */
		public void flushEvents() {
			if (mixpanel.isPresent()) {
				final MixpanelAPI mixpanelAPI = mixpanel.get();
				mixpanelAPI.flush();
			}
		}

		/**
		 * Returns the same Optional the class uses, so callers see absent before onCreated and
		 * after onDestroy.
		 */
		public Optional<MixpanelAPI> getMixpanel() {
			return mixpanel;
		}

	}

}
