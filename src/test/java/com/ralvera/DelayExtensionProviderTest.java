package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When a message that waited on the server was sent: both delay forms the server may add. */
@RunWith(RobolectricTestRunner.class)
public class DelayExtensionProviderTest {
    private final DelayExtensionProvider provider = new DelayExtensionProvider();

    private DelayExtension parse(String xml) throws Exception {
        return (DelayExtension) provider.parse(PacketParserUtils.getParserFor(xml), 0);
    }

    @Test
    public void modernAndLegacyStampsAreUtc() throws Exception {
        DelayExtension modern = parse("<delay xmlns='urn:xmpp:delay' from='wiper' stamp='2015-03-02T10:20:30Z'>Offline</delay>");
        assertEquals(1425291630000L, modern.stamp.getTime());
        assertEquals("Offline", modern.text);
        assertEquals("wiper", modern.from);
        assertEquals(1425291630250L, parse("<delay xmlns='urn:xmpp:delay' stamp='2015-03-02T12:20:30.250+0200'/>").stamp.getTime());
        assertEquals(1425291630000L, parse("<x xmlns='jabber:x:delay' stamp='20150302T10:20:30'/>").stamp.getTime());
    }

    @Test
    public void stampsWithAColonInTheOffsetOrMicrosecondsAreRead() throws Exception {
        assertEquals(1425291630000L, parse("<delay xmlns='urn:xmpp:delay' stamp='2015-03-02T12:20:30+02:00'/>").stamp.getTime());
        assertEquals(1425291630250L, parse("<delay xmlns='urn:xmpp:delay' stamp='2015-03-02T10:20:30.250123Z'/>").stamp.getTime());
    }

    @Test
    public void anUnreadableStampIsTakenAsNow() throws Exception {
        long before = System.currentTimeMillis();
        Date stamp = parse("<delay xmlns='urn:xmpp:delay' stamp='yesterday noon'/>").stamp;
        assertTrue(stamp.getTime() >= before);
    }

    @Test
    public void aDelayWithoutStampIsTakenAsNow() throws Exception {
        long before = System.currentTimeMillis();
        DelayExtension delay = parse("<delay xmlns='urn:xmpp:delay' from='wiper'>Offline</delay>");
        assertTrue(delay.stamp.getTime() >= before);
        assertEquals("Offline", delay.text);
    }
}
