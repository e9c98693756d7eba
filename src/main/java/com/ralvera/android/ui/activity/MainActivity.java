package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.GcmTokenProvider;
import com.ralvera.PlayServicesUtil;
import com.ralvera.android.app.notification.WiperConnectionService;
import com.ralvera.android.app.notification.WiperConnectionService_;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.ui.UIConstants;
import com.ralvera.android.ui.activity.base.FragmentPagerAdapter;
import com.ralvera.android.ui.activity.base.WiperActivityWithTabs;
import com.ralvera.android.ui.activity.onboarding.OnBoardingActivity;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.ui.fragment.MessagesFragment;
import com.ralvera.android.ui.fragment.SettingsFragment;
import com.ralvera.android.ui.fragment.SharingFragment;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.widget.TabView;
import com.ralvera.android.utils.UiThreadObserver;
import com.ralvera.android.utils.countries.LanguageSupportUtils;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.client.WiperClient;
import com.ralvera.client.chat.Chats;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;
import com.ralvera.utils.observers.Observers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class MainActivity extends WiperActivityWithTabs
{

  private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

  public enum TabType
  {
    MESSAGES(R.drawable.ic_tab_messages), CONTACTS(R.drawable.ic_tab_contacts), SHARING(R.drawable.ic_tab_share), SETTINGS(
        R.drawable.ic_tab_settings);

    public final int iconResId;

    private TabType(int iconResId)
    {
      this.iconResId = iconResId;
    }
  }

  private static final AtomicReference<MainActivity> instance = new AtomicReference<MainActivity>();

  protected ActivityManager activityManager;

  private FragmentAdapter fragmentAdapter;

  private boolean linkActivation;

  private final SearchHandler searchHandler = new SearchHandler();

  protected ViewPager viewPager;

  private List<TabType> tabs;
  private final Map<TabType, TabView> tabViews = Maps.newHashMap();
  private final Observer<Chats> unreadChatsListener = Observers.transform(new UnreadChatsListener(),
      Chats.getUnreadMessagesCount);

  private Optional<Uri> navigationUri = Optional.absent();

  //
  // Public static methods
  //

  public static void actionStart(Context context)
  {
    actionStart(context, null);
  }

  public static void actionStart(Context context, Uri contentUri)
  {
    context.startActivity(startIntent(context, contentUri));
  }

  public static Intent startIntent(Context context, Uri contentUri)
  {
    // A content URI starts a plain launch; without one, CLEAR_TOP plus SINGLE_TOP reuses an
    // existing instance through onNewIntent instead of stacking a new one.
    Intent intent =
        MainActivity_.intent(context)
            .flags(contentUri != null ? 0 : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    if (contentUri != null)
    {
      intent.setData(contentUri);
    }

    return intent;
  }

  //
  // Activity overrides
  //

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    tabs = Lists.newArrayList(Arrays.asList(TabType.values()));
    if (LanguageSupportUtils.isRTL(this))
    {
      Collections.reverse(tabs);
    }

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayOptions(0);

    fragmentAdapter = new FragmentAdapter(getFragmentManager());

    // Only one instance is kept; a later one hands its intent over to it and finishes
    if (instance.compareAndSet(null, this))
    {
      linkActivation = false;
    }
    else
    {
      MainActivity old = instance.get();
      // navigationUri is still absent at this point in onCreate, so the old instance keeps its own
      // pending link unless a URI was set earlier.
      if (navigationUri.isPresent())
      {
        // only transfer URI
        old.navigationUri = navigationUri;
      }
      old.setIntent(getIntent());
      // activityManager is not assigned in the code shown here, so this line depends on the base
      // class or generated subclass setting it before onCreate.
      activityManager.moveTaskToFront(old.getTaskId(), 0);
      linkActivation = true;
      finish();
    }

    Optional<WiperConnectionService.Connection> connection =
        WiperApplication.getInstance().getConnectionServiceConnection();
    if (connection.isPresent())
    {
      WiperConnectionService_.rebind(connection.get(), getApplicationContext());
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // A new intent without data keeps any URI already pending rather than clearing it.
    navigationUri = Optional.fromNullable(intent.getData()).or(navigationUri);
    log.debug("new uri: {}", navigationUri.orNull());

    // The extra is removed after use so a redelivery of the same intent does not stop the player
    // again.
    if (intent.getBooleanExtra("stopPlayer", false))
    {
      TrackableMediaPlayer.getInstance(this).stop();
      intent.removeExtra("stopPlayer");
    }

    handlePendingLink();
  }

  @Override
  protected void onDestroy()
  {
    // Clears the slot only if it still holds this activity, so a finishing duplicate never
    // unregisters the live instance.
    instance.compareAndSet(this, null);
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // A null client means the user is not logged in; links stay pending until onLoginResult.
    WiperClient client = WiperApplication.getInstance().getWiperClient();
    if (client != null)
    {
      handlePendingLink();
      Chats chats = client.getChats();
      chats.addObserver(unreadChatsListener);
      updateMessagesTabCounter(chats.getUnreadMessagesCount());
    }
  }

  @Override
  protected void onPause()
  {
    WiperClient client = WiperApplication.getInstance().getWiperClient();
    if (client != null)
    {
      // Mirrors the registration in onResume so the observer is attached only while the activity
      // is in the foreground.
      client.getChats().removeObserver(unreadChatsListener);
    }
    super.onPause();
  }

  /**
   * Runs on every onStart; a handed-over duplicate does nothing because it is already finishing.
   */
  protected void initialize()
  {
    if (!linkActivation)
    {
      WiperClient client = WiperApplication.getInstance().getWiperClient();
      log.info("On initialize ralvera client instance was {}", client);
      if (client == null)
      {
        log.info("Launching login activity");
        // Replays the launch intent so its URI is recorded before login, then handled after a
        // successful result.
        onNewIntent(getIntent());
        OnBoardingActivity.actionStartForResult(this, UIConstants.LOGIN_REQUEST_CODE);
      }
      else
      {
        initializeTabs();
        handlePendingLink();
        if (LanguageSupportUtils.isRTL(this))
        {
          // Tabs are reversed for RTL, so the last page is the first logical tab, MESSAGES.
          viewPager.setCurrentItem(tabs.size() - 1);
        }
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    initialize();
  }

  protected void onLoginResult(int resultCode)
  {
    if (resultCode == RESULT_OK)
    {
      initializeTabs();

      GcmTokenProvider gcmController = WiperApplication.getInstance().getGcmController();
      if (!gcmController.isAvailable())
      {
        PlayServicesUtil.getErrorDialog(this, gcmController.playServicesStatus).show();
      }

      handlePendingLink();
    }
  }

  /**
   * Consumes the pending URI once: it is cleared before dispatch so a re-entrant call cannot
   * handle it twice. Nothing happens without a logged-in client.
   */
  private void handlePendingLink()
  {
    WiperApplication app = WiperApplication.getInstance();

    WiperClient wiperClient = app.getWiperClient();
    if (navigationUri.isPresent() && wiperClient != null)
    {
      WiperNotificationService wiperNotificationService = app.getNotificationServiceConnection().getBinding();
      if (wiperNotificationService != null)
      {
        wiperNotificationService.dismissAll();
      }

      Uri uri = navigationUri.get();
      navigationUri = Optional.absent();
      app.getNavigationController().handleLink(uri.toString());
    }
  }

  //
  // WiperActivityWithTabs overrides
  //

  @Override
  protected void addTabs(ActionBar bar)
  {
    // Keeps every tab's fragment alive so switching tabs never recreates them.
    viewPager.setOffscreenPageLimit(TabType.values().length);
    viewPager.setAdapter(fragmentAdapter);

    for (TabType type : tabs)
    {
      TabView tabView = TabView.build(this);
      tabView.bind(type);
      tabViews.put(type, tabView);

      ActionBar.Tab tab =
          bar.newTab().setCustomView(tabView).setTabListener(new TabHandler(type, indexOfTab(type)));

      bar.addTab(tab);
    }
    viewPager.setOnPageChangeListener(new PagerListener());

    WiperClient client = WiperApplication.getInstance().getWiperClient();
    if (client != null)
    {
      // The initial badge uses the unread chats count, while onResume and the observer use the
      // unread messages count.
      updateMessagesTabCounter(client.getChats().getUnreadChatsCount());
    }
  }

  @Override
  protected void invalidateTabs()
  {
    viewPager.setCurrentItem(getActionBar().getSelectedNavigationIndex());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.menu_search);
    searchHandler.install(item, this, fragmentAdapter, this);
    return super.onCreateOptionsMenu(menu);
  }

  //
  // Helpers
  //

  public TabType tabAtIndex(int index)
  {
    // Returns null for out-of-range indexes, including -1.
    return index < tabs.size() && index >= 0 ? tabs.get(index) : null;
  }

  private int indexOfTab(TabType type)
  {
    for (int i = 0; i < tabs.size(); i++)
    {
      if (tabs.get(i) == type)
      {
        return i;
      }
    }
    // -1 means the type is not in the list; with all enum values present this does not happen.
    return -1;
  }

  private void updateMessagesTabCounter(int unreadCount)
  {
    TabView messagesTab = tabViews.get(TabType.MESSAGES);
    if (messagesTab != null)
    {
      messagesTab.update(unreadCount);
    }
  }

  //
  // Public static
  //

  public static AtomicReference<MainActivity> getInstance()
  {
    return instance;
  }

  //
  // Public API
  //

  public Optional<Uri> getNavigationUri()
  {
    return navigationUri;
  }

  public SearchHandler getSearchHandler()
  {
    return searchHandler;
  }

  public List<TabType> getTabs()
  {
    return tabs;
  }

  //
  // Nested types
  //

  private class TabHandler implements ActionBar.TabListener
  {
    private @NonNull
    final TabType type;

    private final int index;

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
      if (viewPager.getCurrentItem() != index)
      {
        // Scrolling is not animated while the adapter switches search mode, so the jump is
        // immediate.
        viewPager.setCurrentItem(index, !fragmentAdapter.isChangingMode());
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
      CodeStyle.noop();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
      onTabSelected(tab, ft);
    }

    public TabHandler(@NonNull TabType type, int index)
    {
      if (type == null)
      {
        throw new NullPointerException("type");
      }
      this.type = type;
      this.index = index;
    }
  }

  private class UnreadChatsListener extends UiThreadObserver<Integer>
  {
    @Override
    public void onUpdate(Integer value)
    {
      updateMessagesTabCounter(value);
    }
  }

  public class FragmentAdapter extends FragmentPagerAdapter implements Filterable
  {
    private boolean changingMode;

    public FragmentAdapter(FragmentManager fm)
    {
      super(fm);
    }

    //
    // PagerAdapter overrides
    //

    @Override
    public FilterableAdapter getAdapter()
    {
      // In search mode the pager shows one page, so the filter target is the fragment remembered
      // at searchFragment rather than the current item.
      int index = isSearchMode() ? searchFragment : viewPager.getCurrentItem();
      Fragment fragment = getFragment(index);
      // Null when the fragment has no filterable adapter or is not yet attached.
      return fragment instanceof Filterable ? ((Filterable) fragment).getAdapter() : null;
    }

    @Override
    public Fragment getItem(int position)
    {
      Fragment result = null;
      TabType type = tabAtIndex(position);
      // A switch on a null enum throws NullPointerException, so position must be within the tab
      // list.
      switch (type)
      {
      case MESSAGES:
        result = MessagesFragment.build();
        break;

      case CONTACTS:
        result = ContactsFragment.build();
        break;

      case SHARING:
        result = SharingFragment.build();
        break;

      case SETTINGS:
        result = new SettingsFragment();
        break;

      default:
        break;
      }
      return result;
    }

    @Override
    public int getCount()
    {
      // Search mode collapses the pager to a single page holding the fragment that was current
      // when search began.
      return isSearchMode() ? 1 : TabType.values().length;
    }

    @Override
    public int getItemPosition(Object object)
    {
      // Lets notifyDataSetChanged keep the selected or searched fragment and mark all others
      // POSITION_NONE so they are dropped.
      Fragment selected = getFragment(viewPager.getCurrentItem());
      if (isSearchMode() && object == getFragment(searchFragment))
      {
        return 0;
      }
      else if (object == selected)
      {
        if (selected instanceof MessagesFragment)
        {
          return indexOfTab(TabType.MESSAGES);
        }
        else if (selected instanceof ContactsFragment)
        {
          return indexOfTab(TabType.CONTACTS);
        }
        else if (selected instanceof SharingFragment)
        {
          return indexOfTab(TabType.SHARING);
        }
        else if (selected instanceof SettingsFragment)
        {
          return indexOfTab(TabType.SETTINGS);
        }
      }

      return POSITION_NONE;
    }

    private Fragment getFragment(int index)
    {
      // Looks fragments up by the tag the pager adapter gives them, based on the pager id and item
      // id.
      return getFragmentManager().findFragmentByTag(
          getFragmentName(viewPager.getId(), getItemId(index)));
    }

    //
    // Search mode
    //

    private int searchFragment = -1;

    public void setSearchMode(boolean searchMode)
    {
      if (isSearchMode() != searchMode)
      {
        // changingMode stays true while the pager is rebuilt, so tab selections fired meanwhile
        // switch pages without animation.
        changingMode = true;
        // -1 leaves search mode; otherwise the current page becomes the single search page.
        int index = searchMode ? viewPager.getCurrentItem() : -1;
        if (searchFragment != index)
        {
          searchFragment = index;
          notifyDataSetChanged();
          updateNavigation();
          invalidateOptionsMenu();
        }
        changingMode = false;
      }
    }

    public boolean isSearchMode()
    {
      return searchFragment >= 0;
    }

    public int getSearchFragmentIndex()
    {
      return searchFragment;
    }

    private void updateNavigation()
    {
      ActionBar actionBar = getActionBar();
      // Tabs are hidden during search and restored afterwards; the mode is changed only when it
      // differs.
      if (isSearchMode())
      {
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD)
        {
          actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
      }
      else if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
      {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      }
    }

    public boolean isChangingMode()
    {
      return changingMode;
    }
  }

  private class PagerListener implements ViewPager.OnPageChangeListener
  {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
      CodeStyle.noop();
    }

    @Override
    public void onPageSelected(int position)
    {
      ActionBar actionBar = getActionBar();
      // Skips syncing the tab bar while in search mode or while tabs are hidden, where the page
      // position does not match a tab.
      if (!fragmentAdapter.isSearchMode() && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
      {
        actionBar.setSelectedNavigationItem(position);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
      CodeStyle.noop();
    }
  }

}
