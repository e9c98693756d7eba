/*
 * Keeps the offset between the local clock and the server clock and converts timestamps with it.
 * The offset is 0 until sync or a setter runs, so conversions return their input unchanged until
 * then.
 */
package com.ralvera.core.connection.xmpp;

import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.protocol.request.xmpp.GetServerTimeRequest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class SmackServerTimeSupplier implements ServerTimeSupplier {
	private final AtomicReference<Long> timeDiff = new AtomicReference<>(0l);

	private final GetServerTimeRequest getServerTimeRequest = new GetServerTimeRequest();

	//
	// ServerTimeSupplier interface implementation
	//
	@Override
	public long toServerTime(long localTime) {
		return (localTime - getDiffMillis());
	}

	@Override
	public long toLocalTime() {
		// Converting the current server time back gives roughly the current local time.
		return toLocalTime(get());
	}

	@Override
	public long toLocalTime(long serverTime) {
		return (getDiffMillis() + serverTime);
	}

	@Override
	public long get() {
		return (System.currentTimeMillis() - getDiffMillis());
	}

	@Override
	public long getDiffMillis() {
		return timeDiff.get();
	}

	//
	// Protected API
	//
	protected void setDiffMillis(long millis) {
		timeDiff.set(millis);
	}

	protected void setServerTime(long millis) {
		// Offset is local minus server: with local 10,000 and server 9,200 the offset is 800, so
		// toServerTime(10,500) is 9,700 and toLocalTime(9,700) is 10,500.
		setDiffMillis(System.currentTimeMillis() - millis);
	}
	
	public void sync(XMPPConnection backend) throws XMPPException, SmackException {
		final Date serverTime = getServerTimeRequest
									.execute(backend)
									.getTime();

		setServerTime(serverTime.getTime());
	}
}
