package com.ralvera.android.app.wipermedia.youtube;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.CodeStyle;
import com.ralvera.youtube.YoutubeChannel;
import com.ralvera.youtube.YoutubeClient;
import com.ralvera.youtube.YoutubePlaylist;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubePlaylistLoader {
    private static final Logger log = LoggerFactory.getLogger(YoutubePlaylistLoader.class);

    private final YoutubeClient youtubeClient;
    private final Map<String, YoutubePlaylist> loadedPlaylists = Maps.newConcurrentMap();
    private final Map<String, ListenableFuture<YoutubePlaylist>> pendingFetches = Maps.newConcurrentMap();

    public YoutubePlaylistLoader(YoutubeClient client) {
        this.youtubeClient = Validate.notNull(client);
    }

    public ListenableFuture<YoutubePlaylist> getPlaylist(String channelID) {
        ListenableFuture<YoutubePlaylist> result;
        YoutubePlaylist cachedPlaylist = loadedPlaylists.get(channelID);
        if (cachedPlaylist == null) {
            result = fetchPlaylist(channelID);
        } else {
            result = Futures.immediateFuture(cachedPlaylist);
        }

        return result;
    }

    public ListenableFuture<YoutubePlaylist> getPlaylist(YoutubeChannel channel) {
        return channel == null
                ? Futures.<YoutubePlaylist>immediateFailedFuture(CodeStyle.stubException("Can't get playlist of \"null\" channel"))
                : getPlaylist(channel.getID());
    }

    private ListenableFuture<YoutubePlaylist> fetchPlaylist(final String channelID) {
        ListenableFuture<YoutubePlaylist> result = pendingFetches.get(channelID);
        if (result == null) {
            result = youtubeClient.getFirstPlaylistOfChannel(channelID);
            pendingFetches.put(channelID, result);
            Futures.addCallback(result, new PlayListFetchObserver(channelID));
        }

        return result;
    }

    private class PlayListFetchObserver implements FutureCallback<YoutubePlaylist> {
        private final String channelID;

        public PlayListFetchObserver(String channelID) {
            this.channelID = channelID;
        }

        @Override
        public void onSuccess(YoutubePlaylist result) {
            loadedPlaylists.put(channelID, result);
            andFinally();
        }

        @Override
        public void onFailure(Throwable t) {
            log.error("Failed to fetch playlist, due to ", t);
            andFinally();
        }

        private void andFinally() {
            pendingFetches.remove(channelID);
        }
    }
}
