/*
 * Moves media items between stanzas and tune extensions. toExtension wraps a collection in a new
 * extension, and getMediaItems gathers the items of every tune extension a stanza carries into one
 * immutable list.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jivesoftware.smack.packet.Stanza;

@Slf4j
public class MediaItemsMapper {

    public static TuneExtension toExtension(Collection<MediaItem> tunes) {
        // Returns null instead of an empty extension when there is nothing to send.
        return tunes.isEmpty() ? null : TuneExtension.of(tunes);
    }

    public static Collection<MediaItem> getMediaItems(Stanza message) {
        // Keeps only TuneExtension instances, maps each to its item list, drops null lists, then
        // flattens them in order. ImmutableList.copyOf rejects null elements, so a null item
        // inside a list would throw here.
        return ImmutableList.copyOf(Iterables.concat(Iterables.filter(Iterables.transform(
                Iterables.filter(message.getExtensions(), TuneExtension.class), toMediaItemFunction), Predicates.notNull())));
    }

    private static final Function<TuneExtension, Iterable<MediaItem>> toMediaItemFunction = new MediaItemExtractor();

    private static final class MediaItemExtractor implements Function<TuneExtension, Iterable<MediaItem>> {
        @Nullable
        @Override
        public Iterable<MediaItem> apply(@Nullable TuneExtension tunes) {
            return tunes.items;
        }
    }

}
