/*
 * Builds and drives the app's settings screen. It inflates the preference tree from an XML
 * resource, attaches a click or change listener to each keyed row, and fills in summaries from the
 * current account, the app config and the favorite playlist. Most row listeners log an analytics
 * event through the inherited dispatcher, then open an activity, a dialog, a browser page or the
 * store. A static developer-mode flag is shared by every instance: tapping the version row enough
 * times sets it, and each fragment's observer, registered in onCreateView and removed in
 * onDestroyView, adds the debug preferences. Account changes are written into the default shared
 * preferences.
 */
package com.ralvera.android.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ActivityLaunchClickListener;
import com.ralvera.CurrentUser;
import com.ralvera.DebugPreferences;
import com.google.common.base.Supplier;
import com.ralvera.ObservableValue2;
import com.ralvera.ObservingPreferenceFragment;
import com.ralvera.utils.observers.Observer;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayStoreUtils;
import com.ralvera.Playlist;
import com.ralvera.PlaylistUpdateTask;
import com.ralvera.Playlist2;
import com.ralvera.ChatMapNavigator;
import com.ralvera.StringUtils2;
import com.ralvera.UiUtils;
import com.ralvera.SupportRequestDialogFragment;
import com.ralvera.ToastCountdownClickListener;
import com.ralvera.UserInfo;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.chats.BlockedChatsListActivity;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.android.ui.contacts.invite.InviteActivity;
import com.ralvera.android.ui.contacts.profile.CustomStatusActivity;
import com.ralvera.android.ui.wallet.activity.WalletActivity;
import com.ralvera.android.ui.wallet.activity.WalletSettingsActivity;
import com.ralvera.core.struct.PlaylistType;

public class SettingsFragment extends ObservingPreferenceFragment {

	/**
	 * Set to true only while onAccountChanged builds and applies its batch of edits, and back to
	 * false right after; nothing in this class reads it.
	 */
	public boolean savingPreferences;

	/**
	 * One observer per fragment instance, so each fragment registers and unregisters only itself
	 * on the shared flag.
	 */
	private final Observer<Boolean> developerModeObserver = new DeveloperModeObserver();
	/**
	 * Static and starting false, so once unlocked, developer mode stays on for every later
	 * SettingsFragment in the same process.
	 */
	private static final ObservableValue2<Boolean> developerModeFlag = ObservableValue2.create(false);

	// Adds the debug preferences once developer mode is switched on
	final class DeveloperModeObserver implements Observer<Boolean> {

		@Override
		public void handleUpdate(Boolean newValue) {
			// Wrapped because getPreferenceScreen returns null before any preferences have been
			// added.
			Optional<PreferenceScreen> screen = Optional.fromNullable(getPreferenceScreen());
			Optional<?> existingDebug = OptionalUtils.filterOptional(screen, Predicates.compose(OptionalUtils.isPresentPredicate, DebugPreferences.debugCategory));
			// Debug preferences are added only when the flag is true and no debug category is
			// found, so repeated true updates add no second copy; a false value never removes
			// them.
			if (newValue && !existingDebug.isPresent()) {
				DebugPreferences.addDebugPreferences(SettingsFragment.this, screen.get());
			}
		}

	}

