/*
 * Removes items from a playlist's local storage at once, matching them by ID. It then asks the
 * server to remove only those items not already held in removedItems, returning the future from
 * Playlist.removeItems.
 */
package com.ralvera;

import com.ralvera.client.media.MediaItem;
import java.util.Set;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.concurrent.Callable;

final class RemovePlaylistItemsTask
        implements Callable
{

    public final Object call()
    {
        // The store keeps every item that is not among the removed ones.
        final Set<String> removedIds = ImmutableSet.copyOf(Iterables.transform((Collection<MediaItem>) items, MediaItem.getID));
        // Iterables.filter is a lazy view over storage itself, so it is copied into an
        // ImmutableList before replaceAll changes the storage.
        this.playlist.storage.replaceAll(ImmutableList.copyOf(Iterables.filter(this.playlist.storage,
                Predicates.not(Predicates.compose(Predicates.in(removedIds), MediaItem.getID)))));
        return this.playlist.removeItems(ArrayUtils.difference(ImmutableSet.copyOf(items), this.playlist.removedItems.getUnsentTracks()));
    }

    RemovePlaylistItemsTask(Playlist playList, Collection playListMediaItems)
    {
    	this.playlist = playList;
    	this.items = playListMediaItems;
    }

	final Playlist playlist;
    final Collection items;
}
