/*
 * Supplies the view group that hosts video and the index its video view needs.
 */
package com.ralvera;

import android.view.ViewGroup;

public interface VideoSurfaceProvider {
    ViewGroup getVideoSurface();

    int getVideoViewRequiredIndexOnSurface();
}
