/*
 * Builds the videos request URL that asks for the contentDetails of several videos at once, given
 * an API key. IDs are joined with %2C, the percent-encoded comma. The fields parameter limits the
 * response to each item's contentDetails.duration and id, plus page-level keys. Example: IDs a and
 * b give
 * "videos?part=contentDetails&id=a%2Cb&fields=items(contentDetails(duration)%2Cid)%2Ckind...".
 * YouTubeVideoInfo.parseVideoInfos reads id and contentDetails.duration from such a response.
 */
package com.ralvera;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class VideoDurationsUrlFactory
        implements Function<String, String> {

    public VideoDurationsUrlFactory(YoutubeApiClient client,
                              Iterable<String> ids) {
        this.client = client;
        videoIds = ids;
    }

    @Override
    public final String apply(@Nonnull String apiKey) {
        // The endpoint name is appended directly, because YoutubeApiClient always stores baseUrl
        // with a trailing slash.
        return new StringBuilder(client.baseUrl + "videos?part=contentDetails&id=")
                        .append(Joiner.on("%2C").join(videoIds))
                        .append("&fields=")
                        .append("items(")
                        .append("contentDetails(duration)")
                        .append("%2C")
                        .append("id")
                        .append(")")
                        .append("%2C")
                        .append("kind")
                        .append("%2C")
                        .append("nextPageToken")
                        .append("%2C")
                        .append("pageInfo")
                        .append("%2C")
                        .append("prevPageToken")
                        .append("%2C")
                        .append("tokenPagination")
                        .append("%2C")
                        .append("visitorId")
                        .append("&key=").append(apiKey)
                        .toString();
    }

    final YoutubeApiClient client;
    final Iterable<String> videoIds;

}
