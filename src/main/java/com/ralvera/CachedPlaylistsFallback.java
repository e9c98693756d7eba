/*
 * Fallback for a failed remote playlist fetch. It logs the error, then serves the user's playlists
 * from the local index.
 */
package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Set;

public final class CachedPlaylistsFallback implements AsyncFunction<Throwable, Set<MediaItemPager>>
{
    @Override
    public ListenableFuture<Set<MediaItemPager>> apply(Throwable t) {
        UserPlaylists.log.error("failed to get playlists for user {} ", user, t);
        final Set<MediaItemPager> playlists = userPlaylists.playlistsFor(user);
        // With nothing cached, the original throwable is passed on, so the caller sees the real
        // error rather than an empty result.
        return playlists.isEmpty() ? Futures.<Set<MediaItemPager>>immediateFailedFuture(t) : Futures.immediateFuture(playlists);
    }

    final UserPlaylists userPlaylists;
    final AccountId user;
    
    public CachedPlaylistsFallback(UserPlaylists userPlaylists, AccountId user)
    {
    	this.userPlaylists = userPlaylists;
    	this.user = user;
    }
}
