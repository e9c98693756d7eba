/*
 * Single setter through which callers push a MediaPlayerState into a player.
 */
package com.ralvera;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

public interface StateSetter {

    void setState(MediaPlayerState state);

}
