/*
 * Declares a single callback that runs when an audio or phone focus event arrives.
 */
package com.ralvera.android.app.wipermedia.playertools.audiofocus;

public interface FocusEventProcessor {

	public void processEvent();
}
