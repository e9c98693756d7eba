/*
 * YouTube item row for the discovery lists. While its item is playing, it shows a selection
 * overlay and a mid-grey title, and otherwise a black title.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.ViewUtils;
import com.ralvera.client.media.MediaItem;

public class YoutubeDiscoveryItemView extends YoutubeItemView {

    /**
     * Assigned by the injecting subclass from the view's layout.
     */
    protected View selectionOverlay;

    public YoutubeDiscoveryItemView(Context context) {
        super(context);
    }

    public static YoutubeDiscoveryItemView create(Context context) {
        return YoutubeDiscoveryItemView_.build(context);
    }

    @Override
    protected final void bindItem(MediaItem item, boolean isPlaying, IOMode playMode) {
        super.bindItem(item, isPlaying, playMode);

        // The overlay follows the playing flag, not the add-mode selection, and it is applied
        // after the base class has bound the item.
        ViewUtils.setVisibleOrGone(selectionOverlay, isPlaying);
    }

    @Override
    protected final void setSelectedStyle(boolean isPlaying) {
        // A playing item gets a mid-grey title and any other item a black one.
        int selectedColorId = isPlaying ? R.color.wiper_mid_grey : R.color.wiper_black;
        titleView.setTextColor(getResources().getColor(selectedColorId));
    }

}
