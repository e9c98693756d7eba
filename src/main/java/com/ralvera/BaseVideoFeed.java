/*
 * A paged video feed. Subclasses supply fetchPage, which requests the next page for the feed
 * passed in, and the executor on which that page is applied. fetchMore chains the two: when the
 * page arrives, it stores the response's next page token, appends its videos and notifies
 * observers. hasMorePages stays true only while the stored token is non-empty, so a null or empty
 * token ends paging. Adding, removing and notifying observers all go through one ObservableValue
 * built around this feed.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.youtube.YoutubeVideo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Videos are kept in a copy-on-write list, so code iterating getVideos is not disturbed while a
 * fetchMore appends a page.
 */
public abstract class BaseVideoFeed implements ChannelInfo {
    final List<YoutubeVideo> videos = new CopyOnWriteArrayList<>();
    /**
     * Built with this feed as its value, so notifications carry the feed itself.
     */
    final ObservableValue<ChannelInfo> observers = ObservableValue.of(this);

    protected abstract ListenableFuture<QueryResponse> fetchPage(final BaseVideoFeed feed);
    protected abstract Executor getExecutor();

    final String id;
    /**
     * Starts as the constructor's token and is then replaced by the nextPageToken of each applied
     * page.
     */
    String pageToken;

    public BaseVideoFeed(String id, String pageToken, List<YoutubeVideo> videos) {
        this.id = Preconditions.checkNotNull(id);
        this.pageToken = pageToken;

        // The passed list's elements are copied in, and that list object is not kept.
        this.videos.addAll(videos);
    }

    @Override
    public boolean addObserver(Observer<? super ChannelInfo> watcher) {
        return observers.addObserver(watcher);
    }

    @Override
    public final ListenableFuture<Void> fetchMore() {
        ListenableFuture<QueryResponse> fetchTask = fetchPage(this);
        return Futures.transform(
                fetchTask,
                new Function<QueryResponse, Void>() {

                    @Override
                    public Void apply(QueryResponse response) {
                        // The token is stored before the new videos are added, so hasMorePages
                        // reflects this page as soon as observers are notified.
                        pageToken = response.nextPageToken;
                        videos.addAll(response.videos);
                        observers.notifyObservers();
                        return GeneralUtils.nullVoid;
                    }
                },
                getExecutor()
        );
    }

    @Override
    public final boolean hasMorePages() {
        return StringUtils2.isNotEmpty(pageToken);
    }

    @Override
    public final List<YoutubeVideo> getVideos() {
        return videos;
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super ChannelInfo> watcher) {
        return observers.removeObserver(watcher);
    }
}
