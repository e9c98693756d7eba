/*
 * Contract for a paged, observable list of videos: fetchMore loads another page asynchronously,
 * and hasMorePages says whether one remains.
 */
package com.ralvera;

import com.ralvera.youtube.YoutubeVideo;

import java.util.List;
import com.google.common.util.concurrent.ListenableFuture;

public interface ChannelInfo extends Observable<ChannelInfo> {

    ListenableFuture<Void> fetchMore();

    boolean hasMorePages();

    List<YoutubeVideo> getVideos();

}
