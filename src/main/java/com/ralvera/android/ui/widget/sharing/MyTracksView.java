/*
 * Lists the tracks of the media storage chosen by the IOMode, with a search row as the list
 * header, and shows an EmptyShareView instead when there is nothing to show. The storage and
 * adapter are built in the constructor and retried on attach if the storage was missing. initView
 * wires the child views, so the list gets the adapter whichever step runs later. While attached
 * the view watches adapter changes to toggle the empty view, and player changes to redraw rows.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.ui.adapter.SelectableMediaStorageAdapter;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.widget.SearchListItemView;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.AbstractSearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.MediaItemsStorage;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyTracksView
extends RelativeLayout
implements Filterable, AbstractSearchHandler.Callback, Observer<ObservableMediaPlayer> {

    private final IOMode mode;
    private final SearchAction searchAction;
    private final boolean selectionMode;
    private final ObservableMediaPlayer mediaPlayer;

    private final AdapterObserver adapterObserver = new AdapterObserver();
    private final YoutubeItemListener youtubeItemListener = new YoutubeItemListener();

    /**
     * Null when WiperMedia has no storage for the mode. The adapter then stays null and the empty
     * view shows.
     */
    private MediaItemsStorage storage;

    private SelectableMediaStorageAdapter adapter;
    private final SearchListItemView searchItem;

    protected ListView trackList;

    protected EmptyShareView emptyView;

    public MyTracksView(Context context, SearchAction searchAction, IOMode mode, boolean selectionMode) {
        super(context);

        this.mode = mode;
        this.searchAction = searchAction;
        this.selectionMode = selectionMode;

        mediaPlayer = TrackableMediaPlayer.getInstance(getContext());
        searchItem = SearchListItemView.create(context, SearchType.MY_TRACKS);

        initCore();
    }

    /**
     * The header is added before initCoreView sets the adapter, because ListView on older platform
     * releases refuses headers added after setAdapter.
     */
    protected void initView() {
        emptyView.initView(mode);
        emptyView.setSearchAction(searchAction);
        trackList.addHeaderView(searchItem);

        initCoreView();
    }

    /**
     * When this runs from the constructor, trackList is still null, so no adapter is set yet;
     * initView attaches it later.
     */
    private void initCore() {
        storage = WiperMedia.getStorage(mode);

        if (storage != null) {
            adapter = new SelectableMediaStorageAdapter(storage, mode, selectionMode);
            adapter.setItemListener(youtubeItemListener);

            initCoreView();
        }
    }

    private void initCoreView() {
        if ((trackList != null) && (adapter != null)) {
            trackList.setAdapter(adapter);
        }

        showEmptyViewIfNeeded();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Retries the storage lookup on each attach while the adapter is still null.
        if (adapter == null) {
            initCore();
        }

        if (adapter != null) {
            registerAdapterObserver(adapterObserver);
        }

        mediaPlayer.addObserver(this);
        showEmptyViewIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            unregisterAdapterObserver(adapterObserver);
        }

        mediaPlayer.removeObserver(this);
        super.onDetachedFromWindow();
    }

    /**
     * Exceptions are swallowed, such as the one thrown when the same observer is registered twice
     * or one that is not registered is removed.
     */
    private void registerAdapterObserver(DataSetObserver observer) {
        try {
            adapter.registerDataSetObserver(observer);
        } catch (Exception ex) {
            CodeStyle.noop(ex);
        }
    }

    private void unregisterAdapterObserver(DataSetObserver observer) {
        try {
            adapter.unregisterDataSetObserver(observer);
        } catch (Exception ex) {
            CodeStyle.noop(ex);
        }
    }

    /**
     * A non-blank filter keeps the list visible even with zero results. Example: count 0 with
     * filter "ab" shows the list; count 0 with a blank filter shows the empty view.
     */
    private void showEmptyViewIfNeeded() {
        boolean isEmpty = (adapter == null) || (adapter.getCount() == 0);
        boolean hasFilter = (adapter != null) && StringUtils.isNotBlank(adapter.getCurrentFilter().orNull());

        Android.setViewVisible(trackList, !isEmpty || hasFilter);
        Android.setViewVisible(emptyView, !isEmpty || hasFilter ? false : true);
    }

    /**
     * A null item starts a local search with the header row's search type. In selection mode a tap
     * toggles selection by item id. Otherwise a tap on a track that is not current starts
     * playback, and a tap on the current track does nothing.
     */
    protected void onItemClick(MediaItem item) {
        if (item == null) {
            searchAction.onSearchLocal(mode, searchItem.getSearchType());
        } else if (selectionMode && (adapter != null)) {
            adapter.toggleSelection(item.getID());
        } else {
            if (!item.equals(mediaPlayer.getCurrentTrack())) {
                youtubeItemListener.onPlayPressed(item);
            }
        }
    }

    @Override
    public FilterableAdapter getAdapter() {
        return adapter;
    }

    /**
     * Player changes redraw rows so the now-playing marker stays correct. Player callbacks may come
     * from any thread (the playlist loads on a background one); the rows are redrawn on the GUI thread.
     */
    @Override
    public void handleUpdate(ObservableMediaPlayer updatedObject) {
        WiperApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Also set as the adapter's item listener, so play presses from rows and taps through
     * onItemClick take the same path.
     */
    private class YoutubeItemListener implements YoutubeItemView.Listener {

        @Override
        public void onPlayPressed(MediaItem track) {
            if (storage != null) {
                // The storage's items in order are the playlist; the pressed track starts it.
                final List<MediaItem> playlist = storage.getAll();
                // indexOf gives -1 for a track that is not in the storage list, and that value
                // goes to loadPlaylist unchanged. The list is read here, and PlayMusic runs on the
                // background task executor.
                WiperApplication
                    .getInstance()
                    .getBackgroundTaskExecutor()
                    .execute(new PlayMusic(playlist, playlist.indexOf(track)));
            }
        }

    }

    private class AdapterObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            showEmptyViewIfNeeded();
        }
    }

    private class PlayMusic implements Runnable {

        private final List<MediaItem> playlist;
        private final int startPosition;

        public PlayMusic(List<MediaItem> playlist, int startPosition) {
            this.playlist = playlist;
            this.startPosition = startPosition;
        }

        @Override
        public void run() {
            mediaPlayer.loadPlaylist(playlist, startPosition, mode);
        }

    }

    /**
     * The search row stays hidden while a search runs and is shown again when it finishes.
     */
    @Override
    public void onSearchStart() {
        searchItem.hide();
    }

    @Override
    public void onSearchFinish() {
        searchItem.show();
    }
}
