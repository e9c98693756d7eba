package com.ralvera;

import android.widget.MediaController;

/**
 * MediaController control that also reports current and target state and whether playing is
 * requested.
 */
public interface VideoControl extends MediaController.MediaPlayerControl, Observable<VideoControl> {
	int getCurrentState();
	int getTargetState();
	boolean isPlayRequested();
}
