/*
 * Supplies the client's next API key by advancing the key iterator it shares with every task.
 * YoutubeApiClient builds that iterator with Iterators.cycle, and YoutubeFetchTask obtains keys
 * through client.sequence.call.
 */
package com.ralvera;

final class NextApiKeySupplier extends ValueSupplier<String> {

    NextApiKeySupplier(YoutubeApiClient youtubeApiClient) {
        super();
        this.client = youtubeApiClient;
    }

    @Override
    public final String compute() {
        if (!client.apiKeys.hasNext()) {
            throw Exceptions.unsupported("Should never happen - we assume iterator is endless.");
        }
        return client.apiKeys.next();
    }

    final YoutubeApiClient client;

}
