/*
 * Shared Guava functions that read playback data from a MediaPlayerService's playerController, for
 * use with transforms over the service. They are interface fields, so both instances are static
 * and final and every caller shares them. Neither function keeps any state of its own.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.client.media.MediaItem;

public interface MediaServiceQueries {

    public final Function<MediaPlayerService, ImmutableList<? extends MediaItem>> PLAYLIST_FUNCTION = new PlaylistFunction();
    public final Function<MediaPlayerService, Optional<MediaItem>> CURRENT_ITEM_FUNCTION = new CurrentItemFunction();

    final class PlaylistFunction implements Function<MediaPlayerService, ImmutableList<? extends MediaItem>> {

        @Override
        public final ImmutableList<? extends MediaItem> apply(MediaPlayerService service) {
            // currentTrack is an Optional. When it is present, its queue's items are returned
            // through MediaQueue.ITEMS_FUNCTION. When it is absent, the result is an empty list
            // rather than an absent value.
            return service.playerController.currentTrack.transform(MediaQueue.ITEMS_FUNCTION).or(ImmutableList.of());
        }

    }

    final class CurrentItemFunction implements Function<MediaPlayerService, Optional<MediaItem>> {

        @Override
        public final Optional<MediaItem> apply(MediaPlayerService input) {
            return input.playerController.getCurrentMediaItem();
        }

    }

}
