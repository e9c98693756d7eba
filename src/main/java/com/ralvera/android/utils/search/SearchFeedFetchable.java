package com.ralvera.android.utils.search;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.ChannelInfo;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;
import com.ralvera.youtube.YoutubeFetchable;
import com.ralvera.youtube.YoutubeVideo;

import java.util.List;

/**
 * The legacy YouTube lists' view of a feed of the current YouTube client: the next page is the
 * feed's refresh, "more" is its hasMorePages; its observers hear each loaded page.
 */
final class SearchFeedFetchable implements YoutubeFetchable {
    private final ChannelInfo feed;
    private final ObservableSupport<YoutubeFetchable> observableSupport = new ObservableSupport<YoutubeFetchable>(this);

    SearchFeedFetchable(ChannelInfo feed) {
        this.feed = feed;
        feed.addObserver(new Observer<ChannelInfo>() {
            @Override
            public void handleUpdate(ChannelInfo updatedObject) {
                observableSupport.notifyObservers();
            }
        });
    }

    @Override
    public ListenableFuture<Void> fetchMore() {
        return feed.fetchMore();
    }

    @Override
    public boolean canFetchMore() {
        return feed.hasMorePages();
    }

    @Override
    public boolean hasItemById(String ID) {
        return Iterables.contains(Iterables.transform(feed.getVideos(), MediaItem.getID), ID);
    }

    @Override
    public List<YoutubeVideo> getVideos() {
        return feed.getVideos();
    }

    @Override
    public void addObserver(Observer<? super YoutubeFetchable> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer<? super YoutubeFetchable> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }
}
