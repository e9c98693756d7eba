/*
 * Lists cached playlist items with an ID-based selection. Selection calls are delegated to
 * SelectionAdapterBridge, which maps positions to item IDs through this adapter and refreshes the
 * list when the selection changes. When selectedOnly is set, rows are bound with a selected flag
 * instead of the superclass binding.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeItemView;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class SelectableYoutubeAdapter extends YoutubeItemAdapter implements Selection<String> {

    /**
     * Holds the selected IDs. Its position lookups read this adapter's current, possibly filtered,
     * items.
     */
    private final SelectionAdapterBridge selection = new SelectionAdapterBridge();
    /**
     * Reports whether an item's ID is among the currently selected IDs.
     */
    private final Predicate<MediaItem> selectedFilter = new SelectedPredicate();
    /**
     * Chooses the flag-style row binding in getView.
     */
    private final boolean selectedOnly;

    private SelectableYoutubeAdapter(PlayerState playerState, PlaylistItemCache source, IOMode mode, boolean selectedOnly) {
        super(playerState, source, mode);
        this.selectedOnly = selectedOnly;
    }

    public static SelectableYoutubeAdapter create(PlayerState playerState, PlaylistItemCache source, IOMode mode, boolean selectedOnly) {
        return new SelectableYoutubeAdapter(playerState, source, mode, selectedOnly);
    }

    @Override
    public final void selectAll() {
        selection.selectAll();
    }

    @Override
    public final void setSelectedIds(Collection<? extends String> ids) {
        selection.setSelectedIds(ids);
    }

    @Override
    public final boolean toggleAt(int position) {
        return selection.toggleAt(position);
    }

    /**
     * Toggles the selection state of the ID and returns the result of that toggle.
     */
    public final boolean toggleSelection(String selected){
        // Also reached through toggle, so both entry points change the same set.
        return selection.toggle(selected);
    }

    @Override
    public final int getSelectedCount() {
        return selection.getSelectedCount();
    }

    @Override
    public final boolean isSelected(String item) {
        // The argument must be an ID and not a MediaItem.
        return selection.isSelected(item);
    }

    @Override
    public final boolean isSelectedPosition(int position) {
        return selection.isSelectedPosition(position);
    }

    @Override
    public final boolean toggle(String id) {
        // Toggles the selection of the ID.
        return toggleSelection(id);
    }

    @Override
    public Set<String> getSelectedIds() {
        // Callers get a read-only view over the selection's set.
        return Collections.unmodifiableSet(selection.getSelectedIds());
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (!selectedOnly) {
            // Without selectedOnly, rows use the plain player-state binding.
            return super.getView(position, convertView, parent);
        }

        MediaItem track = getItem(position);
        YoutubeItemView itemView = createItemView(convertView, parent);
        // The row flag comes from the item's ID, so the selection survives reordering of the
        // items.
        itemView.bindWithFlag(track, mediaState, selection.isSelected(track.getID()));
        return itemView;
    }

    final class SelectionAdapterBridge extends SelectionSet<String> {
        @Override
        public final String idAt(int position) {
            // A null item yields a null ID rather than throwing.
            MediaItem item = SelectableYoutubeAdapter.this.getItem(position);
            return (item == null) ? (null) : (item.getID());
        }

        @Override
        public final int getCount() {
            return SelectableYoutubeAdapter.this.getCount();
        }

        @Override
        public final void onSelectionChanged() {
            // Any selection change redraws the rows so the flags update.
            notifyDataSetChanged();
        }
    }

    final class SelectedPredicate implements Predicate<MediaItem> {
        public final boolean apply(MediaItem input) {
            // Reads the selection through getSelectedIds on each call, so it reflects the current
            // state.
            return getSelectedIds().contains(input.getID());
        }
    }
}
