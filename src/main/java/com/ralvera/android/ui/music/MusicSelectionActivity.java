/*
 * Turns the music screen into a picker that keeps a set of selected items per IOMode. Pages add or
 * remove items through the MediaSource callback, which counts as this activity. Each change
 * refreshes the per-tab counts and the share button. shareAndFinish tracks each selection and
 * returns every selected item as the activity result. Items chosen on the playlist screen are
 * merged into the PLAYLIST selection.
 */
package com.ralvera.android.ui.music;

import android.content.Intent;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ArrayUtils;
import com.ralvera.CollectionUtils;
import com.ralvera.MediaSource;
import com.ralvera.ViewUtils;
import com.ralvera.android.ui.fragment.SharingFragment;
import com.ralvera.client.media.MediaItem;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MusicSelectionActivity extends MusicActiviy
        implements MediaSource {

    /**
     * A mode has no entry until addMedia or a playlist result first stores a set for it.
     */
    private final Map<IOMode, Set<MediaItem>> selectedItems = Maps.newHashMap();

    protected Button shareButton;

    protected Properties.Context trackingContext;

    private Set<MediaItem> itemsForTab(MusicTab tab) {
        // The DISCOVER tab counts PLAYLIST and SEARCH selections together; every other tab maps to
        // a single mode.
        return (tab == MusicTab.DISCOVER) ?
                ImmutableSet.copyOf(CollectionUtils.concat(getMedia(IOMode.PLAYLIST), getMedia(IOMode.SEARCH))) :
                getMedia(IOMode.getIOModeByTab(tab));
    }

    private Set<MediaItem> itemsForMode(IOMode mode) {
        // Returns the stored mutable set, or a fresh empty one that is not stored, so callers must
        // put it back to keep changes.
        return Optional.fromNullable(selectedItems.get(mode)).or(new HashSet<MediaItem>());
    }

    private void updateShareButton() {
        TabAdapter adapter = tabAdapter;
        for (MusicTab tab : MusicTab.values()) {
            // Each tab's indicator shows that tab's selected-item count.
            adapter.updateIndicator(adapter.indexOf(tab), itemsForTab(tab).size());
        }

        int itemCount = count();
        // The quantity string uses the total both to pick the plural form and as its argument; at
        // 0 the button is hidden.
        shareButton.setText(getResources().getQuantityString(
                R.plurals.share_tracks,
                itemCount,
                itemCount));
        ViewUtils.setVisibleOrGone(shareButton, itemCount > 0);
    }

    private Set<MediaItem> allSelectedItems() {
        // Collecting into a set counts an item chosen under two modes only once.
        return ArrayUtils.toSet(
                CollectionUtils.flatten(selectedItems.values()));
    }

    // ---------------------------------------------------------------------------------------------
    // MediaSource
    // ---------------------------------------------------------------------------------------------

    @Override
    public final Set<MediaItem> getMedia(IOMode mode) {
        // Returns a copy, so callers cannot change the stored selection.
        return ImmutableSet.copyOf(itemsForMode(mode));
    }

    @Override
    public final void addMedia(IOMode mode, MediaItem media) {
        Set<MediaItem> items = itemsForMode(mode);

        // Adding an item that is already selected removes it, so repeated calls toggle it.
        if (items.contains(media)) {
            items.remove(media);
        } else {
            items.add(media);
        }

        // The put stores the fresh set when the mode had none yet.
        selectedItems.put(mode, items);
        updateShareButton();
    }

    @Override
    protected final Optional<MediaSource> getShareCallback() {
        return Optional.<MediaSource> of(this);
    }

    protected final void shareAndFinish() {
        for (MusicTab tab : MusicTab.values()) {
            // One songSent event per item and tab; DISCOVER reports both playlist and search items
            // under its own method.
            for (MediaItem item : itemsForTab(tab)) {
                if (item != null) {
                    trackEvent(AnalyticsEvents.songSent(tab.getMethod(), trackingContext, item));
                }
            }
        }

        Set<MediaItem> items = allSelectedItems();

        // The result carries the deduplicated selection under this extra key.
        Intent data = new Intent().putExtra("com.ralvera.android.tunesTrackList", (Serializable) items);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public final int count() {
        return allSelectedItems().size();
    }

    // ---------------------------------------------------------------------------------------------
    // Activity result handling:
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the playlist screen's result with OK is handled here; its items are merged into the
        // playlist selection rather than replacing it.
        if (requestCode == SharingFragment.PLAYLIST_ACTIVITY_INTENT && resultCode == RESULT_OK) {
            // endSelectionProcess defaults to false, so a result without it keeps the picker open.
            boolean finishAfterSelection = data.getBooleanExtra("endSelectionProcess", false);

            Set<MediaItem> items = (Set<MediaItem>)data.getSerializableExtra("selectedItems");
            IOMode mode = IOMode.PLAYLIST;
            // A missing selectedItems extra becomes an empty set, leaving the previous playlist
            // selection unchanged.
            Set<MediaItem> newItems = Optional.fromNullable(items).or(Collections.<MediaItem> emptySet());

            Set<MediaItem> previousItems = itemsForMode(mode);
            // Union with the earlier picks; for example previous {a, b} and new {b, c} give {a, b,
            // c}.
            selectedItems.put(mode, ArrayUtils.union(previousItems, newItems));

            if (finishAfterSelection) {
                shareAndFinish();
            } else {
                updateShareButton();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
