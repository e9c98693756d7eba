/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The ID3 metadata parser.
 */
package com.google.android.exoplayer.metadata;

import java.util.Map;

public final class Id3Parser implements MetadataParser<Map<String, Object>> {
}
