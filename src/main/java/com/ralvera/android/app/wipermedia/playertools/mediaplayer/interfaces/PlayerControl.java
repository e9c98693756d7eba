/*
 * Transport commands for a player, plus release and playing a new URI source.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces;

public interface PlayerControl {

	void play();

	void pause();

	void stop();

	void next();

	void previous();

	void release();

	boolean playNewSource(String uri);
}
