/*
 * Shows the tracks of the playlist chosen by its IOMode, with an empty-state view when there is
 * nothing to show. setupTrackList looks up the playlist for the mode, builds a
 * SelectableYoutubeAdapter over it, pre-selects items already in the selection, and adds the
 * footers. AdapterObserver is registered between onResume and onPause and keeps the list and empty
 * view in step with the adapter. A tapped track is added to the selection in selection mode, opens
 * the wallet if it is the current item, or otherwise starts playback of the playlist from that
 * track on the application executor. ioMode is written to the saved state and read back in
 * onCreateView.
 */
package com.ralvera;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.music.view.EmptyShareView;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.client.media.MediaItem;

import java.util.Iterator;
import java.util.List;

public class SearchResultsFragment extends MusicListFragment implements EventRegistrable {
    private final AdapterObserver adapterObserver = new AdapterObserver();
    private final Placeholder playlistTask = new Placeholder();
    private Optional<EmptyShareView.BrowseListener> browseCallback = Optional.absent();
    protected ListView trackList;
    protected EmptyShareView emptyView;
    private IOMode ioMode;
    private Optional<SelectableYoutubeAdapter> adapter = Optional.absent();
    private PlaylistItemCache wiperMedia;

    /**
     * Only ioMode is also written to the saved instance state; selection and the browse callback
     * are set only here. Optional.of throws if the callback is null.
     */
    public static SearchResultsFragment create(Optional<MediaSource> selection, IOMode ioMode, EmptyShareView.BrowseListener browseCallback) {
        LocalTracksFragment.Factory builder = new LocalTracksFragment.Factory();
        SearchResultsFragment fragment = new LocalTracksFragment();

        fragment.setArguments(builder.args());

        fragment.selection = selection;
        fragment.ioMode = ioMode;
        fragment.browseCallback = Optional.of(browseCallback);
        return fragment;
    }

    private void attachAdapter() {
        // The adapter is set only when both the list and the adapter exist, but the empty state is
        // refreshed either way.
        if (this.trackList != null && this.adapter.isPresent()) {
            this.trackList.setAdapter(this.adapter.get());
        }

        this.updateEmptyState();
    }

