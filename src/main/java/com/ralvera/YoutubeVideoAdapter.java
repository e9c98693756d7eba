/*
 * Adds an ID-based selection to the paged channel adapter. SelectionAdapterBridge maps positions
 * to video IDs and redraws the list on change, and SelectedPredicate tests videos against the
 * selected IDs. With showSelection on, getView binds each row with its selected flag instead of
 * the player-state binding.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeItemView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.youtube.YoutubeVideo;

public class YoutubeVideoAdapter extends PagedYoutubeAdapter {

    /**
     * Public so callers can change and read the selection directly; every change redraws the list.
     */
    public final Selection<String> selection = new SelectionAdapterBridge();
    /**
     * Checks whether a video's ID is in the selection at the moment it is applied.
     */
    public final Predicate<YoutubeVideo> selectedFilter = new SelectedPredicate();
    protected final boolean showSelection;

    protected YoutubeVideoAdapter(ChannelInfo source, PlayerState playerState, IOMode mode, boolean showSelection) {
        super(source, playerState, mode);
        this.showSelection = showSelection;
    }

    public static YoutubeVideoAdapter create(ChannelInfo source, PlayerState state, IOMode mode, boolean showSelection) {
        return new YoutubeVideoAdapter(source, state, mode, showSelection);
    }

    /**
     * Toggles the selection; it does not only query it.
     */
    public final boolean toggleSelection(String selected){
        return selection.toggle(selected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!showSelection) {
            // Without showSelection, rows keep the plain binding from the superclass.
            return super.getView(position, convertView, parent);
        }
        MediaItem track = (MediaItem) getItem(position);
        YoutubeItemView itemView = createItemView(convertView, parent);
        // The flag is looked up by ID, so a selected video stays marked when its position changes.
        itemView.bindWithFlag(track, playerState, selection.isSelected(track.getID()));
        return itemView;
    }

    final class SelectionAdapterBridge extends SelectionSet<String> {
        @Override
        public final String idAt(int position) {
            YoutubeVideo item = getItem(position);
            // A null item gives a null ID instead of throwing.
            return (null == item) ? (null) : (item.getID());
        }

        @Override
        public final int getCount() {
            // The selection sees the same item count as the list.
            return YoutubeVideoAdapter.this.getCount();
        }

        @Override
        public final void onSelectionChanged() {
            notifyDataSetChanged();
        }
    }

    final class SelectedPredicate implements Predicate<YoutubeVideo> {
        public final boolean apply(YoutubeVideo input) {
            // Uses the live selected set, so results follow later toggles.
            return selection.getSelectedIds().contains(input.getID());
        }
    }
}
