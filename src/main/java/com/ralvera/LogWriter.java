/*
 * Writer that sends text to Android's debug log one line at a time. Characters build up in a
 * buffer, and each newline logs the buffer under the tag and then clears it. flush and close log
 * any text still waiting without a newline.
 */
package com.ralvera;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer
{

	private StringBuilder buffer;

	private final String tag;
	public LogWriter(String tag)
	{
		this.buffer = new StringBuilder(128);
		this.tag    = tag;
	}

	@Override
	public final void close() {
		flushLine();
	}

	private void flushLine()
	{
		if ( buffer.length() > 0 ) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public final void flush() {
		flushLine();
	}

	@Override
	public final void write(char[] buffer, int off, int len)
	{
		for ( int i = 0; i < len; i++ ) {
			final char next = buffer[off + i];
			// The newline itself is never logged, and a blank line logs nothing because flushLine
			// skips an empty buffer.
			if ( next == '\n' ) {
				flushLine();
			} else {
				this.buffer.append(next);
			}
		}
	}
}
