/*
 * Builds the playlistItems request URL for one playlist, 16 items per page, from an API key. A
 * non-empty page token adds a leading pageToken parameter, while null or empty requests the first
 * page. Example: token X makes the query start "playlistItems?pageToken=X&part=snippet".
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class PlaylistItemsUrlFactory
        implements Function<String, String> {

    public PlaylistItemsUrlFactory(YoutubeApiClient client,
                              String pageToken, String id) {
        this.client = client;
        this.pageToken = pageToken;
        playlistId = id;
    }

    @Override
    public final String apply(@Nonnull String apiKey) {
        return String.format(client.baseUrl + "playlistItems?%spart=snippet&maxResults=16&playlistId=%s&key=%s",
                StringUtils.isNotEmpty(pageToken) ? String.format("pageToken=%s&", pageToken) : "",
                playlistId,
                apiKey);
    }

    final YoutubeApiClient client;
    final String pageToken;
    final String playlistId;

}
