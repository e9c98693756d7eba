/*
 * Shows a single group chat and handles its options menu on top of GroupChatFragment. As in the
 * chats list, onCreate installs this fragment's ViewInjector, registers it and enables the menu
 * before super.onCreate, then restores the previous injector. After the view is created,
 * onViewChanged binds the message list, refresh layout and empty pane from rootView, then starts
 * the chat through initializeChat. The menu items wipe the chat, toggle its archived state, mute
 * or unmute it, show group info or leave the group.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.client.contact.status.ConversationStatus;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class GroupChatFragment2 extends GroupChatFragment implements ViewFinder, InjectionTarget {
  private static final Logger log = LoggerFactory.getLogger(GroupChatFragment2.class);

  public static GroupChatFragment2.Builder builder() {
    return new GroupChatFragment2.Builder();
  }

  private final ViewInjector lifecycleDelegate = new ViewInjector();

  private View rootView;

  /**
   * build() creates this subclass with the collected arguments but types it as GroupChatFragment.
   */
  public static final class Builder extends FragmentBuilder<GroupChatFragment2.Builder, GroupChatFragment> {
        /** The generated fragment with the arguments set so far. */
        @Override
        public GroupChatFragment build() {
            GroupChatFragment2 fragment = new GroupChatFragment2();
            fragment.setArguments(args);
            return fragment;
        }
    }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // Falls back to inflating fragment_group_chat when the base class returns no view, so that
    // rootView is set for findViewById.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_group_chat, container, false);
    }
    return (rootView);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    // The previous notifier is restored after super.onCreate, so this fragment's injector is
    // current only while the base class is being created.
    ViewInjector previousDelegate = ViewInjector.replaceNotifier(lifecycleDelegate);
    ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
    initializeViews();
    super.onCreate(savedInstanceState);
    ViewInjector.replaceNotifier(previousDelegate);
  }

  private void initializeViews() {
    setHasOptionsMenu(true);
  }

  @Override
  public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.fragment_group_chat, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public final void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The lookups in onViewChanged go through rootView, which onCreateView set earlier.
    lifecycleDelegate.notifyViewChanged((ViewFinder) this);
  }

  @Override
  public final void onViewChanged(final ViewFinder finder) {
    messageList=(WipeableListView) finder.findViewById(R.id.list);
    refreshLayout=(SwipeRefreshLayout) finder.findViewById(R.id.refresh);
    emptyView=finder.findViewById(R.id.pane_layout);
    // Called last so that the chat setup sees the three views bound above.
    super.initializeChat();
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    boolean returnValue=true;
    if (item.getItemId()==R.id.menu_wipe) {
      GroupChatFragment.logger.debug("menu: wipe chat");
      super.showWipeDialog();
    } else if (item.getItemId()==R.id.menu_archive_chat) {
      GroupChatFragment.logger.debug("menu: archive chat");
      // Each zipped pair holds the room archive on the left and the chat on the right. An archived
      // room is unarchived and the chat stays open. Otherwise the room is archived and the chat is
      // closed.
      for ( ImmutablePair pair : OptionalUtils.zipOptionals(WiperApplication.getInstance().getRoomArchiveOptional(), chat).asSet() ) {
        Archivable archive = (Archivable) pair.left;
        RoomChat room = (RoomChat) pair.right;
        if ( archive.isArchived(room) ) {
          archive.unarchive(room);
        } else {
          archive.archive(room);
          super.finishChat();
        }
      }
    } else if (item.getItemId()==R.id.menu_unmute_notifications) {
      GroupChatFragment.logger.debug("menu: unmute notifications");
      // The analytics event fires once for each room in chat.asSet(), before that room's status
      // changes.
      for ( RoomChat conversation : chat.asSet() ) {
        onEvent(AnalyticsEvents.UNMUTED_GROUP_NOTIFICATIONS);
        conversation.setConversationStatus(ConversationStatus.normal);
      }
    } else if (item.getItemId()==R.id.menu_mute_notifications) {
      GroupChatFragment.logger.debug("menu: mute notifications");
      for ( RoomChat conversation : chat.asSet() ) {
        onEvent(AnalyticsEvents.MUTED_GROUP_NOTIFICATIONS);
        conversation.setConversationStatus(ConversationStatus.muted);
      }
    } else if (item.getItemId()==R.id.menu_group_info) {
      GroupChatFragment.logger.debug("menu: group info");
      super.showGroupInfo();
    } else if (item.getItemId()==R.id.menu_group_exit) {
      GroupChatFragment.logger.debug("menu: group exit");
      // Leaving removes the room from the archive, records the event, then closes the chat.
      for ( ImmutablePair pair : OptionalUtils.zipOptionals(WiperApplication.getInstance().getRoomArchiveOptional(), chat).asSet() ) {
        ((RoomArchive) pair.left).removeRoom((RoomChat) pair.right);
        onEvent(AnalyticsEvents.LEFT_GROUP);
        super.finishChat();
      }
    } else {
      // Handled items return true, and any other item gets the base class's answer.
      returnValue=super.onOptionsItemSelected(item);
    }
    return (returnValue);
  }

  @Override
  public final View findViewById(final int id) {
    // Null when no view exists yet or the view has been destroyed.
    View view=null;
    if (rootView!=null) {
      view=rootView.findViewById(id);
    }
    return (view);
  }

  @Override
  public final void onDestroyView() {
    rootView=null;
    super.onDestroyView();
  }
}
