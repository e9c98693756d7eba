package com.ralvera;

import com.ralvera.utils.observers.Observer;
import java.io.IOException;

/**
 * Upload body that streams an UploadSource and reports read progress to its listeners.
 */
public final class MessageRequestBody extends RequestBody implements ProgressObservable {

	private final ListenerRegistry<ProgressEvent> listeners = new ListenerRegistry<>();
	private final UploadSource message;
	
	public MessageRequestBody(final UploadSource message) {
		super();
		this.message = message;
	}

	@Override public ContentType contentType() { return ContentType.parse(message.getMimeType()); }
	
	@Override
	public void writeTo(final BufferedSink sink) throws IOException {
		Source source = null;
		try {
			// The stream is wrapped so every read reports progress against the declared length.
			// Closing the source in finally also closes the underlying stream.
			MonitoredInputStream stream = new MonitoredInputStream(message.openStream(), message.getLength());
			stream.addListener(listeners);
			source = Okio.source(stream);
			sink.writeAll(source);
		} finally {
			Util.closeQuietly(source);
		}
	}

	@Override
	public boolean addListener(final Observer<ProgressEvent> listener) { return listeners.addListener(listener); }

	/**
	 * Must match the bytes openStream actually yields, or the declared length is wrong.
	 */
	@Override public long contentLength() { return message.getLength(); }

	@Override
	public boolean removeListener(final Observer<ProgressEvent> listener) { return listeners.removeListener(listener); }
	
}
