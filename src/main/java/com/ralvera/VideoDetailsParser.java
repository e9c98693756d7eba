/*
 * Guava function that parses one response string into a single YouTubeVideoInfo through
 * YouTubeVideoInfo.parse.
 */
package com.ralvera;

import com.google.common.base.Function;

public final class VideoDetailsParser implements Function {
    final YoutubeVideoLoader loader;

    public VideoDetailsParser(YoutubeVideoLoader loader) {
        this.loader = loader;
    }

    @Override
    public final Object apply(Object input) {
        return YouTubeVideoInfo.parse((String) input);
    }
}
