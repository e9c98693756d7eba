package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;

import org.apache.commons.lang3.StringUtils;

/**
 * The search of the music tab; the discovery page hands it the list and the playlist loader that
 * show what was found. A query sent while the discovery page has the search (its YOUTUBE search
 * type; the main screen's other tabs share this handler and set their own) searches YouTube;
 * later pages repeat it as the list scrolls.
 */
public final class MusicSearchHandler extends SearchHandler {
    public EndlessLoadingListView loadingList;
    public PlaylistController playlistController;

    @Override
    protected void onQuery(String query, boolean submitted) {
        if (submitted && searchType.equals(Optional.of(SearchType.YOUTUBE)) && loadingList != null && playlistController != null && StringUtils.isNotBlank(query)) {
            final YoutubeClient youtube = WiperMedia.getRepository();
            @SuppressWarnings("unchecked")
            final ListenableFuture<ChannelInfo> search = Futures.transform(youtube.videoService.fetchSearch(query, ""), new PlaylistPageMapper(youtube, query));
            loadingList.trackRequest(search);
            playlistController.setFuture(search);
        }
    }
}
