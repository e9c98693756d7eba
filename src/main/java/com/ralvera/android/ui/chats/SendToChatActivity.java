/*
 * Screen for choosing where to send content, shown as two tabs: chats and groups. Each TabsFactory
 * constant supplies its icon, label and action-bar title resources. It also creates the tab's
 * fragment and pulls that fragment's search handler. createTabs fixes the tab order as chats, then
 * groups.
 */
package com.ralvera.android.ui.chats;

import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.invite.TabFragmentsActivity;
import com.ralvera.SelectChatFragment;
import com.ralvera.SendContentFragment;
import com.ralvera.SearchHandler;

public class SendToChatActivity extends TabFragmentsActivity {

	/**
	 * The three ints are resource ids that the tab host reads through the TabPage getters.
	 */
	enum TabsFactory implements TabPage {
		CHATS(R.drawable.ic_tab_contacts, R.string.chats, R.string.select_a_chat) {

			@Override
			public final Fragment createFragment() {
				return new SelectChatFragment();
			}

			@Override
			public final Optional<SearchHandler> getSearchHandler(Fragment fragment) {
				// Yields absent for any fragment that is not a SelectChatFragment, including null,
				// since isInstance(null) is false.
				return SelectChatFragment.class.isInstance(fragment) ? Optional.of(((SelectChatFragment) fragment).searchHandler) : Optional.absent();
			}

		}
		, GROUPS(R.drawable.ic_tab_contacts, R.string.groups, R.string.select_a_group) {

			@Override
			public final Fragment createFragment() {
				return new SendContentFragment();
			}

			@Override
			public final Optional<SearchHandler> getSearchHandler(Fragment fragment) {
				// For the groups tab, the fragment's syncRegistry field serves as the search
				// handler.
				return SendContentFragment.class.isInstance(fragment) ? Optional.of(((SendContentFragment) fragment).syncRegistry) : Optional.absent();
			}
		};

		private final int icon;
		private final int label;
		private final int actionBarTitle;

		private TabsFactory(int icon, int label, int actionBarTitle) {
			this.icon = icon;
			this.label = label;
			this.actionBarTitle = actionBarTitle;
		};

		@Override
		public int getActionBarTitle() {
			return this.actionBarTitle;
		}

		@Override
		public int getIcon() {
			return this.icon;
		}

		@Override
		public int getLabel() {
			return this.label;
		}
	}

	@Override
	public final ImmutableList<TabPage> createTabs() {
		return ImmutableList.<TabPage> of(TabsFactory.CHATS, TabsFactory.GROUPS);
	}
}
