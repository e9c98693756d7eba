package com.ralvera;

import java.io.InputStream;

/**
 * Opening the body stream is deferred until compute runs.
 */
public final class ResponseStreamSource extends CloseableResource {

    public ResponseStreamSource(HttpResponseBody body) {
        this.body = body;
    }

    private InputStream openStream() {
        try {
            return body.d();
        } catch (Throwable cause) {
            // Checked failures from opening the stream propagate unchanged instead of inside a
            // wrapper.
            throw ResponseStreamSource.<RuntimeException>sneakyThrow(cause);
        }
    }

    @Override
    protected final Object compute() {
        return openStream();
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final HttpResponseBody body;

}
