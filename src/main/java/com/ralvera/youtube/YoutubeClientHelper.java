/*
 * Turns the raw strings returned by YoutubeApiConnection into parsed structures; each method
 * returns the connection's future transformed by a parse function. A playlist page is parsed and
 * then a second, batched request fetches durations for its videos. Those durations are written
 * into the parsed videos before the page future completes. Parse functions marked @SneakyThrows
 * rethrow checked parse exceptions unchecked, and Futures.transform turns such a throw into a
 * failed returned future. Search suggestions are read from a JSON array whose second element holds
 * the suggestion strings.
 */
package com.ralvera.youtube;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.media.MediaItem;
import com.ralvera.youtube.backend.YoutubeApiConnection;
import com.ralvera.youtube.struct.ChannelInfo;
import com.ralvera.youtube.struct.PlaylistResponse;
import com.ralvera.youtube.struct.SearchResponse;
import com.ralvera.youtube.struct.YouTubeVideoInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;

class YoutubeClientHelper {

    /**
     * One shared instance serves all playlist requests; it is an inner class so that it can reach
     * fillDurations.
     */
    private final ParsePlaylistAndFetchDurations parsePlaylistAndFetchDurations = new ParsePlaylistAndFetchDurations();

    private final YoutubeApiConnection youtubeApiConnection;

    public YoutubeClientHelper(YoutubeApiConnection youtubeApiConnection) {
        this.youtubeApiConnection = youtubeApiConnection;
    }

    /**
     * An empty token selects the first page of the playlist.
     */
    ListenableFuture<PlaylistResponse> requestPlaylist(String playlistID) {
        return requestPlaylistPortion(playlistID, "");
    }

    ListenableFuture<PlaylistResponse> requestPlaylistPortion(String playlistID, String nextPageToken) {
        ListenableFuture<String> resultRAW = youtubeApiConnection.getPlaylistInfo(playlistID, nextPageToken);
        // An async transform is used because the step issues a second request, so the returned
        // future completes only after both the page and its durations have arrived.
        return Futures.transform(resultRAW, parsePlaylistAndFetchDurations);
    }

    ListenableFuture<ChannelInfo> requestChannelInfo(String channelID) {
        return Futures.transform(youtubeApiConnection.getChannelInfo(channelID), new Function<String, ChannelInfo>() {
            @Override
            @SneakyThrows
            public ChannelInfo apply(String result) {
                return ChannelInfo.parse(result);
            }
        });
    }

    ListenableFuture<ChannelInfo> requestChannelSection(String channelID) {
        return Futures.transform(youtubeApiConnection.getChannelSection(channelID), new Function<String, ChannelInfo>() {
            @Override
            @SneakyThrows
            public ChannelInfo apply(String input) {
                return ChannelInfo.parseChannelSection(input);
            }
        });
    }

    ListenableFuture<SearchResponse> searchVideos(String needle) {
        // Offset 0 is the first page of results.
        return searchVideos(needle, 0);
    }

    ListenableFuture<SearchResponse> searchVideos(String needle, int offset) {
        ListenableFuture<String> rawJSON = youtubeApiConnection.getSearchResult(needle, offset);

        return Futures.transform(rawJSON, new Function<String, SearchResponse>() {
            @Nullable
            @Override
            @SneakyThrows
            public SearchResponse apply(@Nullable String input) {
                return SearchResponse.parse(input);
            }
        });
    }

    /**
     * Builds a YoutubeVideo from the title, thumbnail_url and length_seconds fields of the
     * data-URI response. If length_seconds is absent, Integer.valueOf(null) throws
     * NumberFormatException and the future fails.
     */
    ListenableFuture<YoutubeVideo> getVideo(final String videoID) {
        ListenableFuture<String> responseBody = youtubeApiConnection.getVideoInfo(videoID);

        return Futures.transform(responseBody, new Function<String, YoutubeVideo>() {
            @Nullable
            @Override
            public YoutubeVideo apply(String input) {
                Map<String,String> generalVideoInfo = YouTubeVideoInfo.parseDataURI(input);

                YoutubeVideo youtubeVideo = new YoutubeVideo(videoID);

                youtubeVideo.setTitle(generalVideoInfo.get("title"));
                youtubeVideo.setThumbnailURL(generalVideoInfo.get("thumbnail_url"));
                youtubeVideo.setLength(Integer.valueOf(generalVideoInfo.get("length_seconds")));

                return youtubeVideo;
            }
        });
    }