	final class ProfileClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returning true from these listeners marks the click as handled.
			UiUtils.openMyProfile(getActivity());
			return true;
		}
	}

	final class ContactSupportListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The attempt is logged before the dialog opens, so it is counted even if nothing is
			// submitted.
			dispatcher.onEvent(AnalyticsEvents.ATTEMPTED_CONTACT_SUPPORT);
			SupportRequestDialogFragment.showUnsubmittedPurchaseDialog(getActivity());
			return true;
		}
	}

	final class LearnMoreListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.learnMoreTapped(Properties.LearnMoreTappedOn.SETTINGS_SCREEN));
			// The link comes from a string resource read through the navigator's context.
			WiperApplication.openInBrowser(Uri.parse(getNavigator().context.getResources().getString(R.string.settings_learn_more_link)));
			return true;
		}
	}

	/**
	 * The three invite listeners differ only in the method they log and how they invite: email and
	 * SMS open the invite screen in the matching contacts view, and the share option hands off to
	 * social sharing.
	 */
	final class EmailInviteListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.userInvited(Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, Properties.InvitationMethod.EMAIL));
			InviteActivity.start(getActivity(), Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_EMAIL);
			return true;
		}
	}

	final class SmsInviteListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.userInvited(Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, Properties.InvitationMethod.SMS));
			InviteActivity.start(getActivity(), Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_SMS);
			return true;
		}
	}

	final class ShareInviteListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.userInvited(Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, Properties.InvitationMethod.OTHER));
			UiUtils.inviteOnSocialNetwork(getActivity());
			return true;
		}
	}

	/**
	 * Logs the delete-account event, then lets the base listener launch DeleteAccountActivity_.
	 */
	final class DeleteAccountListener extends ActivityLaunchClickListener {

		public DeleteAccountListener() {
			// getActivity is read when the listener is built in setUpPreferences, so the fragment
			// must be attached by then.
			super(getActivity(), DeleteAccountActivity_.class);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.INITIATED_DELETE_ACCOUNT);
			return super.onPreferenceClick(preference);
		}

	}

	final class PublicPlaylistChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Optional<Playlist> favorite = getFavoritePlaylist();
			if (favorite.isPresent()) {
				Playlist playlist = favorite.get();
				// The switch means public, so its value is inverted to get the private flag;
				// turning the switch on gives isPrivate false.
				boolean newPrivate = !((Boolean) newValue).booleanValue();
				// The flag is set on the playlist's own data object, which is then passed to an
				// update task queued on the playlist's handle.
				Playlist2 data = playlist.data;
				data.isPrivate = newPrivate;
				playlist.handle.execute(new PlaylistUpdateTask(playlist, data));
				return true;
			} else {
				// With no favorite playlist, for example when there is no session, the change is
				// rejected and the switch keeps its old state.
				return false;
			}
		}
	}

	final class BlockedChatsListener extends ActivityLaunchClickListener {
		public BlockedChatsListener() {
			super(getActivity(), BlockedChatsListActivity.class);
		}
	}

	final class DeveloperUnlockListener extends ToastCountdownClickListener {
		public DeveloperUnlockListener() {
			// The base class gets its context through a supplier, so each toast uses whatever
			// activity the fragment has at that moment.
			super(new Supplier<Context>() { @Override public Context get() { return SettingsFragment.this.getActivity(); } });
		}

		@Override
		public void onClicked(Preference preference, int totalClickCount) {
			// Once developer mode is on, taps are ignored, so no further countdown toasts appear.
			if (!developerModeFlag.value) {
				super.onClicked(preference, totalClickCount);
			}
		}

		@Override
		public void onConfirmed() {
			showToast("Developer settings unlocked! Scroll down to find new stuff.");
			// Setting the shared flag notifies every registered observer, and each one adds the
			// debug preferences to its screen.
			developerModeFlag.set(true);
		}
	}

	final class ManageSubscriptionListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			dispatcher.onEvent(AnalyticsEvents.TAPPED_MANAGE_SUBSCRIPTION);
			ChatMapNavigator settings = getNavigator();
			Context context = settings.context;
			String packageName = context.getPackageName();
			// Opens the app's store page, in the Play Store app when available
			Uri uri = Uri.parse(new StringBuilder()
				.append(PlayStoreUtils.hasPlayStore(context) ? "market://" : "http://play.google.com/store/")
				.append("details?id=").append(packageName).toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets the view intent start from a context that may not be an activity, and
			// NEW_DOCUMENT opens it as a separate document.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			context.startActivity(intent);
			return true;
		}
	}

	final class BuySubscriptionListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			getNavigator().navigateToPremiumDescription(false);
			return true;
		}
	}

	/**
	 * A plain launcher with no analytics event, used for rows that only open a screen.
	 */
	private Preference.OnPreferenceClickListener createActivityLauncher(Class<? extends Activity> activityClass) {
		return new ActivityLaunchClickListener(getActivity(), activityClass);
	}

	private static String buildVersionSummary(UserInfo config) {
		// A versionName of 2.3.1 with versionCode 231 gives "2.3.1 (231)".
		return config.versionName + " (" + config.versionCode + ")";
	}

	private static Optional<Playlist> getFavoritePlaylist() {
		WiperClient2 session = WiperApplication.getInstance().getCurrentSession();
		// Absent when there is no current session; otherwise whatever the playlist manager finds
		// for the favorite type.
		return session == null ? Optional.<Playlist>absent() : session.playlistService.playlistManager.findPlaylist(PlaylistType.favorite);
	}

	@Override
	public void setUpPreferences() {
		// The tree must be inflated before the findPreference calls below, and updateAllSummaries
		// needs the version and contact_support rows to exist.
		addPreferencesFromResource(R.xml.settings);
		updateAllSummaries();

		PreferenceScreen screen = getPreferenceScreen();
		// Each lookup assumes its key exists in R.xml.settings; a missing key makes findPreference
		// return null and this call throw.
		screen.findPreference("profile").setOnPreferenceClickListener(new ProfileClickListener());
		screen.findPreference("contact_support").setOnPreferenceClickListener(new ContactSupportListener());
		screen.findPreference("learn_more").setOnPreferenceClickListener(new LearnMoreListener());
		screen.findPreference("tell_a_friend_email").setOnPreferenceClickListener(new EmailInviteListener());
		screen.findPreference("tell_a_friend_sms").setOnPreferenceClickListener(new SmsInviteListener());
		screen.findPreference("tell_a_friend_social").setOnPreferenceClickListener(new ShareInviteListener());
		screen.findPreference("location").setOnPreferenceClickListener(createActivityLauncher(CustomStatusActivity.class));
		screen.findPreference("save_media").setOnPreferenceClickListener(createActivityLauncher(SaveMediaSettingsActivity.class));
		screen.findPreference("wallet").setOnPreferenceClickListener(createActivityLauncher(WalletActivity.class));
		screen.findPreference("wallet_settings").setOnPreferenceClickListener(createActivityLauncher(WalletSettingsActivity.class));
		screen.findPreference("delete_account").setOnPreferenceClickListener(new DeleteAccountListener());
		screen.findPreference("public_playlist").setOnPreferenceChangeListener(new PublicPlaylistChangeListener());
		screen.findPreference("blocked_users").setOnPreferenceClickListener(new BlockedChatsListener());
		// This is only a starting listener. updateSummary replaces it with the manage or buy
		// listener, depending on whether the account has a subscription.
		screen.findPreference("manage_subscription").setOnPreferenceClickListener(new BuySubscriptionListener());

		UserInfo config = WiperApplication.getInstance().getConfig();
		// The version-tap unlock is wired only in debug or developer configurations.
		if (config.debugMode || config.developer) {
			screen.findPreference("version").setOnPreferenceClickListener(new DeveloperUnlockListener());
		}

		// Base setup runs only after every listener has been attached.
		super.setUpPreferences();
	}

	@Override
	public void updateSummary(Preference preference) {
		// The location row shows the account's custom status, but only when an account is present.
		if (preference != null && StringUtils2.areEqual(preference.getKey(), "location") && account.isPresent()) {
			preference.setSummary(account.get().getPresence().customStatus);

		} else if (preference instanceof SwitchPreference && StringUtils2.areEqual(preference.getKey(), "public_playlist")) {
			Optional<Playlist> playlistOpt = getFavoritePlaylist();
			// With no favorite playlist the switch shows public; a present playlist with isPrivate
			// true shows unchecked.
			boolean isPublic = !playlistOpt.isPresent() || !playlistOpt.get().data.isPrivate;
			((SwitchPreference) preference).setChecked(isPublic);
		} else if (preference != null && StringUtils2.areEqual(preference.getKey(), "manage_subscription") && account.isPresent()) {
			// An account with a subscription gets the store page to manage it. Otherwise
			// the row offers buying one instead.
			if (account.get().hasSubscriptionPeriod()) {
				preference.setTitle(R.string.manage_subscription);
				preference.setOnPreferenceClickListener(new ManageSubscriptionListener());
			} else {
				preference.setTitle(R.string.buy_subscription);
				preference.setOnPreferenceClickListener(new BuySubscriptionListener());
			}
		} else {
			// Any other preference, and the location or subscription rows when no account is
			// present, get the base class's summary handling.
			super.updateSummary(preference);
		}
	}

	@Override
	public final void onAccountChanged(CurrentUser newAccount) {
		// The callback can arrive while the fragment is detached, and then nothing is written.
		Activity activity = getActivity();
		if (activity != null) {
			UserInfo config = WiperApplication.getInstance().getConfig();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			savingPreferences = true;
			// apply writes to disk asynchronously. automatic_location is always reset to false,
			// and manage_subscription stores whether the account has a subscription period.
			prefs.edit()
				.putBoolean("automatic_location", false)
				.putString("location", newAccount.getPresence().customStatus)
				.putString("version", buildVersionSummary(config))
				.putBoolean("manage_subscription", newAccount.hasSubscriptionPeriod())
				.apply();
			savingPreferences = false;
		}
	}

	@Override
	public void updateAllSummaries() {
		// The base pass runs first, so the version and contact_support summaries set below
		// override whatever it wrote.
		super.updateAllSummaries();

		UserInfo config = WiperApplication.getInstance().getConfig();
		findPreference("version").setSummary(buildVersionSummary(config));
		findPreference("contact_support").setSummary(getResources().getString(R.string.contact_support));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ensureInitialized();
		// Registration here is paired with removal in onDestroyView, so the static flag holds this
		// observer only while the view exists.
		ObservableValue2.observe(developerModeFlag, developerModeObserver);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The cast assumes the base layout holds a ListView with android.R.id.list.
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		// Removes the divider lines between rows.
		listView.setDivider(null);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The observer is removed before the base teardown, so a later flag change cannot reach
		// this fragment's screen while it is being destroyed.
		developerModeFlag.removeObserver(developerModeObserver);
		super.onDestroyView();
	}

}
