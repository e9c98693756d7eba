/*
 * Turns raw YouTube API responses into QueryResponse pages with video lengths filled in. Each page
 * request goes through parse, where SearchPageParser reads the JSON page and asks the API client
 * for details of all its video ids. It then waits for VideoLengthApplier to copy durations onto
 * the videos. A page future therefore completes only after two requests: the page itself and the
 * details for its videos.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.collect.Lists;
import com.ralvera.client.media.MediaItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YoutubeVideoLoader {
    public final YoutubeApiClient dataSource;
    private final SearchPageParser pageParser = new SearchPageParser();

    final class SearchPageParser implements AsyncFunction {
        @Nullable
        @Override
        @SneakyThrows
        public final ListenableFuture apply(Object input) {
            String json = (String) input;
            JSONObject reply;
            try {
                reply = new JSONObject(json);

                String nextPage = null;
                // When the reply has no nextPageToken, the response carries null.
                if (reply.has("nextPageToken")) {
                    nextPage = reply.getString("nextPageToken");
                }

                QueryResponse response = new QueryResponse(nextPage, QueryResponse.parseVideos(reply));
                // The ids of the whole page go to the API client in a single videos call.
                Iterable<String> videoIds = CollectionUtils.transform(response.videos, MediaItem.getID);

                ListenableFuture<Map<String, YouTubeVideoInfo>> videos =
                    Futures.transform(
                        dataSource.videos(videoIds),
                        new VideoDetailsMapParser(YoutubeVideoLoader.this));

                return Futures.transform(videos, new VideoLengthApplier(YoutubeVideoLoader.this, response.videos, response));

            } catch (Throwable t) {
                //TODO: Fix error handling
                throw t;
            }
        }
    }

    public YoutubeVideoLoader(YoutubeApiClient dataSource) {
        this.dataSource = dataSource;
    }

    private ListenableFuture<QueryResponse> parse(ListenableFuture<String> clientFuture) {
        ListenableFuture<QueryResponse> parsedFuture = Futures.transformAsync(clientFuture, this.pageParser);
        return parsedFuture;
    }

    /**
     * Function parsing a JSON array whose element at index 1 is an array of strings; for example,
     * ["q", ["a","b"]] gives [a, b]. A reply with one element or none yields an immutable empty
     * list.
     */
    public static final class StringListParser implements Function {
        public static final StringListParser INSTANCE = new StringListParser();

        private StringListParser() { }

        @Override
        public final Object apply(Object input) {
            return parseIds((String) input);
        }

        @SneakyThrows
        private static List<String> parseIds(String json) {
            JSONArray reply;
            try {
                reply = new JSONArray(json);

                List<String> result;
                if (reply.length() > 1) {
                    JSONArray videoIdList = reply.getJSONArray(1);
                    result = Lists.newArrayListWithCapacity(videoIdList.length());

                    for (int i = 0; i < videoIdList.length(); i++) {
                        result.add(videoIdList.getString(i));
                    }

                } else {
                    result = Collections.emptyList();
                }

                return result;

            } catch (Throwable t) {
                //TODO: Fix error handling
                throw t;
            }
        }
    }

    final ListenableFuture<QueryResponse> fetchPage(String playlistId, String pageToken) {
        return parse(dataSource.playlists(playlistId, pageToken));
    }

    public final ListenableFuture<QueryResponse> fetchSearch(String query, String pageToken) {
        // Spaces become plus signs before the query is sent, so "cat videos" becomes "cat+videos";
        // other characters pass through unchanged.
        String search = query.replace(' ', '+');
        return parse(dataSource.search(search, pageToken));
    }
}
