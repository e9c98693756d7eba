/*
 * Client for YouTube Data API requests. videos, channel, playlists and search each wrap their
 * arguments in a URL factory and pass it to fetch. fetch submits a YoutubeFetchTask to the given
 * executor and returns a future for the response body. API keys rotate through one shared cyclic
 * iterator with a random starting point, and each task sends its request through the one
 * OkHttpClient held here, which has 60-second connect, read and write timeouts.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;
import java.util.Iterator;
import java.util.Random;

import org.slf4j.Logger;

public final class YoutubeApiClient {
    static final Logger LOG = Loggers.getLogger(YoutubeApiClient.class, Markers.music);

    /**
     * YoutubeFetchTask sends this as the User-Agent header of each request.
     */
    static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/34.0.1847.116 Chrome/34.0.1847.116 Safari/537.36";

    final OkHttpClient httpClient;
    final String baseUrl;
    final Iterator<String> apiKeys;
    final SynchronizedExecutor sequence = SynchronizedExecutor.create();
    private final ListeningExecutorService executor;

    /**
     * baseUrl is the address of the YouTube Data API v3 (the youtube_api_url setting, by default
     * https://www.googleapis.com/youtube/v3/); every request URL starts with it.
     */
    public YoutubeApiClient(String baseUrl, ImmutableList<String> apiKeys, ListeningExecutorService executor) {
        this.executor = Preconditions.checkNotNull(executor);
        this.apiKeys = Iterators.cycle(Preconditions.checkNotNull(apiKeys));
        // The cycle's start is skipped forward by a random count. Example: keys [k0, k1, k2] with
        // nextInt returning 1 make k1 the first key handed out. An empty key list makes nextInt
        // throw IllegalArgumentException.
        Iterators.advance(this.apiKeys, new Random().nextInt(apiKeys.size()));
        // The slash is added only when missing, so URL factories can append an endpoint name
        // directly and "…/v3" and "…/v3/" give the same result.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        httpClient.setReadTimeout(60, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    public final ListenableFuture<String> fetch(final Function<? super String, String> urlFactory) {
        return executor.submit(new YoutubeFetchTask(this, urlFactory));
    }

    public final ListenableFuture<String> videos(Iterable<String> ids) {
        return fetch(new VideoDurationsUrlFactory(this, ids));
    }

    public final ListenableFuture<String> channel(String channelId) {
        return fetch(new ChannelSectionsUrlFactory(this, channelId));
    }

    /**
     * Arguments are reordered here, because PlaylistItemsUrlFactory takes the page token before
     * the playlist ID.
     */
    public final ListenableFuture<String> playlists(String playlistId, String pageToken) {
        return fetch(new PlaylistItemsUrlFactory(this, pageToken, playlistId));
    }

    /**
     * As with playlists, VideoSearchUrlFactory takes the page token before the query.
     */
    public final ListenableFuture<String> search(String query, String pageToken) {
        return fetch(new VideoSearchUrlFactory(this, pageToken, query));
    }
}
