/*
 * Guava function that parses a video details response string into a map keyed by video id, through
 * YouTubeVideoInfo.parseVideoInfos. YoutubeVideoLoader chains it before VideoLengthApplier; parse
 * errors are rethrown unchanged and fail the future.
 */
package com.ralvera;

import com.google.common.base.Function;
import java.util.Map;

final class VideoDetailsMapParser implements Function {
    final YoutubeVideoLoader loader;

    VideoDetailsMapParser(YoutubeVideoLoader loader) {
        this.loader = loader;
    }

    private static Map<String, YouTubeVideoInfo> parseVideoDetails(String in) {
        Map<String, YouTubeVideoInfo> out;

        try {
            out = YouTubeVideoInfo.parseVideoInfos(in);
        } catch (Throwable t) {
            //TODO: Fix error handling
            throw t;
        }

        return out;
    }

    @Override
    public final Object apply(Object input) {
        return parseVideoDetails((String) input);
    }
}
