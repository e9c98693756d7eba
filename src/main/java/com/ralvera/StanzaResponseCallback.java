/*
 * Bridges Smack's stanza-listener and exception callbacks to a single settable future, which
 * completes with the reply stanza or the error.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public final class StanzaResponseCallback implements ExceptionCallback, StanzaListener {
	private final SettableFuture<Stanza> promise = SettableFuture.create( );

	@Override
	public void processPacket(Stanza packet) {
		// A SettableFuture keeps only the first outcome, so a later reply or exception is ignored.
		promise.set(packet);
	}

	@Override
	public void processException(Exception ex) {
		promise.setException(ex);
	}

	public ListenableFuture<Stanza> getFuture( ) {
		return promise;
	}
}
