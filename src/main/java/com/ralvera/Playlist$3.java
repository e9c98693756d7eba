package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.concurrent.Callable;

final class Playlist$3
        implements Callable
{

    /**
     * Removes locally first, then sends only the items not already waiting in the unsent-remove
     * set, so queued removals are not repeated.
     */
    public final Object call()
    {
        this.playlist.storage.removeAll(items);
        return this.playlist.removeItems(ArrayUtils.difference(ImmutableSet.copyOf(items), this.playlist.removedItems.getUnsentTracks()));
    }

    Playlist$3(Playlist playList, Collection playListMediaItems)
    {
    	this.playlist = playList;
    	this.items = playListMediaItems;
    }

	final Playlist playlist;
    final Collection items;
}
