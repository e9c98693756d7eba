/*
 * Adds ID-based selection to the media storage list. In selection mode each row is bound with its
 * selected state, and outside it rows render as they do in the parent adapter. The selection is
 * keyed by media item ID strings and kept in the inner Selection helper, which reads positions,
 * counts and data from this adapter and redraws the list on each change. getSelectedMediaItems
 * maps the stored IDs back to items by scanning the current data.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.android.ui.adapter.base.selection.SelectableAdapter;
import com.ralvera.android.ui.adapter.base.selection.SelectionHelper;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.YoutubeItemView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.MediaItemsStorage;

import java.util.Collection;
import java.util.Set;

public class SelectableMediaStorageAdapter extends MediaItemsStorageAdapter implements SelectableAdapter<String> {
    private final Selection selection = new Selection();
    /**
     * Fixed at construction, so it decides for the adapter's whole lifetime whether rows show
     * selection state or the IOMode binding.
     */
    private final boolean selectionMode;
    private final Predicate<MediaItem> isSelectedItem = new IsSelectedItem();

    public SelectableMediaStorageAdapter(MediaItemsStorage storage, IOMode mode, boolean selectionMode) {
        super(storage, mode);
        this.selectionMode = selectionMode;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;

        if (selectionMode) {
            MediaItem item = getItem(i);
            YoutubeItemView itemView = getItemView(view, viewGroup);

            // Binds with the selected flag instead of the IOMode the parent uses.
            itemView.bind(item, itemListener, selection.isItemSelected(item.getID()));

            result = itemView;
        } else {
            result = super.getView(i, view, viewGroup);
        }

        return result;
    }

    public Set<MediaItem> getSelectedMediaItems() {
        // Keeps the items from getData whose ID is in getSelectedItems. A selected ID with no
        // matching item adds nothing.
        return ImmutableSet.copyOf(Iterables.filter(getData(), isSelectedItem));
    }

    /**
     * These selection methods forward to the Selection helper.
     */
    @Override
    public void clearSelection() {
        selection.clearSelection();
    }

    @Override
    public Set<String> existingSelection() {
        return selection.existingSelection();
    }

    @Override
    public int getSelectedCount() {
        return selection.getSelectedCount();
    }

    @Override
    public Set<String> getSelectedItems() {
        return selection.getSelectedItems();
    }

    @Override
    public boolean isItemSelected(String itemID) {
        return selection.isItemSelected(itemID);
    }

    @Override
    public boolean isItemSelectedAt(int position) {
        return selection.isItemSelectedAt(position);
    }

    @Override
    public boolean reindexSelection() {
        return selection.reindexSelection();
    }

    @Override
    public void replaceSelection(Collection<? extends String> itemIDs) {
        selection.replaceSelection(itemIDs);
    }

    @Override
    public void selectAllItems() {
        selection.selectAllItems();
    }

    @Override
    public void setItemSelected(String itemID, boolean selected) {
        selection.setItemSelected(itemID, selected);
    }

    @Override
    public void setItemSelectedAt(int position, boolean selected) {
        selection.setItemSelectedAt(position, selected);
    }

    @Override
    public boolean toggleSelection(int position) {
        return selection.toggleSelection(position);
    }

    @Override
    public boolean toggleSelection(String itemID) {
        return selection.toggleSelection(itemID);
    }

    private class Selection extends SelectionHelper<String> {
        @Override
        protected String getItemID(int position) {
            MediaItem item = SelectableMediaStorageAdapter.this.getItem(position);
            // Null for positions that have no item.
            return item == null ? null : item.getID();
        }

        @Override
        protected int getCount() {
            return SelectableMediaStorageAdapter.this.getCount();
        }

        @Override
        protected boolean hasItemByID(String itemID) {
            // Searches getData with MediaItem.hasID, so an ID counts as present while any item in
            // that data carries it.
            return Iterables.any(SelectableMediaStorageAdapter.this.getData(), MediaItem.hasID(itemID));
        }

        @Override
        protected void onSelectionChanged() {
            // Redraws the rows so their selected flags follow the change.
            SelectableMediaStorageAdapter.this.notifyDataSetChanged();
        }
    }

    private class IsSelectedItem implements Predicate<MediaItem> {

        @Override
        public boolean apply(MediaItem input) {
            // Calls getSelectedItems once for each item tested.
            return SelectableMediaStorageAdapter.this.getSelectedItems().contains(input.getID());
        }
    }
}
