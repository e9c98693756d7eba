/*
 * Shows a list of music genres under a discovery header, and switches to a search results list
 * while a search runs. applySearchHandler wires a MusicSearchHandler to this fragment's search
 * list and PlaylistController. That controller reports channel results to onPlaylistLoaded, which
 * swaps in a fresh search adapter. The search start, loading and end callbacks decide which of the
 * genre list, search tip and search list is visible. setupGenreList reads genreList and
 * searchList, so it must run after those views are assigned, and applySearchHandler must run after
 * setupGenreList.
 */
package com.ralvera;

import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.ui.fragment.SharingFragment;
import com.ralvera.android.ui.music.PlaylistActivity_;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeDiscoveryHeaderView;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.client.media.MediaItem;

import org.apache.commons.lang3.ObjectUtils;

public class DiscoveryFragment extends MusicListFragment implements AdapterView.OnItemClickListener, PlaylistController.Listener, SearchHandler.SearchListener, EventRegistrable {
    /**
     * Padding on all four sides of the genre title header, converted from 15dp to pixels for the
     * current screen in setupGenreList.
     */
    private static final DimensionValue genrePadding = DimensionValue.of(15, TypedValue.COMPLEX_UNIT_DIP);
    /**
     * Registered on each new search adapter and unregistered from the old one before it is
     * cleared, so only the current results drive the empty filter view.
     */
    protected final EmptyStateObserver observer = new EmptyStateObserver();
    private Optional<YoutubeVideoAdapter> searchAdapter = Optional.absent();
    private PlaylistController searchController;
    private YoutubeDiscoveryHeaderView discoveryHeader;
    private GenreAdapter genreAdapter;
    /**
     * Binding over the search list; every new search adapter is set on it as well as on the list
     * itself.
     */
    private ListBindingHandle searchTabs;
    protected ListView genreList;
    protected TextView searchTip;
    protected EndlessLoadingListView searchList;
    protected EmptyFilterView emptyFilter;

    /**
     * Runs its body only when a data source exists; otherwise genreAdapter stays null and the list
     * gets no adapter. The genres are every MusicGenre value in declaration order.
     */
    private void loadGenres() {
        for (PlayerTrackingController dataSource : this.dataSource.asSet()) {
            this.genreAdapter = new GenreAdapter(dataSource, ImmutableList.copyOf(MusicGenre.values()));
            this.genreList.setAdapter(this.genreAdapter);
        }
    }

    /**
     * Uses the factory only for its arguments bundle; the selection is assigned as a field on the
     * instance and is not put into the arguments.
     */
    public static DiscoveryFragment create(Optional<MediaSource> selection) {
        GenreDiscoveryFragment.Factory builder = new GenreDiscoveryFragment.Factory();
        DiscoveryFragment fragment = new GenreDiscoveryFragment();

        fragment.setArguments(builder.args());

        fragment.selection = selection;
        return fragment;
    }

    @Override
    public final void applySearchHandler(SearchHandler handler) {
        // Any handler other than a MusicSearchHandler throws. The handler receives whatever
        // searchList and searchController hold at call time, so this must follow setupGenreList.
        if (!(handler instanceof MusicSearchHandler)) {
            throw Exceptions.unsupported("Wrong search handler provided: " + handler.getClass().getName());
        }

        MusicSearchHandler musicHandler = (MusicSearchHandler) handler;
        musicHandler.addListener(this);
        musicHandler.loadingList = this.searchList;
        musicHandler.playlistController = this.searchController;
        musicHandler.setSearchType(SearchType.YOUTUBE);
    }

    public final void selectItem(MediaItem item) {
        // The loop runs at most once, because the data source is an Optional, so each continue
        // acts as a return.
        for (PlayerTrackingController dataSource : this.dataSource.asSet()) {
            // In selection mode a tap toggles the row in the search adapter and adds the item to
            // the selection under the SEARCH mode, then refreshes the bottom footer so it appears
            // once the selection holds an item.
            if (this.selection.isPresent()) {
                for (YoutubeVideoAdapter adapter : this.searchAdapter.asSet()) {
                    adapter.toggleSelection(item.getID());
                }

                this.selection.get().addMedia(IOMode.SEARCH, item);
                this.updateBottomFooter();
                continue;
            }

            // The null-safe equality check opens the wallet when the tapped item is already the
            // player's current item; any other item is played through the search controller.
            if (ObjectUtils.equals(item, dataSource.getCurrentItem())) {
                UiUtils.openWallet(getActivity());
                continue;
            }

            this.searchController.playTrack(item);
        }

    }

