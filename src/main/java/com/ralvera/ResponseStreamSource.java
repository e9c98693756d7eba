package com.ralvera;

import com.squareup.okhttp.ResponseBody;

import java.io.InputStream;

/**
 * The byte stream of an HTTP response body as a scoped resource: opened when a use starts and
 * closed when it ends.
 */
public final class ResponseStreamSource extends CloseableResource<InputStream> {

    private final ResponseBody body;

    public ResponseStreamSource(ResponseBody body) {
        this.body = Checks.checkNotNull(body);
    }

    @Override
    public final InputStream acquire() {
        return body.byteStream();
    }
}
