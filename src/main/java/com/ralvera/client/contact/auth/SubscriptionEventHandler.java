/*
 * Answers presence subscription packets from other users, using the contact store to decide
 * whether to accept, ask back or decline. subscribe and subscribed presences both run
 * processSubscribeEvent, unsubscribe runs processUnsubscribePacket, and other presence types are
 * ignored. A subscribe for a contact not yet stored starts a fetch and reruns the same check once
 * the fetch completes, on the context's callback executor. Replies go out as requests on the
 * context's current XMPP connection.
 */
package com.ralvera.client.contact.auth;

import com.ralvera.AccountId;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.contact.ContactStorage;
import com.ralvera.client.contact.ContactsSyncAdapter;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.protocol.event.xmpp.SubscriptionEvent;
import com.ralvera.SubscribeRequest;
import com.ralvera.SubscribedRequest;
import com.ralvera.UnsubscribedRequest;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.JidParser;
import com.ralvera.utils.CodeStyle;

import org.jivesoftware.smack.packet.Presence;
import com.ralvera.JidUtils;

public class SubscriptionEventHandler implements FilteredEventListener {

	/**
	 * Held true, so the accept branch in processSubscribeEvent answers with subscribed whenever it
	 * is reached.
	 */
	public static final boolean AUTOMATIC_SUBSCRIPTION	= true;

	private final ContactStorage		contactStorage;
	private final WiperClientContext	context;
	private final ContactsSyncAdapter	contactsSyncAdapter;

	public boolean accepted(Event event) {
		return event.getType().equals(Event.Type.Subscription);
	}

	public void onEvent(Event event) {
		SubscriptionEvent subscriptionEvent = (SubscriptionEvent) event;
		Presence subscriptionPresence = subscriptionEvent.getPresence();

		String from = subscriptionPresence.getFrom();
		AccountId contactID = JidParser.parse(from);
		Presence.Type type = subscriptionPresence.getType();

		if (type == Presence.Type.subscribe) {
			processSubscribeEvent(contactID, from);
		} else if (type == Presence.Type.subscribed) {
			processSubscribedEvent(contactID, from);
		} else if (type == Presence.Type.unsubscribe) {
			processUnsubscribePacket(contactID, from);
		}

	}

	/**
	 * Runs under this object's lock, so concurrent events and the retry callback read and update
	 * the stored contact one at a time. A fetch with the flag true starts on every call, whether
	 * or not the contact is stored.
	 */
	private void processSubscribeEvent(final AccountId contactID, final String from) {
		synchronized (this) {
			TContactEJ contact = contactStorage.get(contactID);
			final ListenableFuture<TContactEJ> fetchedContact = contactsSyncAdapter.fetchContact(contactID, true);

			if (contact == null) {
				// retry once the contact has been fetched
				Futures.addCallback(fetchedContact, new FutureCallback<TContactEJ>() {

					public void onSuccess(TContactEJ result) {
						// Reruns the whole check, which can now find the contact if the fetch
						// stored it; a failed fetch drops the request.
						processSubscribeEvent(contactID, from);
					}

					public void onFailure(Throwable t) {
						CodeStyle.noop();
					}
				}, context.getCallbackExecutor());

			} else {

				// A request of ours is pending (Ask.out or Ask.both), or the subscription is
				// already to, so the incoming request is simply accepted.
				if (contact.getAsk() == TContactEJ.Ask.out || contact.getAsk() == TContactEJ.Ask.both || contact.getSubscription() == TContactEJ.Subscription.to) {

					// auto accept incoming contact add request
					if (AUTOMATIC_SUBSCRIPTION) {
						XmppConnection xmppConnection = context.getXmppConnection();

						xmppConnection.executeRequest(new SubscribedRequest(JidUtils.bareJid(from)));
					}

				} else if (contact.getSubscription() == TContactEJ.Subscription.none) {
					// With no subscription either way, the contact is first marked Ask.in. Other
					// cases, such as subscription from or both with no pending ask, get no reply.
					TContactEJ update = new TContactEJ();

					update.setID(contactID);
					update.setAsk(TContactEJ.Ask.in);
					contactStorage.putUpdate(contactID, update);
					handleIncomingAuthRequest(contactID, from, contact, fetchedContact);
				}

			}

		}
	}

	/**
	 * Overridable answer to a new request. This version accepts with subscribed and then asks back
	 * with subscribe, both sent to the bare JID.
	 */
	protected void handleIncomingAuthRequest(AccountId contactID, String from, TContactEJ contact, ListenableFuture<TContactEJ> fetchedContact) {
		XmppConnection xmppConnection = context.getXmppConnection();

		xmppConnection.executeRequest(new SubscribedRequest(JidUtils.bareJid(from)));
		xmppConnection.executeRequest(new SubscribeRequest(JidUtils.bareJid(from)));
	}

	private void processSubscribedEvent(final AccountId contactID, final String from) {
		// A subscribed presence goes through the same checks as a subscribe.
		processSubscribeEvent(contactID, from);
	}

	private void processUnsubscribePacket(AccountId contactID, String from) {
		TContactEJ contactStoredLocally = contactStorage.get(contactID);

		// Declines with unsubscribed, sent to the full from address, only when the stored contact
		// is marked Ask.in.
		if ((contactStoredLocally != null) && (contactStoredLocally.getAsk() == TContactEJ.Ask.in)) {
			context.getXmppConnection().executeRequest(new UnsubscribedRequest(from));
		}

	}

	public SubscriptionEventHandler(ContactStorage contactStorage, WiperClientContext context, ContactsSyncAdapter contactsSyncAdapter) {
		this.contactStorage = contactStorage;
		this.context = context;
		this.contactsSyncAdapter = contactsSyncAdapter;
	}

}
