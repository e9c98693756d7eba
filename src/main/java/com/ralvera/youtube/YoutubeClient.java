/*
 * Gives asynchronous access to YouTube data as ListenableFutures: playlists, channel info and
 * sections, video search, search suggestions, video info and the raw video page. Every request
 * except the raw page goes through a YoutubeClientHelper that wraps one YoutubeApiConnection,
 * built from the developer keys and the request executor. Playlist and search responses are
 * wrapped in inner Playlist and SearchResults objects. Their fetchMore paging calls back into the
 * same helper and applies each new page on callbackExecutor. getFirstPlaylistOfChannel chains a
 * channel-section request into a playlist request through the GetFirstPlaylist async function.
 */
package com.ralvera.youtube;

import com.ralvera.MainThreadExecutor;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.youtube.backend.YoutubeApiConnection;
import com.ralvera.youtube.struct.ChannelInfo;
import com.ralvera.youtube.struct.PlaylistResponse;
import com.ralvera.youtube.struct.SearchResponse;
import com.ralvera.youtube.struct.YouTubeVideoInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubeClient {

    private static final Logger log = LoggerFactory.getLogger(YoutubeClient.class);

    /**
     * Holds no state, so one instance serves every call to getFirstPlaylistOfChannel; as an inner
     * class it can call this client's getPlaylist.
     */
    private final GetFirstPlaylist getFirstPlaylist = new GetFirstPlaylist();

    private final YoutubeApiConnection youtubeApiConnection;
    /**
     * Runs the continuations of Playlist and SearchResults fetchMore, which change their video
     * lists and notify observers.
     */
    private final Executor callbackExecutor;
    private final YoutubeClientHelper helper;

    /**
     * The Builder passes unset fields through as null. A null callbackExecutor makes
     * Validate.notNull throw NullPointerException here, while the keys and executorService are
     * handed to YoutubeApiConnection as given.
     */
    public YoutubeClient(ImmutableList<String> developerKeys, ListeningExecutorService executorService, Executor callbackExecutor) {
        this.youtubeApiConnection = new YoutubeApiConnection(developerKeys, executorService);
        this.callbackExecutor = Validate.notNull(callbackExecutor);
        this.helper = new YoutubeClientHelper(youtubeApiConnection);
    }

    /**
     * Default wiring: a fixed pool of 3 threads for requests, and MainThreadExecutor's shared
     * instance for paging callbacks.
     */
    public YoutubeClient(ImmutableList<String> developerKeys) {
        this(developerKeys,
             MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3)),
             MainThreadExecutor.getInstance());
    }

    /**
     * The helper asks for the first page with an empty token and has filled video durations before
     * this transform runs. The page's videos are copied into a new list, and its next-page token
     * is kept for fetchMore.
     */
    public ListenableFuture<YoutubePlaylist> getPlaylist(final String playlistID) {
        ListenableFuture<PlaylistResponse> playlistRequestResult = helper.requestPlaylist(playlistID);

        return Futures.transform(playlistRequestResult, new Function<PlaylistResponse, YoutubePlaylist>() {
            @Override
            public YoutubePlaylist apply(PlaylistResponse result) {
                return new Playlist(playlistID, result.getNextPageToken(), Lists.newArrayList(result.getVideos()));
            }
        });
    }

    public ListenableFuture<ChannelInfo> getChannel(String channelID) {
        return helper.requestChannelInfo(channelID);
    }

    public ListenableFuture<ChannelInfo> getChannelSection(String channelID) {
        return helper.requestChannelSection(channelID);
    }

    /**
     * Fetches the channel section, then the playlist of its first playlist ID. If the section
     * lists no playlists, that ID is null and is still passed to getPlaylist.
     */
    public ListenableFuture<YoutubePlaylist> getFirstPlaylistOfChannel(String channelID) {
        return Futures.transform(getChannelSection(channelID), getFirstPlaylist);
    }

    /**
     * Searches from offset 0. The needle is kept in the results so that fetchMore can repeat the
     * query at later offsets.
     */
    public ListenableFuture<YoutubeSearchResults> searchVideos(final String needle) {
        return Futures.transform(helper.searchVideos(needle), new Function<SearchResponse, YoutubeSearchResults>() {
            @Nullable
            @Override
            public YoutubeSearchResults apply(SearchResponse input) {
                return new SearchResults(needle, input.getData());
            }
        });
    }

    /**
     * A null, empty or whitespace-only needle makes no request and returns an already completed
     * future holding an empty list.
     */
    public ListenableFuture<List<String>> getSearchSuggestions(String needle) {
        return StringUtils.isNotBlank(needle) ? helper.getSearchSuggestions(needle) :
               Futures.<List<String>>immediateFuture(Collections.<String>emptyList());
    }

    public ListenableFuture<YouTubeVideoInfo> getVideoInfo(String videoID) {
        return helper.getVideoInfo(videoID);
    }

    /**
     * Goes straight to the connection, skipping the helper, and yields the page body unparsed.
     */
    public ListenableFuture<String> getVideoPage(String videoID) {
        return youtubeApiConnection.getVideoPage(videoID);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields that are never set stay null and reach the three-argument constructor as null, so
     * build() fails unless a callback executor was set.
     */
    public static class Builder {

        private ImmutableList<String> developerKeys;
        private ListeningExecutorService executorService;
        private Executor callbackExecutor;

        Builder() { }

        public YoutubeClient build() {
            return new YoutubeClient(developerKeys, executorService, callbackExecutor);
        }

        public Builder setCallbackExecutor(Executor callbackExecutor) {
            this.callbackExecutor = callbackExecutor;
            return this;
        }

        public Builder setDeveloperKeys(ImmutableList<String> developerKeys) {
            this.developerKeys = developerKeys;
            return this;
        }

        public Builder setExecutorService(ListeningExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        @Override
        public String toString() {
            return "YoutubeClient.Builder(developerKeys=" + this.developerKeys + ", executorService=" + this.executorService + ", callbackExecutor=" + this.callbackExecutor + ")";
        }
    }

    /**
     * As an inner class, each Playlist pages through this client's helper and runs its updates on
     * this client's callbackExecutor.
     */
    private class Playlist extends YoutubePlaylist {

        public Playlist(String ID, String nextPageToken, List<YoutubeVideo> videos) {
            super(ID, nextPageToken, videos);
        }

        @Override
        protected ListenableFuture<PlaylistResponse> loadNextPage(YoutubePlaylist playlist) {
            // Asks for the page after the playlist's current token, using the same
            // parse-and-fill-durations path as the first page.
            return helper.requestPlaylistPortion(playlist.getID(), playlist.getNextPageToken());
        }

        @Override
        protected Executor getCallbackExecutor() {
            return callbackExecutor;
        }
    }

    /**
     * Seeds paging with the offset from the first response; the superclass rejects an offset
     * outside 0..490 with IllegalArgumentException.
     */
    private class SearchResults extends YoutubeSearchResults {
        public SearchResults(String searchRequestNeedle, SearchResponse.Data searchData) {
            super(searchRequestNeedle, searchData.getOffset(), searchData.getVideos());
        }

        @Override
        protected ListenableFuture<SearchResponse> getSearchResults(String needle, int offset) {
            return helper.searchVideos(needle, offset);
        }

        @Override
        protected Executor getCallbackExecutor() {
            return callbackExecutor;
        }
    }

    private class GetFirstPlaylist implements AsyncFunction<ChannelInfo, YoutubePlaylist> {

        @Override
        public ListenableFuture<YoutubePlaylist> apply(ChannelInfo input) {
            log.debug("Got channel with playlists: {}", input.getPlayListsIDs());

            // Passing null as the default returns null for an empty list instead of throwing.
            String firstPlaylistID = Iterables.getFirst(input.getPlayListsIDs(), null);
            return getPlaylist(firstPlaylistID);
        }
    }
}
