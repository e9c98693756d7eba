/*
 * Moves shared media items into and out of UnisonSharingInfo packet extensions. Outbound, it
 * builds one extension from a collection. Inbound, it gathers items from every matching extension
 * on the packet.
 */
package com.ralvera.client.chat.converters;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonSharingInfo;

import java.util.Collection;

import org.jivesoftware.smack.packet.Packet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharingConverter {

    private static final Logger log = LoggerFactory.getLogger(SharingConverter.class);
    
    private static final Function<UnisonSharingInfo, Iterable<MediaItem>> extractSharedTune = new ExtractSharedTune();

    
    public UnisonSharingInfo toPacketExtension(Collection<MediaItem> sharingItems) {
        // An empty collection yields null rather than an empty extension.
        return sharingItems.isEmpty() ? null
                                      : UnisonSharingInfo.attachSharingItems(sharingItems);
    }

    public Collection<MediaItem> fromPacketExtension(Packet packet) {
        // Extensions are filtered by class, and their items are flattened in order into one
        // immutable list. A packet with none gives an empty list, and ImmutableList.copyOf throws
        // NullPointerException on a null item.
        return ImmutableList.copyOf(Iterables.concat(Iterables.transform(Iterables.filter(packet.getExtensions(), UnisonSharingInfo.class), extractSharedTune)));
    }

    private static class ExtractSharedTune implements Function<UnisonSharingInfo, Iterable<MediaItem>> {

        @Override
        public Iterable<MediaItem> apply(UnisonSharingInfo input) {
            return input.getSharingItems();
        }

    }

}
