/*
 * Function that turns one QueryResponse into a SearchQueryFeed for a fixed id, carrying the
 * response's next page token and a new list copy of its videos.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

public final class PlaylistPageMapper implements Function {
    final YoutubeClient client;
    final String playlistId;

    public PlaylistPageMapper(YoutubeClient client, String playlistId) {
        this.client = client;
        this.playlistId = playlistId;
    }

    @Override
    public final Object apply(Object response) {
        QueryResponse queryResponse = (QueryResponse) response;
        // Creating the inner class through client binds the feed to that client's video service
        // and callback executor.
        return this.client.new SearchQueryFeed(
            this.playlistId, queryResponse.nextPageToken, Lists.newArrayList(queryResponse.videos));
    }
}
