package com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces;

/**
 * Receives focus changes for the implementing object.
 */
public interface Focusable {

	/**
	 * Called when focus obtained by this object
	 */
	public void focusGained();

	/**
	 * Called when focus lost by this object
	 */
	public void focusLost();

}
