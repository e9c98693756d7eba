/*
 * Final step of a page load: copies each video's duration from the details map onto the matching
 * MediaItem, then returns the original query response so the chain yields it.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;

import java.util.Map;

import javax.annotation.Nullable;

final class VideoLengthApplier implements Function {
    final YoutubeVideoLoader loader;
    final Iterable videos;
    final Object queryResponse;

    VideoLengthApplier(YoutubeVideoLoader loader, Iterable videos, Object queryResponse) {
        this.loader = loader;
        this.videos = videos;
        this.queryResponse = queryResponse;
    }

    @Nullable
    @Override
    public final Object apply(Object videoDetails) {
        Map<String, YouTubeVideoInfo> videoDetailsMap = (Map<String, YouTubeVideoInfo>) videoDetails;
        for (MediaItem video : (Iterable<MediaItem>) this.videos) {
            // Videos missing from the map keep their current length; the items are changed in
            // place, so the returned response sees the new lengths.
            YouTubeVideoInfo details = videoDetailsMap.get(video.getID());

            if (details != null) {
                video.setLength(details.duration);
            }
        }

        return this.queryResponse;
    }
}