    ListenableFuture<YouTubeVideoInfo> getVideoInfo(final String videoID) {
        return Futures.transform(youtubeApiConnection.getVideoInfo(videoID), new Function<String, YouTubeVideoInfo>() {
            @Override
            public YouTubeVideoInfo apply(String input) {
                return YouTubeVideoInfo.parse(input);
            }
        });
    }

    /**
     * Sends all the IDs in one request and parses the reply into a map keyed by video ID.
     */
    ListenableFuture<Map<String, YouTubeVideoInfo>> getVideoInfo(final Iterable<String> videoIDs) {
        return Futures.transform(youtubeApiConnection.getVideosDuration(videoIDs), new Function<String, Map<String, YouTubeVideoInfo>>() {
            @Override
            @SneakyThrows
            public Map<String, YouTubeVideoInfo> apply(String input) {
                return YouTubeVideoInfo.parseBatchedVideoInfo(input);
            }
        });
    }

    <T,C extends Iterable<I>,I extends MediaItem> ListenableFuture<T> fillDurations(final T result, final C items) {
        // Fetches durations for all item IDs in one batch and writes each into its item, then
        // completes with the given result object unchanged. This lets any parsed container be
        // passed through, as ParsePlaylistAndFetchDurations does. The items are walked once here,
        // lazily, to build the request and again in apply, so they must be iterable more than
        // once.
        return Futures.transform(getVideoInfo(Iterables.transform(items, MediaItem.getID)), new Function<Map<String, YouTubeVideoInfo>, T>() {
            @Nullable
            @Override
            public T apply(Map<String, YouTubeVideoInfo> input) {
                for(MediaItem item : items) {
                    YouTubeVideoInfo info = input.get(item.getId());
                    // Items whose ID is missing from the reply keep their current length.
                    if(info != null) {
                        item.setLength(info.getDuration());
                    }
                }

                return result;
            }
        });
    }

    ListenableFuture<List<String>> getSearchSuggestions(String needle) {
        // The needle is trimmed before the request. A null needle throws NullPointerException
        // here, before any future exists, so YoutubeClient filters out blank needles first.
        return Futures.transform(youtubeApiConnection.getSearchSuggestions(needle.trim()), ParseSearchSuggestions.apply);
    }

    /**
     * Expects a top-level array whose element at index 1 is an array of strings. For example,
     * ["ab", ["ab cd", "abc"]] yields [ab cd, abc]. An array with fewer than two elements yields
     * Collections.emptyList(), which is immutable. Malformed JSON, or an element at index 1 that
     * is not an array, throws JSONException.
     */
    private static List<String> parseSearchSuggestions(String parseString) throws JSONException {
        JSONArray array = new JSONArray(parseString);
        List<String> list;

        if(array.length() > 1) {
            JSONArray suggestions = array.getJSONArray(1);
            list = Lists.newArrayListWithExpectedSize(suggestions.length());

            for(int index = 0; index < suggestions.length(); index++) {
                list.add(suggestions.getString(index));
            }
        } else {
            list = Collections.emptyList();
        }

        return list;
    }

    private static class ParseSearchSuggestions implements Function<String, List<String>> {
        /**
         * A single stateless instance, referenced as ParseSearchSuggestions.apply.
         */
        public static final ParseSearchSuggestions apply = new ParseSearchSuggestions();

        @Override
        @SneakyThrows
        public List<String> apply(String input) {
            return parseSearchSuggestions(input);
        }
    }

    private class ParsePlaylistAndFetchDurations implements AsyncFunction<String, PlaylistResponse> {

        @Nullable
        @Override
        @SneakyThrows
        public ListenableFuture<PlaylistResponse> apply(String input) {
            PlaylistResponse playlistResponse = PlaylistResponse.parse(input);
            // fillDurations completes with this same PlaylistResponse once the lengths of its
            // videos are set.
            return fillDurations(playlistResponse, playlistResponse.getVideos());
        }
    }
}
