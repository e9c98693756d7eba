/*
 * Given an API key, builds the channelSections request URL that asks for the contentDetails of one
 * channel. YoutubeApiClient.channel hands an instance to fetch, and YoutubeFetchTask applies it
 * with the key it draws.
 */
package com.ralvera;

import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class ChannelSectionsUrlFactory
        implements Function<String, String> {

    public ChannelSectionsUrlFactory(YoutubeApiClient client,
                              String id) {
        this.client = client;
        channelId = id;
    }

    @Override
    public final String apply(@Nonnull String apiKey) {
        return String.format(client.baseUrl + "channelSections?part=contentDetails&channelId=%s&key=%s", channelId, apiKey);
    }

    final YoutubeApiClient client;
    final String channelId;

}
