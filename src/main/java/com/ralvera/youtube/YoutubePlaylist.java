/*
 * Keeps a playlist's videos and its next-page token, appending one page per fetchMore call and
 * notifying observers after each append. Subclasses supply how a page is loaded and the executor
 * that applies it. fetchMore passes this playlist to loadNextPage, which reads the current token.
 * On that executor, the token is then replaced, the page's videos are appended and observers are
 * notified, in that order. All observer methods delegate to one ObservableSupport.
 */
package com.ralvera.youtube;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.media.MediaItem;
import com.ralvera.GeneralUtils;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;
import com.ralvera.youtube.struct.PlaylistResponse;

import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public abstract class YoutubePlaylist implements YoutubeFetchable {

    /**
     * A copy-on-write list, so code iterating getVideos is not disturbed when a fetch appends on
     * the callback executor.
     */
    private final List<YoutubeVideo> videos = Lists.newCopyOnWriteArrayList();
    private final ObservableSupport<YoutubeFetchable> observableSupport = ObservableSupport.of(this);

    private final String ID;
    /**
     * Replaced after every fetched page; a null or blank value means there are no more pages.
     */
    private String nextPageToken;

    public YoutubePlaylist(String ID, String nextPageToken, List<YoutubeVideo> videos) {
        // The ID must not be blank, but the token may be null or blank for a playlist with a
        // single page.
        this.ID = Validate.notBlank(ID);
        this.nextPageToken = nextPageToken;
        this.videos.addAll(videos);
    }

    @Override
    public ListenableFuture<Void> fetchMore() {
        return Futures.transform(loadNextPage(this), new Function<PlaylistResponse, Void>() {
            @Override
            public Void apply(PlaylistResponse input) {
                nextPageToken = input.getNextPageToken();
                // The token is updated before observers are notified, so an observer that checks
                // canFetchMore sees the new state.
                videos.addAll(input.getVideos());
                observableSupport.notifyObservers();

                return GeneralUtils.nullVoid;
            }
        }, getCallbackExecutor());
    }

    @Override
    public boolean canFetchMore() {
        return StringUtils.isNotBlank(nextPageToken);
    }

    @Override
    public boolean hasItemById(String ID) {
        return Iterables.contains(Iterables.transform(videos, MediaItem.getID), ID);
    }

    @Override
    public void addObserver(Observer<? super YoutubeFetchable> observer) {
        observableSupport.addObserver(observer);
    }

    public String getID() {
        return ID;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    @Override
    public List<YoutubeVideo> getVideos() {
        // Returns the live list, not a copy, so later pages appear in it.
        return videos;
    }

    protected abstract ListenableFuture<PlaylistResponse> loadNextPage(YoutubePlaylist playlist);
    protected abstract Executor getCallbackExecutor();

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super YoutubeFetchable> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

}
