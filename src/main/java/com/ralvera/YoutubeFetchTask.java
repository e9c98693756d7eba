/*
 * Performs one GET request against the YouTube API and returns the response body as a string. It
 * draws the next API key through the client's sequence executor, has the URL factory build the
 * full URL with that key, and sends the request with the client's User-Agent through its
 * OkHttpClient. Any failure, checked or not, leaves call unchanged.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.youtube.YoutubeException;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.concurrent.Callable;

final class YoutubeFetchTask
        implements Callable<String> {

    YoutubeFetchTask(YoutubeApiClient youtubeApiClient,
                       Function<? super String, String> function) {
        client = youtubeApiClient;
        urlFactory = function;
    }

    @Override
    public final String call() {
        String url;
        String apiKey;
        try {
            // A new key is drawn on each call, so successive tasks move through the rotation.
            apiKey = client.sequence.call(new NextApiKeySupplier(client));

            url = urlFactory.apply(apiKey);
            // The API key is masked before the URL is logged.
            String loggedUrl = url.replace(apiKey, "***");
            YoutubeApiClient.LOG.debug("music <-- {}", loggedUrl);

            final Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", YoutubeApiClient.USER_AGENT)
                    .get()
                    .build();
            final Response response = client.httpClient.newCall(request).execute();
            final ResponseBody body = response.body();
            // The finally block closes the body whether the status check throws or the body is
            // read, so the connection is released in both cases.
            try {
                // When the status is not 2xx, the status code is logged and YoutubeException is
                // raised before the body is read.
                if (!response.isSuccessful()) {
                    YoutubeApiClient.LOG.error("music error : {}", Integer.valueOf(response.code()));
                    throw new YoutubeException("Bad status code: " + response.code());
                }

                YoutubeApiClient.LOG.debug("music url: {} --> OK", loggedUrl);
                // string() reads the whole body into memory, decoding it with the charset from
                // Content-Type, or UTF-8 when none is given.
                return body.string();
            } finally {
                body.close();
            }
        } catch (Throwable e) {
            // Rethrowing unchecked lets an IOException from execute or string leave call as it is,
            // so the future fails with the original exception as its cause.
            throw YoutubeFetchTask.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final YoutubeApiClient client;
    final Function<? super String, String> urlFactory;
}