    // The list stays visible while a filter query is set, even if it has no rows.
    private void updateEmptyState() {
        // For example, an adapter with 0 rows and filter "abc" shows the list and hides the empty
        // view; with no filter text the empty view shows instead.
        boolean empty = !this.adapter.isPresent() || this.adapter.get().getCount() == 0;
        boolean restoring = this.adapter.isPresent() && StringUtils2.hasText(this.adapter.get().getFilterConstraint().orNull());
        ViewUtils.setVisibleOrGone(this.trackList, !empty || restoring);
        ViewUtils.setVisibleOrGone(this.emptyView, empty && !restoring);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation ioMode comes from create; after recreation it is restored from the
        // bundle here.
        if (savedInstanceState != null) {
            this.ioMode = (IOMode) savedInstanceState.getSerializable("io_mode");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void applySearchHandler(SearchHandler handler) {
        // Only switches the search type; no listeners are attached.
        handler.setSearchType(SearchType.MY_TRACKS);
    }

    protected final void addToPlaylist(MediaItem item) {
        for (PlayerTrackingController dataSource : dataSource.asSet()) {
            // The null check sits inside the loop, so a null item throws only when a data source
            // exists.
            if (item == null) {
                throw Exceptions.unsupported("suspicious item");
            }

            // In selection mode the row's selection is toggled and the item is added under this
            // fragment's IOMode, then the footer is refreshed.
            if (this.selection.isPresent()) {
                for (SelectableYoutubeAdapter adapter : this.adapter.asSet()) {
                    adapter.toggleSelection(item.getID());
                }

                this.selection.get().addMedia(this.ioMode, item);
                this.updateBottomFooter();
                continue;
            }

            // Present only when the current item equals the tapped one, in which case the wallet
            // opens instead of playback.
            if (OptionalUtils.filterOptional(dataSource.getCurrentItem(), Predicates.equalTo(item)).isPresent()) {
                UiUtils.openWallet(getActivity());
                continue;
            }

            if (wiperMedia != null) {
                // Plays the whole playlist, starting at the tapped item's index, and only when a
                // playlist was found.
                WiperApplication.getInstance().executor.execute(new AddToPlaylistTask(wiperMedia.items, wiperMedia.indexOf(item)));
            }
        }
    }

    protected final void setupTrackList() {
        // Without an IO mode nothing is set up and the host activity is finished.
        if (this.ioMode == null) {
            Log2.warn("missed IO mode value, can't keep on working correctly");
            getActivity().finish();
        } else {
            this.wiperMedia = WiperMedia.getPlaylistForMode(this.ioMode);

            for (PlayerTrackingController dataSource : dataSource.asSet()) {
                if (this.wiperMedia != null) {
                    // The adapter is built only when a playlist exists for the mode and a data
                    // source is present; otherwise it stays absent and the empty view shows.
                    this.adapter = Optional.of(SelectableYoutubeAdapter.create(dataSource, this.wiperMedia, this.ioMode, this.selection.isPresent()));
                    if (this.selection.isPresent() && this.adapter.isPresent()) {
                        // Pre-selects the IDs of the media already selected for this mode.
                        this.adapter.get().setSelectedIds(ImmutableSet.copyOf(CollectionUtils.transform(this.selection.get().getMedia(this.ioMode), MediaItem.getID)));
                    }

                    this.attachAdapter();
                }
            }

            // emptyView and trackList are used without null checks here.
            this.emptyView.setMode(this.ioMode);
            this.emptyView.setBrowseCallback(this.browseCallback);
            this.trackList.addFooterView(this.createBottomFooter(), null, false);
            this.trackList.addFooterView(this.createLoadingFooter(), null, false);
            this.attachAdapter();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("io_mode", this.ioMode);
    }

    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        // The adapter is exposed only if it is a FilterableAdapter; otherwise the result is
        // absent.
        return OptionalUtils.filterByType(Optional.<Object>fromNullable(this.adapter.orNull()), FilterableAdapter.class);
    }

    @Override
    public final void onResume() {
        super.onResume();
        DataSetObserver observer = this.adapterObserver;

        // Any exception from registering, such as the platform's error for an observer registered
        // twice, is ignored; onPause mirrors this when unregistering.
        try {
            Iterator iterator = this.adapter.asSet().iterator();

            while (iterator.hasNext()) {
                SelectableYoutubeAdapter adapter = (SelectableYoutubeAdapter) iterator.next();
                adapter.registerDataSetObserver(observer);
            }
        } catch (Exception exception) {
        }

    }

    @Override
    public final void onPause() {
        DataSetObserver observer = this.adapterObserver;

        try {
            Iterator iterator = this.adapter.asSet().iterator();

            while (iterator.hasNext()) {
                SelectableYoutubeAdapter adapter = (SelectableYoutubeAdapter) iterator.next();
                adapter.unregisterDataSetObserver(observer);
            }
        } catch (Exception exception) {
        }

        super.onPause();
    }

    final class Placeholder {
    }

    final class AdapterObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            SearchResultsFragment.this.updateEmptyState();
        }
    }

    /**
     * Holds the playlist and a start index; run passes both to the data source as YouTube items,
     * reading ioMode when it runs rather than when it is created.
     */
    final class AddToPlaylistTask implements Runnable {
        private final List<MediaItem> items;
        private final int position;

        public AddToPlaylistTask(List<MediaItem> items, int position) {
            this.items = items;
            this.position = position;
        }

        @Override
        public final void run() {
            for (PlayerTrackingController dataSource : dataSource.asSet()) {
                dataSource.playItems(this.items, MediaItem.Source.YOUTUBE, Optional.of(this.position), false, ioMode);
            }

        }
    }
}
