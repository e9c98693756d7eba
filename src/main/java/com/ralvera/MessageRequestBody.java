/*
 * Streams an UploadSource as an OkHttp request body, taking content type and length from the
 * source and reporting write progress to registered observers through a shared relay.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class MessageRequestBody extends RequestBody implements ProgressObservable {

	/**
	 * One relay per body; observers added before the upload starts are attached through it to the
	 * stream opened in writeTo.
	 */
	private final ProgressRelay listeners = new ProgressRelay();
	private final UploadSource message;
	
	public MessageRequestBody(final UploadSource message) {
		super();
		this.message = message;
	}

	@Override public MediaType contentType() { return MediaType.parse(message.getMimeType()); }
	
	@Override
	public void writeTo(final BufferedSink sink) throws IOException {
		Source source = null;
		try {
			// The stream is opened per write and measured against the source's declared length,
			// the same value reported by contentLength.
			MonitoredInputStream stream = new MonitoredInputStream(message.openStream(), message.getLength());
			stream.addListener(listeners);
			source = Okio.source(stream);
			sink.writeAll(source);
		} finally {
			Util.closeQuietly(source);
		}
	}

	@Override
	public boolean addObserver(final Observer<Progress> listener) { return listeners.addObserver(listener); }

	@Override public long contentLength() { return message.getLength(); }

	@Override
	public boolean removeObserver(final Observer<Progress> listener) { return listeners.removeObserver(listener); }
	
}
