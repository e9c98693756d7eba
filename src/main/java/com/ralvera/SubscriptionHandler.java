/*
 * Answers XMPP presence subscription events for the contact list. apply lets through only events
 * of type Subscription. onEvent reads the presence and parses its sender into an account id. It
 * sends subscribe and subscribed presences into handleSubscribeRequest, while an unsubscribe only
 * gets an unsubscribed reply for a contact whose ask is in. handleSubscribeRequest queues its work
 * on a SynchronizedExecutor: it resyncs the contact and waits for that sync when the contact is
 * unknown. Otherwise, depending on the contact's ask and subscription, it accepts, or accepts and
 * subscribes back.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TContactEJ;

import org.jivesoftware.smack.packet.Presence;

public final class SubscriptionHandler implements EventListener
{
	private final SynchronizedExecutor executor = SynchronizedExecutor.create();

	final ContactList contacts;
	final WiperClientApi session;
	final ContactsSyncAdapter rosterLoader;

	public SubscriptionHandler(final ContactList contacts, final WiperClientApi session,
							   final ContactsSyncAdapter rosterLoader)
	{
		this.contacts = contacts;
		this.session = session;
		this.rosterLoader = rosterLoader;
	}

	final void handleSubscribeRequest(final AccountId accountId, final String from)
	{
		this.executor.run(new Runnable()
		{
			@Override
			public final void run()
			{
				final TContactEJ ej = SubscriptionHandler.this.contacts.get(accountId);
				// The sync starts for known and unknown contacts alike; only the unknown case
				// waits for it.
				final ListenableFuture<TContactEJ> future = SubscriptionHandler.this.rosterLoader.syncContact(accountId, true);

				if (ej == null)
				{
					// Contact is not known yet: retry once it has been synced
					Futures.addCallback(future, new FutureCallback<TContactEJ>()
					{
						@Override
						public final void onSuccess(final TContactEJ synced)
						{
							SubscriptionHandler.this.handleSubscribeRequest(accountId, from);
						}

						// A failed sync drops the request without any reply.
						@Override
						public final void onFailure(final Throwable e) {}

					}, SubscriptionHandler.this.session.getBackgroundExecutor());
				}
				else if (ej.getAsk() == TContactEJ.Ask.out || ej.getAsk() == TContactEJ.Ask.both || ej.getSubscription() == TContactEJ.Subscription.to)
				{
					// A contact with ask out or both, or with subscription to, is accepted with a
					// single subscribed reply.
					SubscriptionHandler.this.session.getXmppConnectionHandler().executeTask(
						new SubscribedRequest(JidUtils.normalize(from))
					);
				}
				else if (ej.getSubscription() == TContactEJ.Subscription.none)
				{
					// With subscription none, a new entry with ask in is put under the account id
					// before replying; any other subscription state sends nothing.
					final TContactEJ newContact = new TContactEJ();
					newContact.setID(accountId);
					newContact.setAsk(TContactEJ.Ask.in);
					SubscriptionHandler.this.contacts.putContact(accountId, newContact);

					// Accept the request and subscribe back
					final XmppConnectionHandler xmpp = SubscriptionHandler.this.session.getXmppConnectionHandler();
					xmpp.executeTask(
						new SubscribedRequest(JidUtils.normalize(from))
					);
					xmpp.executeTask(
						new SubscribeRequest(JidUtils.normalize(from))
					);
				}
			}
		});
	}

	@Override
	public final void onEvent(final Object arg)
	{
		final Presence presence = ((SubscriptionEvent)((Event)arg)).getPresence();
		final String from = presence.getFrom();
		final AccountId accountId = JidParser.parse(from);
		final Presence.Type type = presence.getType();

		// subscribe and subscribed take the same path.
		if (type == Presence.Type.subscribe)
		{
			this.handleSubscribeRequest(accountId, from);
		}
		else if (type == Presence.Type.subscribed)
		{
			this.handleSubscribeRequest(accountId, from);
		}
		else if (type == Presence.Type.unsubscribe)
		{
			final TContactEJ ej = this.contacts.get(accountId);

			// An unknown contact, or one whose ask is not in, gets no reply.
			if (ej != null && ej.getAsk() == TContactEJ.Ask.in)
			{
				this.session.getXmppConnectionHandler().executeTask(
					new UnsubscribedRequest(from)
				);
			}
		}
	}

	@Override
	public final boolean apply(final Object arg)
	{
		// Events of any other type are not handled here.
		return ((Event)arg).getType().equals(Event.Type.Subscription);
	}
}
