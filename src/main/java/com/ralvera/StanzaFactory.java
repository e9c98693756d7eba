/*
 * Static builders for roster-management stanzas. One builds an IQ set that removes a JID from the
 * connected user's roster; the others build unsubscribe or unsubscribed presences to a JID, sent
 * from the connected user. Each call builds a new stanza and sends nothing.
 */
package com.ralvera;

import org.jxmpp.util.XmppStringUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public final class StanzaFactory {
    /**
     * Construction always throws, so the class is used only through its static methods.
     */
    private StanzaFactory( ) {
        throw Exceptions.unsupported("STUB!");
    }

    public static Stanza removeRosterItem(String JID, XMPPConnection connection) {
        RosterPacket subscrRem = new RosterPacket();
        // Addressed to the user's own bare JID, with the resource stripped.
        subscrRem.setTo(XmppStringUtils.parseBareJid(connection.getUser()));
        subscrRem.setType(IQ.Type.set);

        // The item has a null name; the remove item type set next marks the entry for deletion.
        RosterPacket.Item item = new RosterPacket.Item(JID, null);
        item.setItemType(RosterPacket.ItemType.remove);

        subscrRem.addRosterItem(item);
        return subscrRem;
    }

    public static Stanza unsubscribe(String JID, XMPPConnection connection) {
        Presence pr = new Presence(Presence.Type.unsubscribe);
        pr.setTo(JID);
        pr.setFrom(connection.getUser( ));
        return pr;
    }

    public static Stanza unsubscribed(String JID, XMPPConnection connection) {
        Presence pr = new Presence(Presence.Type.unsubscribed);
        pr.setTo(JID);
        pr.setFrom(connection.getUser( ));
        return pr;
    }

}
