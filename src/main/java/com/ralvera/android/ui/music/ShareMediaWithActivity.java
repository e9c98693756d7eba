/*
 * Tabbed picker with chat and group tabs for choosing where tracks are shared. start() launches
 * the view-binding subclass with the screen type and track list as extras. TabsFactory gives each
 * tab its icon, label, action-bar title, fragment and search handler. Pressing back first
 * refreshes the visible tab's fragment when it is Refreshable, then lets the parent handle back.
 */
package com.ralvera.android.ui.music;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.ChatsFragment2;
import com.ralvera.ForwardTracksFragment;
import com.ralvera.OptionalUtils;
import com.ralvera.Refreshable;
import com.ralvera.SearchHandler;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.invite.TabFragmentsActivity;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;

public class ShareMediaWithActivity extends TabFragmentsActivity {

  /**
   * Starts ShareMediaWithActivity_, not this class, so its views get bound; the extras keep the
   * key strings shown.
   */
  public static void start(Activity activity, Properties.SongStartedFrom startedFrom, ArrayList<MediaItem> tracks) {
    activity.startActivity(new Intent(activity, ShareMediaWithActivity_.class)
        .putExtra("com.ralvera.android.screenType", startedFrom)
        .putExtra("com.ralvera.android.tunesTrackList", tracks)
    );
  }

  @Override
  public final ImmutableList<TabPage> createTabs() {
    // Tab order is chats first, then groups.
    return ImmutableList.<TabPage>of(TabsFactory.CHATS, TabsFactory.GROUPS);
  }

  @Override
  public void onBackPressed() {
    // The Optional holds at most one value, so the loop refreshes the fragment at most once and
    // skips it when the Optional is absent.
    int currentPage = viewPager.getCurrentItem();
    Fragment fragment = tabAdapter.getFragmentAt(currentPage);
    for (Refreshable refreshable : OptionalUtils.keepNullableType(fragment, Refreshable.class).asSet()) {
      refreshable.refresh();
    }
    super.onBackPressed();
  }

  enum TabsFactory implements TabPage {

    /**
     * Constructor arguments are icon, label, then action-bar title; both tabs share one icon.
     */
    CHATS(R.drawable.ic_tab_contacts, R.string.chats, R.string.select_a_chat) {
      @Override
      public final Fragment createFragment() {
        return new ChatsFragment2();
      }

      @Override
      public final Optional<SearchHandler> getSearchHandler(Fragment fragment) {
        // A null fragment or one of another type yields absent, leaving that tab without a search
        // handler.
        return ChatsFragment2.class.isInstance(fragment)
               ? Optional.of(((ChatsFragment2) fragment).searchHandler)
               : Optional.<SearchHandler>absent();
      }
    },
    GROUPS(R.drawable.ic_tab_contacts, R.string.groups, R.string.select_a_group) {
      @Override
      public final Fragment createFragment() {
        return new ForwardTracksFragment();
      }

      @Override
      public final Optional<SearchHandler> getSearchHandler(Fragment fragment) {
        // The groups tab uses the fragment's syncRegistry field as its search handler.
        return ForwardTracksFragment.class.isInstance(fragment)
               ? Optional.of(((ForwardTracksFragment) fragment).syncRegistry)
               : Optional.<SearchHandler>absent();
      }
    };

    private final int actionBarTitle;
    private final int label;
    private final int icon;

    TabsFactory(int icon, int label, int actionBarTitle) {
      this.icon = icon;
      this.label = label;
      this.actionBarTitle = actionBarTitle;
    }

    @Override
    public int getActionBarTitle() {
      return actionBarTitle;
    }

    @Override
    public int getIcon() {
      return icon;
    }

    @Override
    public int getLabel() {
      return label;
    }
  }


}
