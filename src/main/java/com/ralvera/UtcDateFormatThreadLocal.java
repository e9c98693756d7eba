/*
 * Same per-thread formats as its parent, with each one's time zone set to UTC.
 */
package com.ralvera;

import java.text.DateFormat;
import java.util.TimeZone;

/** Thread-local {@link DateFormat} using the UTC time zone. */
public final class UtcDateFormatThreadLocal extends DateFormatThreadLocal {
	
	public UtcDateFormatThreadLocal(String pattern) { super(pattern); }

	@Override public final DateFormat createFormat() {
		DateFormat format = super.createFormat();
		// Set after construction so formatted and parsed times ignore the JVM default zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Override public final DateFormat initialValue() {
		return createFormat();
	}

}
