/*
 * Keeps the results of one search query and pages through more of them by offset, appending videos
 * and notifying observers after each page. The offset is replaced by the value in each response,
 * and paging stops once it falls outside 0..490. Subclasses supply the request for a needle and
 * offset, and the executor on which each page is applied. Observer methods delegate to one
 * ObservableSupport.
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
import com.ralvera.youtube.struct.SearchResponse;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;

public abstract class YoutubeSearchResults implements YoutubeFetchable {

    /**
     * Inclusive upper bound: an offset of 490 can still be fetched, but 491 cannot.
     */
    private static final int MAX_YOUTUBE_OFFSET = 490;

    private final List<YoutubeVideo> videos = Lists.newCopyOnWriteArrayList();
    private final ObservableSupport<YoutubeFetchable> observableSupport = ObservableSupport.of(this);

    private final String searchRequestNeedle;
    /**
     * The offset of the next request, overwritten by each response.
     */
    private int offset;

    public YoutubeSearchResults(String searchRequestNeedle, int offset, Collection<YoutubeVideo> videos) {
        // notEmpty rejects null and "" but accepts a whitespace-only needle.
        this.searchRequestNeedle = Validate.notEmpty(searchRequestNeedle);
        this.offset = validateOffset(offset);
        this.videos.addAll(videos);
    }

    @Override
    public ListenableFuture<Void> fetchMore() {
        // With an out-of-range offset, for example 491, this returns an already completed future
        // without sending a request or notifying observers.
        return isValidOffset(offset) ?
                Futures.transform(getSearchResults(searchRequestNeedle, offset), new Function<SearchResponse, Void>() {
                    @Override
                    public Void apply(SearchResponse result) {
                        // The response sets the next offset, so a response offset of -1 or above
                        // 490 ends paging and canFetchMore becomes false.
                        offset = result.getData().getOffset();
                        videos.addAll(result.getData().getVideos());
                        observableSupport.notifyObservers();

                        return GeneralUtils.nullVoid;
                    }
                }, getCallbackExecutor()) :
                Futures.immediateFuture(GeneralUtils.nullVoid);
    }

    @Override
    public boolean canFetchMore() {
        return isValidOffset(offset);
    }

    @Override
    public boolean hasItemById(String ID) {
        return Iterables.contains(Iterables.transform(videos, MediaItem.getID), ID);
    }

    @Override
    public List<YoutubeVideo> getVideos() {
        return videos;
    }

    /**
     * 0 and 490 are valid; -1 and 491 are not.
     */
    public static boolean isValidOffset(int offset) {
        return offset > -1 && offset <= MAX_YOUTUBE_OFFSET;
    }

    /**
     * Used only by the constructor, which throws IllegalArgumentException for a starting offset
     * outside the range.
     */
    private static int validateOffset(int offset) {
        if(!isValidOffset(offset))
            throw new IllegalArgumentException("Invalid offset given");
        return offset;
    }

    @Override
    public void addObserver(Observer<? super YoutubeFetchable> observer) {
        observableSupport.addObserver(observer);
    }

    protected abstract ListenableFuture<SearchResponse> getSearchResults(String needle, int offset);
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
