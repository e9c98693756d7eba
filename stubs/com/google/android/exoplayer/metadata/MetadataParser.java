/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Parses timed metadata.
 */
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
}
