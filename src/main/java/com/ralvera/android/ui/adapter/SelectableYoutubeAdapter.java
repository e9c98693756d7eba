/*
 * Adds ID-based selection to the YouTube list. It offers the same public selection methods as the
 * selectable adapters without declaring SelectableAdapter, and forwards each one to an inner
 * helper typed as that interface. In selection mode rows are bound with their selected state;
 * otherwise the parent YoutubeAdapter renders them. getSelectedMediaItems maps the selected IDs
 * back to videos by scanning getData.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.ui.adapter.base.selection.SelectableAdapter;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.YoutubeItemView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.youtube.YoutubeFetchable;
import com.ralvera.youtube.YoutubeVideo;

import java.util.Collection;
import java.util.Set;

public class SelectableYoutubeAdapter extends YoutubeAdapter {
    private final YoutubeFetchable storage;
    private final boolean selectionMode;
    /**
     * The inner class below reuses the name SelectionHelper and extends the base class by its full
     * name, so inside this file the short name means the inner class.
     */
    private final SelectableAdapter<String> selectionHelper = new SelectionHelper();
    private final Predicate<YoutubeVideo> isSelectedItem = new IsSelectedItem();

    public SelectableYoutubeAdapter(YoutubeFetchable pageLoader, ObservableMediaPlayer player, IOMode mode, boolean selectionMode) {
        super(pageLoader, player, mode);
        this.storage = pageLoader;
        this.selectionMode = selectionMode;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;

        // selectionMode is fixed at construction, so every row takes the same one of these two
        // branches for the adapter's whole lifetime.
        if (selectionMode) {
            MediaItem item = getItem(i);
            YoutubeItemView itemView = getItemView(view, viewGroup);

            // Binds with the selected flag in place of the IOMode the parent uses.
            itemView.bind(item, itemListener, selectionHelper.isItemSelected(item.getID()));

            result = itemView;
        } else {
            result = super.getView(i, view, viewGroup);
        }

        return result;
    }

    public ImmutableSet<? extends MediaItem> getSelectedMediaItems() {
        // Keeps the videos from getData whose ID is selected, as an immutable set.
        return ImmutableSet.copyOf(Iterables.filter(getData(), isSelectedItem));
    }

    public void clearSelection() {
        selectionHelper.clearSelection();
    }

    public Set<String> existingSelection() {
        return selectionHelper.existingSelection();
    }

    public int getSelectedCount() {
        return selectionHelper.getSelectedCount();
    }

    public Set<String> getSelectedItems() {
        return selectionHelper.getSelectedItems();
    }

    public boolean isItemSelected(String itemID) {
        return selectionHelper.isItemSelected(itemID);
    }

    public boolean isItemSelectedAt(int position) {
        return selectionHelper.isItemSelectedAt(position);
    }

    public boolean reindexSelection() {
        return selectionHelper.reindexSelection();
    }

    public void replaceSelection(Collection<? extends String> itemIDs) {
        selectionHelper.replaceSelection(itemIDs);
    }

    public void selectAllItems() {
        selectionHelper.selectAllItems();
    }

    public void setItemSelected(String itemID, boolean selected) {
        selectionHelper.setItemSelected(itemID, selected);
    }

    public void setItemSelectedAt(int position, boolean selected) {
        selectionHelper.setItemSelectedAt(position, selected);
    }

    public boolean toggleSelection(int position) {
        return selectionHelper.toggleSelection(position);
    }

    public boolean toggleSelection(String itemID) {
        return selectionHelper.toggleSelection(itemID);
    }

    private class SelectionHelper extends com.ralvera.android.ui.adapter.base.selection.SelectionHelper<String> {
        @Override
        protected String getItemID(int position) {
            YoutubeVideo item = SelectableYoutubeAdapter.this.getItem(position);
            // Null for positions that have no video; the ID comes from YoutubeVideo.getId.
            return item == null ? null : item.getId();
        }

        @Override
        protected int getCount() {
            return SelectableYoutubeAdapter.this.getCount();
        }

        @Override
        protected boolean hasItemByID(String itemID) {
            // An ID counts as present when any video in getData matches YoutubeVideo.hasID for it.
            return Iterables.any(SelectableYoutubeAdapter.this.getData(), YoutubeVideo.hasID(itemID));
        }

        @Override
        protected void onSelectionChanged() {
            // Redraws the rows so their selected flags follow every change.
            SelectableYoutubeAdapter.this.notifyDataSetChanged();
        }
    }

    private class IsSelectedItem implements Predicate<YoutubeVideo> {

        @Override
        public boolean apply(YoutubeVideo input) {
            // Calls getSelectedItems once for each video tested.
            return SelectableYoutubeAdapter.this.getSelectedItems().contains(input.getId());
        }
    }
}
