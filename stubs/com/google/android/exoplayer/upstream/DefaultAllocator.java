/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The buffer memory of the sample sources.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {
}
