/*
 * Loads channel playlists as pageable video feeds. A channel id is first resolved to its
 * ChannelInfo2, then one of its playlist ids is picked, and the first page of that playlist is
 * wrapped in a SearchFeed. Later pages are fetched through the feed's fetchPage, with callbacks
 * run on callbackExecutor. SearchQueryFeed does the same for text searches.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.youtube.YoutubeVideo;

import java.util.List;
import java.util.concurrent.Executor;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubeClient {
    private static final Logger logger = LoggerFactory.getLogger(YoutubeClient.class);

    public final YoutubeVideoLoader videoService;
    public final YoutubeApiClient dataSource;
    private final Executor callbackExecutor;
    public final FirstPlaylistResolver firstPlaylistResolver = new FirstPlaylistResolver();

    /**
     * The API client is built first because the video loader wraps it; a null callback executor
     * fails here, at construction.
     */
    public YoutubeClient(String apiUrl, ImmutableList<String> developerKeys, ListeningExecutorService executorService, Executor callbackExecutor) {
        this.dataSource = new YoutubeApiClient(apiUrl, developerKeys, executorService);
        this.callbackExecutor = Preconditions.checkNotNull(callbackExecutor);
        this.videoService = new YoutubeVideoLoader(dataSource);
    }

    public static Builder builder() {
        return new Builder();
    }

    @ToString
    public static final class Builder {
        public ImmutableList<String> developerKeys;
        public ListeningExecutorService executorService;
        public Executor callbackExecutor;

        Builder() {}
    }

    /**
     * Used when no playlist id is given: it takes the channel's first playlist id, or null when
     * the channel lists none, and loads that playlist.
     */
    final class FirstPlaylistResolver implements AsyncFunction<ChannelInfo2, ChannelInfo> {
        @Override
        public final ListenableFuture<ChannelInfo> apply(ChannelInfo2 channel) {
            logger.debug("Got channel with playlists: {}", channel.playListsIDs);

            String firstPlaylistId = CollectionUtils.getFirst(channel.playListsIDs, null);
            return loadPlaylist(firstPlaylistId);
        }
    }

    /**
     * Requests the first page with an empty page token and wraps the result as a SearchFeed
     * holding the next token and a new list copy of the videos.
     */
    public final ListenableFuture<ChannelInfo> loadPlaylist(final String id) {
        return Futures.transform(
            this.videoService.fetchPage(id, ""),
            new Function<QueryResponse, ChannelInfo>() {
                @Override
                public final ChannelInfo apply(QueryResponse response) {
                    return new SearchFeed(id, response.nextPageToken, Lists.newArrayList(response.videos));
                }
            });
    }

    /**
     * The videos of the channel's playlist with the given id, or of its first playlist when the
     * id is empty.
     */
    public final ListenableFuture<ChannelInfo> fetchPlaylist(String channelId, String playlistId) {
        // Both resolvers wait for the channel to load before starting the playlist load, so the
        // returned future completes only after both requests.
        return Futures.transformAsync(loadChannel(channelId),
                StringUtils2.isEmpty(playlistId) ? firstPlaylistResolver : new PlaylistIdResolver(playlistId));
    }

    public final ListenableFuture<ChannelInfo2> loadChannel(String channelId) {
        YoutubeVideoLoader loader = this.videoService;
        // ChannelParser turns the raw channel response into ChannelInfo2.
        return Futures.transform(loader.dataSource.channel(channelId), new ChannelParser(loader));
    }

    /**
     * Looks the requested id up among the channel's playlist ids with an equality predicate and
     * loads whatever CollectionUtils.find returns.
     */
    public final class PlaylistIdResolver implements AsyncFunction<ChannelInfo2, ChannelInfo> {
        private final String playlistId;

        public PlaylistIdResolver(String playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        public final ListenableFuture<ChannelInfo> apply(ChannelInfo2 channelInfo) {
            logger.debug("Got channel with playlists: {}", channelInfo.playListsIDs);

            String shadyPlaylistId = CollectionUtils.find(
                channelInfo.playListsIDs,
                Predicates.equalTo(this.playlistId));

            return loadPlaylist(shadyPlaylistId);
        }
    }

    /**
     * Pages through a playlist: each further page is loaded by the feed's playlist id and stored
     * page token.
     */
    final class SearchFeed extends BaseVideoFeed {
        public SearchFeed(String id, String pageToken, List<YoutubeVideo> videos) {
            super(id, pageToken, videos);
        }

        @Override
        protected final ListenableFuture<QueryResponse> fetchPage(BaseVideoFeed feed) {
            return videoService.fetchPage(feed.id, feed.pageToken);
        }

        @Override
        protected final Executor getExecutor() {
            return callbackExecutor;
        }
    }

    /**
     * Pages through search results instead, using the feed id as the query text;
     * PlaylistPageMapper builds these.
     */
    final class SearchQueryFeed extends BaseVideoFeed {
        public SearchQueryFeed(String id, String pageToken, List<YoutubeVideo> videos) {
            super(id, pageToken, videos);
        }

        @Override
        protected final ListenableFuture<QueryResponse> fetchPage(BaseVideoFeed feed) {
            return videoService.fetchSearch(feed.id, feed.pageToken);
        }

        @Override
        protected final Executor getExecutor() {
            return callbackExecutor;
        }
    }
}
