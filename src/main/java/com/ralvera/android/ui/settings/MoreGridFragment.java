/*
 * Shows the five SettingsItem entries as a grid of icon-and-caption cells and opens a matching
 * screen when one is tapped. gridView must be assigned before setupGrid, which attaches the
 * adapter and makes this fragment the click listener. The adapter lists the enum values in
 * declaration order and binds each one to a GridItemView. onItemClick maps the tapped cell back to
 * its enum value and starts an activity through the fragment's navigator.
 */
package com.ralvera.android.ui.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.ActivityIntents;
import com.ralvera.BaseFragment;
import com.ralvera.ChatMapNavigator;
import com.ralvera.FilterableListAdapter;
import com.ralvera.HeaderGridFragment;
import com.ralvera.UiUtils;
import com.ralvera.TypedListAdapter;
import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.search.UserSearchActivity_;
import com.ralvera.android.ui.util.view.HeaderGridView;
import com.ralvera.android.ui.wallet.activity.WalletActivity;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoreGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final Logger logger = LoggerFactory.getLogger(MoreGridFragment.class);

    /**
     * Set from outside. setupGrid and onItemClick both dereference it, so it must be non-null
     * before either runs.
     */
    public HeaderGridView gridView;

    /**
     * Built once from SettingsItem.values(), so adding an enum constant adds a cell. The new
     * constant also needs a case in onItemClick, since the switch has no default and an unhandled
     * item does nothing.
     */
    private final TypedListAdapter<SettingsItem> adapter = new SettingsItemAdapter(ImmutableList.copyOf(SettingsItem.values()));

    public static MoreGridFragment newInstance() {
        HeaderGridFragment.Builder builder = HeaderGridFragment.newBuilder();
        HeaderGridFragment fragment = new HeaderGridFragment();
        fragment.setArguments(builder.args());
        return fragment;
    }

    public final void setupGrid() {
    	gridView.setAdapter(adapter);
    	gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The item comes from the grid's adapter rather than the field, so the grid's reported
    	// adapter resolves the position. In the field's adapter, position 2 is WALLET, the third
    	// declared constant.
    	SettingsItem item = (SettingsItem) gridView.getAdapter().getItem(position);

    	// Logs the localized caption of the tapped item.
    	logger.warn("{} clicked", getString(item.captionResource));

    	switch (item) {
    		case PROFILE:
                UiUtils.openMyProfile(getActivity());
    			break;

    		case SETTINGS: {
    			ChatMapNavigator navigator = getNavigator();
    			// Each case builds its intent from the navigator's intent factory context and
    			// starts it from the navigator's context.
    			navigator.context.startActivity(ActivityIntents.createIntent(navigator.intentFactory.context, SettingsActivity.class));
    			break;
    		}

    		case NOTIFICATIONS: {
    			ChatMapNavigator navigator = getNavigator();
    			navigator.context.startActivity(ActivityIntents.createIntent(navigator.intentFactory.context, NotificationsSettingsActivity.class));
    			break;
    		}

    		case WALLET: {
    			ChatMapNavigator navigator = getNavigator();
    			navigator.context.startActivity(ActivityIntents.createIntent(navigator.intentFactory.context, WalletActivity.class));
    			break;
    		}

    		case ADD_FRIENDS: {
    			ChatMapNavigator navigator = getNavigator();
    			// The user search screen's intent comes from its own intent builder rather than
    			// from ActivityIntents.
    			navigator.context.startActivity(UserSearchActivity_.intentBuilder(navigator.intentFactory.context).get());
    			break;
    		}
    	}
    }

	/**
	 * Declaration order sets the grid order. Each constant pairs a drawable with a caption string
	 * resource.
	 */
	public static enum SettingsItem {
		PROFILE(R.drawable.ic_account_circle, R.string.profile),
		SETTINGS(R.drawable.ic_settings, R.string.settings),
		WALLET(R.drawable.ic_bitcoin, R.string.wallet),
		NOTIFICATIONS(R.drawable.ic_notifications, R.string.notifications),
		ADD_FRIENDS(R.drawable.ic_people, R.string.add_friends);

		private final int iconResource;
		private final int captionResource;
		private SettingsItem(int iconResource, int captionResource) {
			this.iconResource = iconResource;
			this.captionResource = captionResource;
		}
	}

	final class SettingsItemAdapter extends FilterableListAdapter<SettingsItem> {
    	public SettingsItemAdapter(ImmutableList<SettingsItem> items) {
			// The alwaysTrue predicate accepts every item and text pair, so this predicate filters
			// nothing out.
			super(items, Predicates.<Pair<SettingsItem, CharSequence>>alwaysTrue());
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			GridItemView view;
			// Recycled views are reused. The cast holds because this adapter creates only
			// GridItemView cells, and every cell is rebound so no stale icon or caption remains.
			if (convertView == null) {
				view = GridItemView.create(parent.getContext());
			} else {
				view = (GridItemView) convertView;
			}

			SettingsItem item = getItem(position);
			view.bind(item.iconResource, MoreGridFragment.this.getString(item.captionResource));

			return view;
		}
    }
}
