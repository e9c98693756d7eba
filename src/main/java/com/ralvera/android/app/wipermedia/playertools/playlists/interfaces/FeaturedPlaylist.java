package com.ralvera.android.app.wipermedia.playertools.playlists.interfaces;

public interface FeaturedPlaylist {
    boolean isRepeat();
    boolean isShuffle();
    void setRepeat(boolean repeat);
    void setShuffle(boolean shuffle);
}
