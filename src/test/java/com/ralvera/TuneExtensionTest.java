package com.ralvera;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Iterables;
import com.ralvera.client.media.MediaItem;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared track as it arrives in a message. */
@RunWith(RobolectricTestRunner.class)
public class TuneExtensionTest {
    @Test
    public void aTuneWrittenOnSeveralLinesKeepsItsFields() throws Exception {
        TuneExtension tune = (TuneExtension) new TuneExtension.TuneProvider().parse(PacketParserUtils.getParserFor(
                "<tune xmlns='jabber:info:unison'>\n  <length>215</length>\n  <title>Song A</title>\n</tune>"), 0);
        MediaItem item = Iterables.getOnlyElement(tune.items);
        assertEquals("Song A", item.getTitle());
        assertEquals(215, item.getLength());
    }
}
