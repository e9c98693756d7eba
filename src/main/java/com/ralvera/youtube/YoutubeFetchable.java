/*
 * An observable list of videos loaded in steps: callers check canFetchMore, call fetchMore to
 * append a page, then read getVideos.
 */
package com.ralvera.youtube;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observable;

import java.util.List;

public interface YoutubeFetchable extends Observable<YoutubeFetchable> {
    ListenableFuture<Void> fetchMore();

    boolean canFetchMore();

    boolean hasItemById(String ID);

    List<YoutubeVideo> getVideos();
}
