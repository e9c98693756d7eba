package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.youtube.YoutubeException;

import java.util.concurrent.Callable;

final class YoutubeApiClient$7
        implements Callable<String> {

    YoutubeApiClient$7(YoutubeApiClient youtubeApiClient,
                       Function function,
                       ThrowingFunction throwingfunction) {
        client = youtubeApiClient;
        urlFactory = function;
        bodyReader = throwingfunction;
    }

    @Override
    public final String call() {
        String url;
        String apiKey;
        try {
            // Each request takes one key, so consecutive requests use successive keys from the
            // shared iterator.
            apiKey = client.sequence.call(new YoutubeApiClient$1(client));

            url = (String) urlFactory.apply(apiKey);
            // The API key is masked before the URL is logged.
            String loggedUrl = url.replace(apiKey, "***");
            YoutubeApiClient.LOG.debug("music <-- {}", loggedUrl);

            HttpResponse response = client.httpClient.a(new HttpRequest.Builder().a("GET", (HttpRequestBody) null).a(url).b()).a();
            // When response.b() is false, the status code is logged and YoutubeException is raised
            // before the body is read.
            if (!response.b()) {
                YoutubeApiClient.LOG.error("music error : {}", Integer.valueOf(response.c));
                throw new YoutubeException((new StringBuilder("Bad status code: ")).append(response.c).toString());
            }

            YoutubeApiClient.LOG.debug("music url: {} --> OK", loggedUrl);
            final HttpResponseBody body = response.g;
            ResponseStreamSource responsestreamsource = new ResponseStreamSource(body);
            // bodyReader turns the opened body stream into the string this call returns.
            return (String)responsestreamsource.release(bodyReader);
        } catch (Throwable e) {
            throw YoutubeApiClient$7.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final YoutubeApiClient client;
    final Function urlFactory;
    final ThrowingFunction bodyReader;
}
