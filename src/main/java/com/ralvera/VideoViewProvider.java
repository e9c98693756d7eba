package com.ralvera;

import android.view.TextureView;

/**
 * Gives access to the view the player draws into.
 */
public interface VideoViewProvider {

    TextureView getVideoView();

}
