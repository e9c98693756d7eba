package com.ralvera.android.app.wipermedia.playertools.playlists.interfaces;

import com.ralvera.client.media.MediaItem;

public interface Playlist {
    MediaItem getCurrentTrack();
    MediaItem getNext();
    MediaItem getPrev();
    boolean hasNext();
    int size();
}