    @Override
    public final void onPlaylistLoaded(Optional<ChannelInfo> channelInfoOptional) {
        // Does nothing when no channel info arrived, which leaves the previous results in place.
        for (ChannelInfo channelInfo : channelInfoOptional.asSet()) {
            YoutubeVideoAdapter adapter;
            for (YoutubeVideoAdapter youtubeVideoAdapter : this.searchAdapter.asSet()) {
                adapter = youtubeVideoAdapter;
                adapter.unregisterDataSetObserver(this.observer);
                adapter.clear();
            }

            // Cleared before the rebuild, so the empty-state observer sees no adapter if one is
            // not recreated.
            this.searchAdapter = Optional.absent();
            if (this.dataSource.isPresent()) {
                // The adapter is built in SEARCH mode, with its selection-mode flag taken from
                // whether a selection is present.
                adapter = YoutubeVideoAdapter.create(channelInfo, this.dataSource.get(), IOMode.SEARCH, this.selection.isPresent());
                adapter.registerDataSetObserver(this.observer);
                this.searchList.getList().setAdapter(adapter);
                this.searchTabs.setAdapter(adapter);
            } else {
                // Without a data source the adapter is null, so fromNullable below leaves
                // searchAdapter absent.
                adapter = null;
            }

            this.searchAdapter = Optional.fromNullable(adapter);
        }

    }

    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        // The discovery tab never offers a filterable selection.
        return Optional.absent();
    }

    @Override
    public final void onSearchStart() {
        ViewUtils.setVisibleOrGone(this.genreList, false);
        ViewUtils.setVisibleOrGone(this.searchTip, true);
        ViewUtils.setVisibleOrGone(this.searchList, false);
    }

    @Override
    public final void onSearchEnd() {
        ViewUtils.setVisibleOrGone(this.genreList, true);
        ViewUtils.setVisibleOrGone(this.searchTip, false);
        ViewUtils.setVisibleOrGone(this.searchList, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header views, so they are shifted to genre indexes. For example,
        // with 2 headers and 10 genres, positions 2 to 11 map to genres 0 to 9; taps on headers
        // and footers fall outside that range and are ignored.
        int headers = this.genreList.getHeaderViewsCount();
        if (position >= headers && position < headers + this.genreAdapter.getCount()) {
            Titled item = this.genreAdapter.getItem(position - headers);
            boolean selection = this.selection.isPresent();
            Intent intent = new Intent(getActivity(), PlaylistActivity_.class);
            intent.putExtra("tagName", item.getTitle());
            intent.putExtra("channelID", item.getID());
            intent.putExtra("selectionMode", selection);
            if (selection) {
                // Only sent in selection mode: the selection's size through sizeFunction, or 0 if
                // it were absent.
                intent.putExtra("selectedLocalCount", this.selection.transform(MediaSource.sizeFunction).or(0).intValue());
            }

            // Started from the host activity, so the result goes to the activity under the
            // PLAYLIST_ACTIVITY_INTENT request code.
            getActivity().startActivityForResult(intent, SharingFragment.PLAYLIST_ACTIVITY_INTENT);
        }

    }

    @Override
    public final void onPause() {
        // Detaches the genre adapter's observer from the player state before the base class stops
        // observing the data source. It is guarded because genreAdapter is null when no data
        // source existed.
        if (this.genreAdapter != null) {
            GenreAdapter adapter = this.genreAdapter;
            if (adapter.playerState != null) {
                adapter.playerState.removeObserver(adapter.observer);
            }
        }

        super.onPause();
    }

    protected final void setupGenreList() {
        // Creates the search binding and controller that applySearchHandler later passes to the
        // handler.
        this.searchTabs = ListBindingHandle.bind(this.searchList.getList());
        this.searchController = new PlaylistController(getActivity());
        this.searchController.addListener(this);
        this.genreList.setOnItemClickListener(this);
        FragmentActivity context = getActivity();
        this.discoveryHeader = new YoutubeDiscoveryHeaderView(context, this.selection);
        // The discovery header is added first and the genre title second, so the title sits just
        // above the genres. Both are added before loadGenres sets the adapter, as ListView
        // requires on older platform versions.
        this.genreList.addHeaderView(this.discoveryHeader);
        ListView listView = this.genreList;
        int padding = genrePadding.toPixels(context);
        TextView textView = new TextView(context);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(18.0f);
        textView.setText(R.string.music_genres);
        listView.addHeaderView(textView);
        // Both footers are added as non-selectable views: the selection footer, then the loading
        // footer.
        this.genreList.addFooterView(this.createBottomFooter(), null, false);
        this.genreList.addFooterView(this.createLoadingFooter(), null, false);
        this.loadGenres();
    }

    @Override
    public final void onLoading() {
        ViewUtils.setVisibleOrGone(this.genreList, false);
        ViewUtils.setVisibleOrGone(this.searchTip, false);
        ViewUtils.setVisibleOrGone(this.searchList, true);
    }

    /**
     * Called on each data set change of the current search adapter; the empty filter view shows
     * only when a search adapter exists with no rows.
     */
    final class EmptyStateObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            // Depends on searchAdapter, which stays absent when there is no data source.
            ViewUtils.setVisibleOrGone(DiscoveryFragment.this.emptyFilter, DiscoveryFragment.this.searchAdapter.isPresent() && DiscoveryFragment.this.searchAdapter.get().isEmpty());
        }
    }
}
