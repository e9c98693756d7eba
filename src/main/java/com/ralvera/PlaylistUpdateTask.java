/*
 * Sends a playlist's local Playlist2 to the server in an UpdatePlaylist request and hands the
 * result to the playlist's shared updateCallback.
 */
package com.ralvera;

public final class PlaylistUpdateTask
        implements Runnable
{

    /**
     * Sends the playlist update when connected; when offline the callback is notified of the
     * failure.
     */
    public final void run()
    {
    	PlaylistRequester requester = playlist.playlistRequester;
                
    	// singlePlaylistExtractor reduces the response to one Playlist2, which
    	// UpdateCallback.onSuccess checks for a matching ID before merging.
    	Futures.addCallback(requester.connection.isConnected() ?
    	    		Futures.transform(requester.connection.executeRequest(new UpdatePlaylist.Request(playlistData)), PlaylistRequester.singlePlaylistExtractor) 
    	    		: Futures.immediateFailedFuture(new IllegalStateException("Not connected")), 
    	    		playlist.updateCallback);
    }

    public PlaylistUpdateTask(Playlist playlist, Playlist2 data)
    {
    	this.playlist = playlist;
    	playlistData = data;
    }

	final Playlist playlist;
    /**
     * The data sent, given separately from playlist.data.
     */
    final Playlist2 playlistData;
}
