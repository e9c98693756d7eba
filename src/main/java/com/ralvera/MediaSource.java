/*
 * Stores media items grouped by IOMode and reports a total count. sizeFunction exposes count as a
 * Guava Function for mapping over sources.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;

import java.util.Set;

public interface MediaSource {

    void addMedia(IOMode iomode, MediaItem media);

    int count();

    Set<MediaItem> getMedia(IOMode iomode);

    Function<MediaSource, Integer> sizeFunction = new Function<MediaSource, Integer>() {
        @Override
        public final Integer apply(MediaSource source) {
            // Boxes the int count, so a null source throws here.
            return source.count();
        }
    };

}
