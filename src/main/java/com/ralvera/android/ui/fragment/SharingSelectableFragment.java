/*
 * Adds track selection on top of the sharing tabs and returns the chosen tracks to the calling
 * activity. Items picked in the local tabs live in each tab's selectable adapter. Items picked in
 * the playlist or search activities come back through onActivityResult and collect in
 * extraSelectedItems. Adapter observers are registered while the fragment is resumed, and each
 * data change refreshes the tab stickers and the action button. Clicking the button reports the
 * tracks to analytics, sets the merged set as the result and finishes the activity.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.music.PlaylistActivity_;
import com.ralvera.android.ui.activity.SearchYoutubeActivity_;
import com.ralvera.android.ui.adapter.SelectableMediaStorageAdapter;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.SharingTab;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.CodeStyle;
import com.ralvera.youtube.YoutubeChannel;

import java.io.Serializable;
import java.util.Set;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment
public class SharingSelectableFragment extends SharingFragment {
    private static final Logger log = LoggerFactory.getLogger(SharingSelectableFragment.class);

    private final AdapterListener adapterListener = new AdapterListener();

    /**
     * Items chosen in the playlist or search activities; they are counted under the search tab and
     * merged with the adapters' selections.
     */
    private final Set<MediaItem> extraSelectedItems = Sets.newHashSet();

    @ViewById
    protected Button action;

    private SearchHandler searchHandler;


    /**
     * The handler is set straight on the built fragment; if it is null, onSearchLocal does
     * nothing.
     */
    public static SharingSelectableFragment build(SearchHandler searchHandler) {
        SharingSelectableFragment fragment = SharingSelectableFragment_.builder().build();
        fragment.searchHandler = searchHandler;
        return fragment;
    }

    @Click(R.id.action)
    protected void onActionClick() {
        musicTracking();

        Activity activity = getActivity();

        Set<MediaItem> tracks = getSelectedItems();

        // Puts the merged set in a new HashSet, so it can be passed as a Serializable extra.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.ralvera.android.tunesTrackList", (Serializable) tracks));
        activity.finish();
    }

    // reports every selected track to Mixpanel together with the tab it was picked from
    private void musicTracking() {
        for (SharingTab t : SharingTab.list) {
            // A tab outside the four cases in the switch gets a null method.
            MixPanel.Event.SongSelectedFrom trackMethod = getTrackMethodByTab(t); // find from method (i.e. tab)

            Set<MediaItem> selectedItems = getSelectedItemsByTab(t);
            for (MediaItem item : selectedItems) {
                track(MixPanel.Event.SONG_SENT_TRACKS(trackMethod, item));
            }
        }
    }

    private static MixPanel.Event.SongSelectedFrom getTrackMethodByTab(SharingTab tab) {
        MixPanel.Event.SongSelectedFrom trackMethod = null;
        switch(tab) {
            case SEARCH:
                trackMethod = MixPanel.Event.SongSelectedFrom.FROM_DISCOVER;
                break;
            case INBOX:
                trackMethod = MixPanel.Event.SongSelectedFrom.FROM_INBOX;
                break;
            case OUTBOX:
                trackMethod = MixPanel.Event.SongSelectedFrom.FROM_OUTBOX;
                break;
            case FAVORITE:
                trackMethod = MixPanel.Event.SongSelectedFrom.FROM_FAVORITES;
                break;
        }
        return trackMethod;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are attached only while resumed, so selection changes refresh the button only
        // while the fragment is visible.
        regAdapterListeners(true);
    }

    @Override
    public void onPause() {
        regAdapterListeners(false);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == SEARCH_ACTIVITY_INTENT || requestCode == PLAYLIST_ACTIVITY_INTENT) && resultCode == Activity.RESULT_OK) {
            // When the child activity asks to end the selection, the send happens immediately;
            // otherwise only the counts are refreshed.
            boolean sendTracks = data.getBooleanExtra("endSelectionProcess", false);
            Set<MediaItem> selectedItems = (Set<MediaItem>) data.getSerializableExtra("selectedItems");
            // Results build up across several returns; as a set, the same item added twice is
            // stored once.
            if(selectedItems != null)
                extraSelectedItems.addAll(selectedItems);

            if (sendTracks)
                onActionClick();
            else
                updateActionButton();
        }
    }

    @Override
    public void onChannelSelected(YoutubeChannel channel, boolean isSelectionMode) {
        Intent intent = new Intent(getActivity(), PlaylistActivity_.class);
        intent.putExtra("tagName", channel.getTitle());
        intent.putExtra("channelID", channel.getID());
        intent.putExtra("selectionMode", isSelectionMode);
        // Child screens get the local selection count and the IDs already picked outside the local
        // tabs, so they can take existing selections into account.
        intent.putExtra("selectedLocalCount", getSelectedLocalItemsCount());

        intent.putExtra("selectedItems", (Serializable) getExtraSelectedItemsId());

        startActivityForResult(intent, PLAYLIST_ACTIVITY_INTENT);
    }

    @Override
    public void onSearchYoutube(boolean isSelectionMode) {
        Intent intent = new Intent(getActivity(), SearchYoutubeActivity_.class);
        intent.putExtra("selectionMode", isSelectionMode);
        intent.putExtra("selectedLocalCount", getSelectedLocalItemsCount());
        intent.putExtra("selectedItems", (Serializable) getExtraSelectedItemsId());

        startActivityForResult(intent, SEARCH_ACTIVITY_INTENT);
    }

    @Override
    public void onSearchLocal(IOMode ioMode, SearchType searchType) {
        if (searchHandler != null) {
            searchHandler.setCallback(SharingSelectableFragment.this);
            searchHandler.startSearch(searchType);
        }
    }

    protected Set<String> getExtraSelectedItemsId() {
        // Only the IDs are sent to child activities, not the items themselves.
        return Sets.newHashSet(Iterables.transform(extraSelectedItems, MediaItem.getID));
    }

    private void regAdapterListeners(boolean reg) {
        // The search tab is skipped because its selections are held in extraSelectedItems, not in
        // an adapter.
        for (SharingTab tab : SharingTab.exceptSearchList) {
            SelectableMediaStorageAdapter adapter = getDataViewAdapter(tab);

            if (adapter != null) {
                if (reg)
                    adapter.registerDataSetObserver(adapterListener);
                else {
                    // An IllegalStateException from unregistering, for example when the observer
                    // was never registered, is ignored so that onPause still completes.
                    try {
                        adapter.unregisterDataSetObserver(adapterListener);
                    } catch (IllegalStateException e) {
                        CodeStyle.noop(e);
                    }
                }
            }
        }
    }

    private Set<MediaItem> getSelectedItems() {
        // Starts from the extra items and adds each local adapter's selection; overlapping items
        // count once, so the size can be below the sum of the tab counts.
        Set<MediaItem> tracks = Sets.newHashSet(extraSelectedItems);

        for (SharingTab tab : SharingTab.exceptSearchList) {
            SelectableMediaStorageAdapter adapter = getDataViewAdapter(tab);

            if (adapter != null) {
                Set<MediaItem> items = adapter.getSelectedMediaItems();

                tracks.addAll(items);
            }
        }

        return tracks;
    }

    protected int getSelectedLocalItemsCount() {
        int count = 0;
        for (SharingTab tab : SharingTab.exceptSearchList) {
            count += getSelectedItemsCountByTab(tab);
        }
        return count;
    }

    private void updateActionButton() {
        int i = 0;
        // Sticker index follows the order of SharingTab.list. With 2 extra items and 3 inbox items
        // selected, the search tab shows 2 and the inbox tab shows 3.
        for (SharingTab tab : SharingTab.list) {
            tabs.setTabSticker(i++, getSelectedItemsCountByTab(tab));
        }

        int tracksSelected = getSelectedItems().size();

        // The plural form and the number shown both come from the merged set's size.
        action.setText(getResources().getQuantityString(R.plurals.share_tracks, tracksSelected, tracksSelected));

        // keep the button above the player bar while it is shown
        if(persistentPlayer.isShown()) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) action.getLayoutParams();
            lp.setMargins(0, 0, 0, persistentPlayer.getHeight());
            action.setLayoutParams(lp);
        }

        // The button is shown only when at least one track is selected.
        Android.setViewVisible(action, tracksSelected > 0);
    }

    /**
     * For the search tab this counts the extra items; for a tab without a selectable adapter it is
     * 0.
     */
    private int getSelectedItemsCountByTab(SharingTab tab) {
        int count;
        if (tab == SharingTab.SEARCH) {
            count = extraSelectedItems.size();
        } else {
            SelectableMediaStorageAdapter adapter = getDataViewAdapter(tab);
            count = adapter == null ? 0 : adapter.getSelectedCount();
        }
        return count;
    }

    private Set<MediaItem> getSelectedItemsByTab(SharingTab tab) {
        Set<MediaItem> items;

        if(tab == SharingTab.SEARCH) {
            items = extraSelectedItems;
        } else {
            SelectableMediaStorageAdapter adapter = getDataViewAdapter(tab);
            // Tabs without a selectable adapter give an empty set, so the tracking loop needs no
            // null check.
            items = adapter == null ? ImmutableSet.<MediaItem>of() : adapter.getSelectedMediaItems();
        }

        return items;
    }

    /**
     * Returns null unless the tab's view is Filterable and its adapter supports selection.
     */
    private SelectableMediaStorageAdapter getDataViewAdapter(SharingTab tab) {
        View view = pages.get(tab);

        if (view instanceof Filterable) {
            Filterable filterable = (Filterable) view;
            FilterableAdapter adapter = filterable.getAdapter();

            if (adapter instanceof SelectableMediaStorageAdapter)
                return (SelectableMediaStorageAdapter) adapter;
        }

        return null;
    }

    private class AdapterListener extends DataSetObserver {
        @Override
        public void onChanged() {
            updateActionButton();
        }
    }
}
