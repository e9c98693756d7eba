package com.ralvera.client.media;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.media.storage.MediaStorage;

import org.apache.commons.lang3.Validate;

/**
 * The legacy client's media side over its media storage: tells whether a track is among the
 * favourites.
 */
public class MediaController {
    private final MediaStorage mediaStorage;

    public MediaController(WiperClientContext context, Chats chats, MediaStorage mediaStorage) {
        this.mediaStorage = Validate.notNull(mediaStorage);
    }

    public boolean isFavourite(MediaItem item) {
        return item != null && mediaStorage.getFavourites().contains(item.getID());
    }
}
