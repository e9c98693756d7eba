/*
 * Keeps the local contact store in step with roster pushes from the XMPP server. Only roster
 * events get through accepted; in onEvent, set packets are applied item by item, result packets
 * are ignored and any other type throws. A contact that is not yet stored is fetched in full. A
 * stored contact is either removed, or given a partial update of its ask and subscription state
 * and then fetched again.
 */
package com.ralvera.client.contact.auth;

import com.ralvera.AccountId;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.contact.ContactStorage;
import com.ralvera.client.contact.ContactsSyncAdapter;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.core.protocol.event.xmpp.RosterPushEvent;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.JidParser;
import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class RosterPushEventHandler implements FilteredEventListener {

	private final ContactStorage		contactStorage;
	private final ContactsSyncAdapter	contactsSyncAdapter;

	@Override
	public boolean accepted(Event event) {
		return event.getType().equals(Event.Type.RosterEvent);
	}

	@Override
	public void onEvent(Event event) {
		// The cast relies on accepted having let through only RosterEvent events.
		RosterPushEvent rosterPushEvent = (RosterPushEvent) event;
		RosterPacket packet = rosterPushEvent.getPacket();

		if (packet.getType().equals(IQ.Type.set)) {
			handlePacket(packet);
		} else if (packet.getType().equals(IQ.Type.result)) {
			CodeStyle.noop(); // do nothing when roster packet result passed
		} else {
			throw new IllegalArgumentException("Unexpected roster packet type: " + packet.getType());
		}
	}

	private void handlePacket(RosterPacket packet) {
		for (RosterPacket.Item item : packet.getRosterItems()) {
			// Each item's user JID becomes the storage key. A remove item for a contact that is
			// not stored still takes the new-contact path and starts a fetch.
			AccountId contactID = JidParser.parse(item.getUser());
			TContactEJ currentContact = contactStorage.get(contactID);

			if (currentContact == null) {
				onGotNewContact(contactID);
			} else {

				if (item.getItemType() == RosterPacket.ItemType.remove) {
					contactStorage.remove(currentContact.getID());
				} else {
					// The ask and subscription update is written before the refetch with the flag
					// false is started.
					putRosterItemUpdate(contactID, item);
					contactsSyncAdapter.fetchContact(contactID, false);
				}

			}
		}
	}

	/**
	 * Protected hook for a contact the roster names but storage lacks; handlePacket ignores the
	 * returned future.
	 */
	protected ListenableFuture<TContactEJ> onGotNewContact(AccountId contactID) {
		return contactsSyncAdapter.fetchContact(contactID, true);
	}

	private void putRosterItemUpdate(AccountId contactID, RosterPacket.Item item) {
		TContactEJ update = new TContactEJ();

		update.setAsk(toAsk(item.getItemStatus()));
		update.setSubscription(toSubscription(item.getItemType()));
		contactStorage.putUpdate(contactID, update);
	}

	/**
	 * Maps the roster item type onto the stored subscription; remove, none and any other type fall
	 * to none.
	 */
	private static TContactEJ.Subscription toSubscription(RosterPacket.ItemType itemType) {
		final TContactEJ.Subscription subscription;

		switch (itemType) {
		case to:
			subscription = TContactEJ.Subscription.to;
			break;
		case from:
			subscription = TContactEJ.Subscription.from;
			break;
		case both:
			subscription = TContactEJ.Subscription.both;
			break;
		default:
			subscription = TContactEJ.Subscription.none;
			break;
		}

		return subscription;
	}

	/**
	 * SUBSCRIPTION_PENDING gives Ask.out. Anything else gives Ask.none, null included, because
	 * ObjectUtils.equals is null-safe.
	 */
	private static TContactEJ.Ask toAsk(RosterPacket.ItemStatus itemStatus) {
		return ObjectUtils.equals(itemStatus, RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) ? TContactEJ.Ask.out : TContactEJ.Ask.none;
	}

	public RosterPushEventHandler(ContactStorage contactStorage, ContactsSyncAdapter contactsSyncAdapter) {
		this.contactStorage = contactStorage;
		this.contactsSyncAdapter = contactsSyncAdapter;
	}

}
