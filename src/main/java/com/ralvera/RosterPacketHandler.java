/*
 * Applies XMPP roster pushes to the contact list. apply lets only RosterEvent events through;
 * onEvent handles each item of a set packet: an id with no listed contact is read from the server
 * with its account, a remove item is read again and then dropped, and any other item stores its
 * ask and subscription before a reread. Result packets are ignored and any other type throws.
 */
package com.ralvera;

import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TContactEJ;

import java.util.Iterator;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public final class RosterPacketHandler implements EventListener {
    private final ContactList contactList;
    private final ContactsSyncAdapter syncAdapter;

    public RosterPacketHandler(ContactList contactList, ContactsSyncAdapter syncAdapter) {
        this.contactList = contactList;
        this.syncAdapter = syncAdapter;
    }

    @Override
    public final void onEvent(Object object) {
        RosterPacket rosterPacket = ((RosterEvent) object).getPacket();
        IQ.Type type = rosterPacket.getType();
        if (type == IQ.Type.set) {
            Iterator iterator = rosterPacket.getRosterItems().iterator();
            while (iterator.hasNext()) {
                RosterPacket.Item item = (RosterPacket.Item) iterator.next();
                // The item's JID is parsed to the account id that keys the contact list.
                AccountId accountId = JidParser.parse(item.getUser());
                TContactEJ contact = contactList.get(accountId);

                if (contact == null) {
                    // An unlisted id is only read, whatever the item type, and that read stores
                    // the contact through the adapter's result handler.
                    syncAdapter.syncContact(accountId, true);
                } else if (item.getItemType() == RosterPacket.ItemType.remove) {
                    // The roster item is gone: so is the contact (ContactList.removeKey takes it out), once a
                    // read already in flight is stored (syncContact starts after it), as its older answer
                    // would bring the contact back.
                    final AccountId removed = contact.getID();
                    syncAdapter.syncContact(accountId, true).addListener(new Runnable() {
                        @Override
                        public void run() {
                            contactList.removeKey(removed);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    // The update carries only ask and subscription; it replaces the stored contact
                    // and a server read with the account follows.
                    TContactEJ update = new TContactEJ();
                    // A pending subscription maps to ask out and anything else to none, so a push
                    // never sets ask in.
                    update.setAsk(ObjectUtils.equals(item.getItemStatus(), RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)
                            ? TContactEJ.Ask.out
                            : TContactEJ.Ask.none);
                    RosterPacket.ItemType itemType = item.getItemType();
                    TContactEJ.Subscription sub;
                    // remove is handled above, so the default covers none and any other item type.
                    switch (itemType) {
                        case to:
                            sub = TContactEJ.Subscription.to;
                            break;
                        case from:
                            sub = TContactEJ.Subscription.from;
                            break;
                        case both:
                            sub = TContactEJ.Subscription.both;
                            break;
                        default:
                            sub = TContactEJ.Subscription.none;
                            break;
                    }
                    update.setSubscription(sub);
                    // putContact merges the update into the held contact, so fields the push lacks
                    // keep their values.
                    contactList.putContact(accountId, update);
                    syncAdapter.syncContact(accountId, true);
                }
            }
        } else if (rosterPacket.getType() != IQ.Type.result) {
            throw new IllegalArgumentException("Unexpected roster packet type: " + rosterPacket.getType());
        }
    }


    /**
     * onEvent's cast to RosterEvent depends on this filter.
     */
    @Override
    public final boolean apply(Object event) {
        return ((Event) event).getType().equals(Event.Type.RosterEvent);
    }
}
