/*
 * Gives each thread its own US-locale SimpleDateFormat for one fixed pattern; a thread's first get
 * calls initialValue, which builds it through the overridable createFormat.
 */
package com.ralvera;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** ThreadLocal holder for SimpleDateFormat - it's NOT thread-safe.  */
public class DateFormatThreadLocal extends ThreadLocal<DateFormat> {
	private final String pattern;
	
	public DateFormatThreadLocal(String pattern) { this.pattern = Preconditions.checkNotNull(pattern); }
	
	@Override public DateFormat initialValue() {
		return createFormat();
	}
	
	public DateFormat createFormat() {
		return new SimpleDateFormat(pattern, Locale.US);
	}

}
