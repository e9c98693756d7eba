/*
 * Shows the chat groups list, with its own options menu and click handling, on top of
 * GroupsListFragment. During onCreate it installs its own ViewInjector and registers itself as the
 * target. After the base view is created, onViewCreated notifies that injector, which calls
 * onViewChanged with this fragment as the ViewFinder. onViewChanged looks views up in rootView,
 * binds the empty views and click listeners, then calls setupViews so the base class can build its
 * adapter and footers. Clicks on rows open a group chat, and clicks on the two footers start a new
 * group or open the archived groups screen.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.ui.groups.activity.ArchivedGroupsListActivity;
import com.ralvera.android.ui.util.view.EmptyFilterView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatsListFragment2 extends GroupsListFragment implements ViewFinder, InjectionTarget {
  private static final Logger logger = LoggerFactory.getLogger(ChatsListFragment2.class);

  public static ChatsListFragment2.Builder builder() {
    return new ChatsListFragment2.Builder();
  }

  private final ViewInjector lifecycleDelegate = new ViewInjector();

  private View rootView;

  /**
   * build() creates this subclass with the collected arguments but types it as GroupsListFragment.
   */
  public static final class Builder extends FragmentBuilder<ChatsListFragment2.Builder, GroupsListFragment> {
        /** The generated fragment with the arguments set so far. */
        @Override
        public GroupsListFragment build() {
            ChatsListFragment2 fragment = new ChatsListFragment2();
            fragment.setArguments(args);
            return fragment;
        }
    }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return (rootView);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    // The own injector replaces the current notifier so that the registration on the next line
    // attaches this fragment to it. The previous notifier is put back after super.onCreate.
    ViewInjector previousDelegate = ViewInjector.replaceNotifier(lifecycleDelegate);
    ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    ViewInjector.replaceNotifier(previousDelegate);
  }

  @Override
  public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
    // Inflates before calling super, because the base class looks up menu_new_chat and
    // menu_new_group_chat in this menu.
    menuInflater.inflate(R.menu.fragment_chats, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public final void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // rootView was set by onCreateView before this point, so the lookups in onViewChanged find the
    // inflated views.
    lifecycleDelegate.notifyViewChanged((ViewFinder) this);
  }

  @Override
  public final void onViewChanged(final ViewFinder finder) {
    emptyFilterView=(EmptyFilterView) finder.findViewById(R.id.empty_filter_view);
    emptyContentView=(ViewGroup) finder.findViewById(R.id.empty_view);
    // Each view is optional: a listener is attached only when the layout contains that view.
    final View createNewGroup=finder.findViewById(R.id.create_new_group);
    if (createNewGroup!=null) {
      createNewGroup.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
          getNavigator().navigateToStartNewGroup();
        }
      });
    }
    final AdapterView view=(AdapterView) finder.findViewById(R.id.list);
    if (view!=null) {
      view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(final AdapterView<?> parent,
            final View view, final int position, final long id) {
          final ListView listView= ChatsListFragment2.this.listView;
          Adapter adapter= ChatsListFragment2.this.adapter;
          // A click maps to an adapter item only when it falls after the headers and before the
          // footers. Example: with 1 header and 5 rooms, positions 1 to 5 open a chat, and
          // positions 6 and 7 go to the footer branch.
          if (position>=listView.getHeaderViewsCount() && position<(adapter.getCount()+listView.getHeaderViewsCount())) {
            RoomChat conversation= (RoomChat) adapter.getItem(GroupsListFragment.toAdapterPosition(position,listView));
            getNavigator().openGroupChat(conversation.getID());
          } else {
            // Footers follow the rows in the order the base class adds them: 0 is the create item
            // and 1 is the archived groups hint. Example: with 1 header and 5 rooms, position 7
            // gives 7 - 1 - 5 = 1.
            int footerPosition=position-listView.getHeaderViewsCount()-adapter.getCount();
            switch(footerPosition) {
              case 0:
                getNavigator().navigateToStartNewGroup();
              break;
              case 1:
              // The archived groups screen opens only when some room is archived (the archive
              // does not match EMPTY_PREDICATE). Otherwise the click does nothing.
              if(!OptionalUtils.matches(groups,Archivable.EMPTY_PREDICATE)) {
                ChatMapNavigator navigator=getNavigator();
                ChatMapNavigator.logger.debug("Navigating to archived groups activity");
                // The intent is built with the intent factory's context but started from the
                // navigator's context.
                Context context=navigator.context;
                Context parentContext=navigator.intentFactory.context;
                context.startActivity(new Intent(parentContext, ArchivedGroupsListActivity.class));
              }
              break;
              default:
              log.error("unknown footer click pos: {}",footerPosition);
            }
          }
        }
      });
    }
    // Runs last because setupViews hands emptyContentView and emptyFilterView, which are assigned
    // above, to the empty search view.
    super.setupViews();
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    // Both known items report true, and any other item gets the base class's answer.
    boolean returnValue=true;
    if (item.getItemId()==R.id.menu_new_chat) {
      getNavigator().navigateToStartNewChat();
    } else if (item.getItemId()==R.id.menu_new_group_chat) {
      getNavigator().navigateToStartNewGroup();
    } else {
      returnValue=super.onOptionsItemSelected(item);
    }
    return (returnValue);
  }

  /**
   * Returns null before onCreateView and after onDestroyView, because lookups go only through
   * rootView.
   */
  @Override
  public final View findViewById(final int id) {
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
