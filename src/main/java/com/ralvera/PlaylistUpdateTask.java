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
    	PlaylistRequester playlistrequester = playlist.playlistRequester;
                
    	Futures.addCallback(playlistrequester.connection.isConnected() ?
    	    		Futures.transform(playlistrequester.connection.executeRequest(new UpdatePlaylist.Request(playlistData)), PlaylistRequester.singlePlaylistExtractor) 
    	    		: Futures.immediateFailedFuture(new IllegalStateException("Not connected")), 
    	    		playlist.updateCallback);
    }

    public PlaylistUpdateTask(Playlist playlist, Playlist2 plstdt)
    {
    	this.playlist = playlist;
    	playlistData = plstdt;
    }

	final Playlist playlist;
    final Playlist2 playlistData;
}
