/*
 * Concrete chats screen built on ChatsListFragment. onCreateView keeps the root view, and onCreate
 * registers the fragment with its own ViewInjector. After onViewCreated the injector is notified;
 * onViewChanged then looks up the empty views, footer buttons and list through findViewById and
 * finally calls setupViews. The fragment also inflates the new chat and new group options, and it
 * sends row and footer taps to the invite dialog, user search, archived chats or the chat itself.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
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
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.chats.ArchivedChatsListActivity;
import com.ralvera.android.ui.contacts.invite.InviteDialogFragment;
import com.ralvera.android.ui.contacts.search.UserSearchActivity;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.core.struct.TAccount;


public final class ChatsFragment extends ChatsListFragment implements ViewFinder, InjectionTarget {

	private final ViewInjector injector = new ViewInjector();
	private View rootView;

	public static ChatsFragmentBuilder newBuilder() {
		return new ChatsFragmentBuilder();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for findViewById, which resolves every lookup against this root.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// This fragment's injector is the current notifier only while registering and running
		// super.onCreate; the previous notifier is restored afterwards.
		final ViewInjector prev = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener(this);
		// Required for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(prev);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflated before super so that ChatsListFragment.onCreateOptionsMenu can find the new
		// chat items.
		inflater.inflate(R.menu.fragment_chats, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super.onViewCreated, when rootView has already been set by onCreateView, so
		// lookups made through this finder can resolve.
		injector.notifyViewChanged((ViewFinder) this);
	}

	@Override
	public final void onViewChanged(ViewFinder finder) {
		// Must be found before setupViews, which hands both views to the empty search view.
		emptyContentView = (ViewGroup) finder.findViewById(R.id.empty_view);
		emptyFilterView = (EmptyFilterView) finder.findViewById(R.id.empty_filter_view);

		View inviteFriends = finder.findViewById(R.id.invite_friends);
		if (inviteFriends != null) {
			inviteFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					InviteDialogFragment.showInviteDialog(getActivity(), Properties.InvitationSource.INVITE_FRIENDS_MESSAGES);
				}
			});
		}

		View addByUsername = finder.findViewById(R.id.add_by_username);
		if (addByUsername != null) {
			addByUsername.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					onEvent(AnalyticsEvents.USERNAME_QUERY_INITIATED);
					UserSearchActivity.start(getActivity());
				}
			});
		}

		// The null checks leave any view missing from the layout unwired.
		AdapterView list = (AdapterView) finder.findViewById(R.id.list);
		if (list != null) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					ListView list = ChatsFragment.this.listView;
					Adapter adapter = ChatsFragment.this.adapter;
					// The outside-the-chats test also catches header rows. Example: with no
					// headers and 5 chats, position 5 gives footerPos 0 (invite), 6 gives 1 (user
					// search) and 7 gives 2 (archived hint). This matches the order in which
					// ChatsListFragment adds its footers. A header position gives a negative
					// footerPos and reaches the default case.
					boolean isFooter = ((position < list.getHeaderViewsCount())
							|| position >= list.getHeaderViewsCount() + adapter.getCount());

					if (isFooter) {
						int footerPos = position - list.getHeaderViewsCount() - adapter.getCount();
						switch (footerPos) {
							case 0:
								InviteDialogFragment.showInviteDialog(getActivity(),
										Properties.InvitationSource.INVITE_FRIENDS_MESSAGES);
								break;
							case 1:
								onEvent(AnalyticsEvents.USERNAME_QUERY_INITIATED);
								UserSearchActivity.start(getActivity());
								break;
							// Opens archived chats only while some chat is archived; otherwise the
							// hint footer does nothing.
							case 2:
								if (OptionalUtils.matches(contactArchive, Archivable.EMPTY_PREDICATE)) {
									break;
								}

								ChatMapNavigator navigator = getNavigator();
								ChatMapNavigator.logger.debug("Navigating to archived chats activity");
								navigator.context.startActivity(new Intent(
										navigator.intentFactory.context, ArchivedChatsListActivity.class));
								break;
							default:
								log.error("unknown footer click pos: {}", footerPos);
								break;
						}
					} else {
						Contact contact = (Contact) adapter.getItem(
								ChatsListFragment.toContentPosition(position, list));
						// Fake accounts send an extra analytics event, then open like any other
						// chat.
						if (contact.getAccountType() == TAccount.Type.fake) {
							onEvent(AnalyticsEvents
									.facebookFriendTapped(Properties.TapedSource.CHATS));
						}
						getNavigator().navigateToChatWithFlag(contact.getAccount(), false);
					}
				}
			});
		}

		// Runs last because it reads emptyContentView and emptyFilterView set above.
		setupViews();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.menu_new_chat:
				selected = true;
				getNavigator().navigateToStartNewChat();
				break;
			case R.id.menu_new_group_chat:
				selected = true;
				getNavigator().navigateToStartNewGroup();
				break;
			default:
				selected = super.onOptionsItemSelected(item);
				break;
		}
		return selected;
	}

	@Override
	public final View findViewById(int viewId) {
		// Null before onCreateView and after onDestroyView.
		return rootView == null ? null : rootView.findViewById(viewId);
	}

	@Override
	public final void onDestroyView() {
		rootView = null;
		super.onDestroyView();
	}

	public static final class ChatsFragmentBuilder
			extends FragmentBuilder<ChatsFragmentBuilder, ChatsListFragment> {
		/** The generated fragment with the arguments set so far. */
		@Override
		public ChatsListFragment build() {
			ChatsFragment fragment = new ChatsFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
