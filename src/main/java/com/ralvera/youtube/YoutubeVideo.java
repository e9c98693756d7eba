package com.ralvera.youtube;

import com.ralvera.client.media.MediaItem;

/**
 * A YouTube video as a playable media item, identified by its video id.
 */
public class YoutubeVideo extends MediaItem {

    public YoutubeVideo(String videoId) {
        setID(videoId);
        setSource(Source.YOUTUBE);
    }

    public final String getId() {
        return getID();
    }
}
