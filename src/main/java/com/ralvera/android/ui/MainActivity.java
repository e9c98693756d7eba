/*
 * Main tabbed screen with one page per MainActivityTab, showing chat and group unread counts as
 * tab badges. A static AtomicReference keeps one registered instance; a later onCreate hands its
 * intent to that instance, brings its task to the front and finishes. While resumed, the activity
 * observes a combined chat-manager and account-store observable to refresh the badges, and onPause
 * drops that subscription. tabAdapter stays null until initialize runs, and initialize builds it
 * before calling setupTabs.
 */
package com.ralvera.android.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.AccountStore2;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ChatManager;
import com.ralvera.ChatsListFragment;
import com.ralvera.ContactsFragment2;
import com.ralvera.ErrorReporter;
import com.ralvera.GcmTokenProvider;
import com.ralvera.GenreFragment;
import com.ralvera.GroupsListFragment;
import com.ralvera.MusicSearchHandler;
import com.ralvera.MusicTabsFragment;
import com.ralvera.utils.observers.Observer;
import com.ralvera.ObservableCombiner;
import com.ralvera.PlayServicesUtil;
import com.ralvera.SearchHandler;
import com.ralvera.TabPagerAdapter;
import com.ralvera.ValueListener;
import com.ralvera.WiperClient;
import com.ralvera.WiperClient2;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.settings.MoreGridFragment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class MainActivity extends AbstractToolbarActivity {


	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Holds the first live instance; onDestroy clears it only when it still holds that same
	 * instance.
	 */
	private static final AtomicReference<MainActivity> currentInstance = new AtomicReference<MainActivity>();

	public final SearchHandler searchDelegate = new MusicSearchHandler();

	private TabsAdapter tabAdapter;

	protected ActivityManager activityManager;

	/**
	 * The activity is held weakly, so the combined observable holding this observer does not keep
	 * a destroyed activity reachable.
	 */
	private final Observer<ImmutablePair<ChatManager, AccountStore2>> tabObserver = new WeakActivityObserver(this);
	/**
	 * Present only from an onResume that found a session until the next onPause.
	 */
	private Optional<ObservableCombiner.Combined<ChatManager, AccountStore2>> tabSubscription = Optional.absent();

	/**
	 * Selected on the next resume when the intent names no tab, then cleared.
	 */
	protected MainActivityTab pendingTab;
	public Optional<Uri> pendingUri = Optional.absent();

	/**
	 * Does nothing until the pager uses this adapter. The switch is posted to this thread's
	 * handler, so it runs after the current callback returns.
	 */
	private void selectTab(final MainActivityTab tab) {
		if (viewPager.getAdapter() == tabAdapter) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(tabAdapter.indexOf(tab));
				}
			});
		}
	}


	private void setTabUnreadCount(MainActivityTab tab, int count) {
		// indexOf gives the page position, which is also the tab position because setupTabs adds
		// tabs in item order.
		tabAdapter.updateIndicator(tabAdapter.indexOf(tab), count);
	}


	/**
	 * Returns the reference itself, so callers can read it or compare-and-set it.
	 */
	public static AtomicReference<MainActivity> getInstance() {
		return currentInstance;
	}


	@Override
	public final void setTabLayoutVisible(boolean visible) {
		super.setTabLayoutVisible(visible);

		final Fragment currentFragment = getPagerAdapter().getFragmentAt(viewPager.getCurrentItem());
		// The switcher follows the tab layout's visibility only when MUSIC is the current page and
		// its fragment is a MusicTabsFragment.
		final boolean musicTabsVisible = getPagerAdapter().getTab(viewPager.getCurrentItem()) == MainActivityTab.MUSIC;
		if (musicTabsVisible && currentFragment instanceof MusicTabsFragment) {
			((MusicTabsFragment) currentFragment).setSwitcherVisible(visible);
		}
	}


	@Override
	public final SearchHandler getSearchHandler() {
		return searchDelegate;
	}


	@Override
	public final TabPagerAdapter getPagerAdapter() {
		return tabAdapter;
	}


	protected final void initialize() {
		final WiperClient client = WiperApplication.getInstance().getCurrentSession();
		LOG.info("On initialize ralvera client instance was {}", client);
		tabAdapter = new TabsAdapter(this, viewPager);

		// The limit equals the page count, so no tab fragment is torn down when the user pages
		// away from it.
		viewPager.setOffscreenPageLimit(tabAdapter.getCount());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				MainActivity.this.getSupportActionBar().setTitle(tabAdapter.getTab(position).getLabel());
			}
		});

		super.setupTabs();

		// The session connects only after the tabs exist; with no session the tabs are still
		// built.
		if (client != null) {
			client.connect();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.debug("Activity started with intent: {}", getIntent());

		// If another instance is already registered, this one copies its pending URI over,
		// forwards its intent, moves the old task to the front and finishes itself.
		if (!currentInstance.compareAndSet(null, this)) {
			final MainActivity oldInstance = currentInstance.get();
			if (pendingUri.isPresent()) {
				oldInstance.pendingUri = pendingUri;
			}
			oldInstance.onNewIntent(getIntent());
			activityManager.moveTaskToFront(oldInstance.getTaskId(), 0);
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		// Only a successful compare clears the slot, so a duplicate that finished early cannot
		// unregister the live instance.
		currentInstance.compareAndSet(this, null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is swallowed so no menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Detaches and disposes the combined observable so that no badge update reaches the paused
		// activity.
		for (ObservableCombiner.Combined<ChatManager, AccountStore2> tabAct : tabSubscription.asSet()) {
			tabAct.removeObserver(tabObserver);
			tabAct.dispose();
		}
		tabSubscription = Optional.absent();

		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();

		GcmTokenProvider gcmTokenProvider = WiperApplication.getInstance().gcmTokenProvider;
		// When Play Services is unavailable, a user-recoverable status shows its error dialog; any
		// other status is logged and reported as an IllegalStateException.
		if(!gcmTokenProvider.isAvailable()) {
			int status = gcmTokenProvider.playServicesStatus;
			if(PlayServicesUtil.isUserRecoverable(status)) {
				PlayServicesUtil.getErrorDialog(this, status).show();
			} else {
				String msg = "GCM Availability error: " + PlayServicesUtil.getErrorString(status);

				GcmTokenProvider.logger.error(msg);
				ErrorReporter.report(new IllegalStateException(msg));
			}
		}

		final Intent intent = getIntent();
		// openChat wins over openGroups, which wins over pendingTab. Each extra is removed so that
		// a later resume with the same intent does not select the tab again.
		if (intent.getBooleanExtra("openChat", false)) {
			intent.removeExtra("openChat");
			selectTab(MainActivityTab.CHATS);
		} else if (intent.getBooleanExtra("openGroups", false)) {
			intent.removeExtra("openGroups");
			selectTab(MainActivityTab.GROUPS);
		} else if (pendingTab != null) {
			selectTab(pendingTab);
			pendingTab = null;
		}

		// Badges are first set from the current counts, then kept current by the combined observer
		// registered below.
		final WiperClient2 client = WiperApplication.getInstance().ensureSession(this);
		if (client != null) {
			ChatManager chatManager = client.chatManager;
			AccountStore2 accountStore = client.accountStore;
			setTabUnreadCount(MainActivityTab.CHATS, chatManager.countAllMessages());
			setTabUnreadCount(MainActivityTab.GROUPS, accountStore.getUnreadCount());

			final ObservableCombiner.Combined<ChatManager, AccountStore2> tabAct
					= ObservableCombiner.combine(chatManager, accountStore);
			tabAct.addObserver(tabObserver);
			tabSubscription = Optional.of(tabAct);
		}
	}




	final class TabsAdapter extends TabPagerAdapter<MainActivityTab> {

		/**
		 * Tab order follows the enum's declaration order.
		 */
		private final ImmutableList<MainActivityTab> tabs = ImmutableList.copyOf(MainActivityTab.values());

		public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
			super(activity, pager);
		}


		/**
		 * Returns null for any tab not listed in the switch.
		 */
		@Override
		public final Fragment createFragment(int position) {

			final MainActivityTab item = getTab(position);

			Fragment result = null;
			switch (item) {
				case CHATS:
					result = ChatsListFragment.newInstance();
					break;
				case GROUPS:
					result = GroupsListFragment.newInstance();
					break;
				case CONTACTS:
					result = ContactsFragment2.newInstance();
					break;
				case MUSIC:
					result = MusicTabsFragment.create();
					break;
				case VIDEO:
					result = GenreFragment.newInstance();
					break;
				case MORE:
					result = MoreGridFragment.newInstance();
					break;
			}

			return result;
		}


		/**
		 * In selection mode, swiping and the tab strip are turned off, so the page cannot change
		 * until selection ends.
		 */
		@Override
		public final void updateSelectionState(boolean selected) {
			setPagingEnabled(!selected);
			setTabLayoutVisible(!selected);
			super.updateSelectionState(selected);
		}


		@Override
		public final ImmutableList<MainActivityTab> getItems() {
			return tabs;
		}


		/**
		 * Only records an analytics event for the selected tab, and only when that tab has a
		 * search type; a null tab records nothing.
		 */
		public final void openSearch() {

			final AbstractToolbarActivity activity = MainActivity.this;
			final MainActivityTab currentItem = getTab(selectedPosition);

			if (currentItem != null) {
				if (currentItem.getSearchType().isPresent()) {
					activity.trackEvent(AnalyticsEvents.eventForTab(currentItem));
				}
			}

		}


	}



	static final class WeakActivityObserver extends ValueListener<ImmutablePair<ChatManager, AccountStore2>> {

		private final WeakReference<MainActivity> activityRef;

		public WeakActivityObserver(MainActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}


		@Override
		public void deliver(ImmutablePair<ChatManager, AccountStore2> pair) {
			// Once the activity has been collected, the update is dropped.
			final MainActivity activity = activityRef.get();
			if (activity != null) {
				activity.setTabUnreadCount(MainActivityTab.CHATS, pair.left.countAllMessages());
				activity.setTabUnreadCount(MainActivityTab.GROUPS, pair.right.getUnreadCount());
			}
		}

	}

}
