/*
 * Adds items to a playlist's local storage at once, then sends only those items not already held
 * in addedItems through Playlist.addItems, returning that call's future.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.concurrent.Callable;

final class AddPlaylistItemsTask
        implements Callable
{

    public final Object call()
    {
    	this.playlist.storage.addAll(items);
    	return this.playlist.addItems(ArrayUtils.difference(ImmutableSet.copyOf(items), this.playlist.addedItems.getUnsentTracks()));
    }
    
    AddPlaylistItemsTask(Playlist playList, Collection items)
    {
    	this.playlist = playList;
    	this.items = items;
    }

	final Playlist playlist;
    final Collection items;
}
