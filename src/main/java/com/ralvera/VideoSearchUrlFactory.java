/*
 * Builds the search request URL for videos matching a query, 16 per page and ordered by relevance,
 * from an API key. A non-empty page token is inserted as a leading pageToken parameter, while null
 * or empty requests the first page.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class VideoSearchUrlFactory
        implements Function<String, String> {

    public VideoSearchUrlFactory(YoutubeApiClient client,
                              String nextPageToken, String query) {
        this.client = client;
        pageToken = nextPageToken;
        this.query = query;
    }

    @Override
    public final String apply(@Nonnull String apiKey) {
        return String.format(client.baseUrl + "search?%spart=id,snippet&q=%s&maxResults=16&order=relevance&type=video&key=%s",
                StringUtils.isNotEmpty(pageToken) ?  String.format("pageToken=%s&", pageToken) : ""
                , query, apiKey);
    }

    final YoutubeApiClient client;
    final String pageToken;
    final String query;

}
