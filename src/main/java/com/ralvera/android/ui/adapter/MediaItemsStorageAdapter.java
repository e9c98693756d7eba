/*
 * Shows a MediaItemsStorage as YoutubeItemView rows and binds every row in the fixed IOMode given
 * at construction. On each update the storage is copied into an immutable list for the base
 * adapter. Text filtering keeps the items whose titles contain the query, ignoring case.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.adapter.base.ReactiveFilterableAdapter;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.YoutubeItemView;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.MediaItemsStorage;

import org.apache.commons.lang3.StringUtils;

public class MediaItemsStorageAdapter extends ReactiveFilterableAdapter<MediaItem, MediaItemsStorage> {
    /**
     * Protected so that subclasses bind rows with the same listener; it stays null until
     * setItemListener is called.
     */
    protected YoutubeItemView.Listener itemListener;

    private final IOMode mode;

    public MediaItemsStorageAdapter(MediaItemsStorage storage, IOMode mode) {
        super(storage);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem item = getItem(position);
        YoutubeItemView view = getItemView(convertView, parent);
        view.bind(item, itemListener, mode);
        return view;
    }

    protected YoutubeItemView getItemView(View convertView, ViewGroup parent) {
        // A recycled view is cast directly, so it must be a YoutubeItemView row.
        return convertView == null ? YoutubeItemView.create(parent.getContext()) : (YoutubeItemView) convertView;
    }

    @Override
    protected ImmutableList<? extends MediaItem> transformUpdateInBackground(MediaItemsStorage updatedObject) {
        // Snapshots the storage's current items, so later changes to the storage do not alter the
        // list already in use.
        return ImmutableList.copyOf(updatedObject);
    }

    @Override
    public SearchSuggestions getSuggestionTask() {
        return SearchSuggestions.stub;
    }

    @Override
    public boolean isSuggestionMode() {
        return false;
    }

    @Override
    protected boolean isItemMatchesFilter(MediaItem item, CharSequence filter) {
        // A null title never matches.
        return StringUtils.containsIgnoreCase(item.getTitle(), filter);
    }

    public void setItemListener(YoutubeItemView.Listener itemListener) {
        this.itemListener = itemListener;
    }
}
