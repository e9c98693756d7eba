package com.ralvera;

import static org.junit.Assert.assertEquals;

import com.ralvera.client.media.MediaItem;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MediaItemsMapperTest {
    @Test
    public void aTrackSharedInAChatArrivesWithTheMessage() throws Exception {
        ProviderManager.addExtensionProvider(TuneExtension.ELEMENT_NAME, TuneExtension.NAMESPACE, new TuneExtension.TuneProvider());
        final MediaItem track = new MediaItem();
        track.setID("v1");
        track.setTitle("Rock & Roll");
        track.setSource(MediaItem.Source.YOUTUBE);
        track.setLength(185);
        track.setThumbnailURL("http://img.test/v1.jpg?s=1&t=2");

        final Message sent = new Message("bob@example.com", Message.Type.chat);
        sent.addExtension(MediaItemsMapper.toExtension(Collections.singletonList(track)));
        final Message received = (Message) PacketParserUtils.parseStanza(sent.toXML().toString());

        final Collection<MediaItem> items = MediaItemsMapper.getMediaItems(received);
        assertEquals(1, items.size());
        final MediaItem got = items.iterator().next();
        assertEquals("v1", got.getID());
        assertEquals("Rock & Roll", got.getTitle());
        assertEquals(MediaItem.Source.YOUTUBE, got.getSource());
        assertEquals(185, got.getLength());
        assertEquals("http://img.test/v1.jpg?s=1&t=2", got.getThumbnailURL());
    }
}
