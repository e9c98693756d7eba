package com.ralvera.android.app.wipermedia.core;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ralvera.MediaItemResolver;
import com.ralvera.PlaylistItemCache;
import com.ralvera.PlaylistService;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.WiperClient;
import com.ralvera.YoutubeClient;
import com.ralvera.YoutubeStreamResolver;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.music.MusicSelectionActivity_;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.MediaItemsStorage;
import com.ralvera.StorageType;

import java.util.Collections;

/**
 * The app's music: the YouTube catalogue, the account's playlists (inbox, outbox, favorites) and
 * sharing tracks into a chat.
 */
public final class WiperMedia {

    public enum MediaSharingType {
        YOUTUBE(7301);

        public final int CALLBACK;

        MediaSharingType(int requestCode) {
            this.CALLBACK = requestCode;
        }
    }

    private static final ImmutableMap<IOMode, StorageType> STORAGE_BY_MODE = ImmutableMap.of(
            IOMode.IN, StorageType.INBOX, IOMode.OUT, StorageType.OUTBOX, IOMode.FAVORITE, StorageType.FAVORITE);

    private static final ImmutableMap<com.ralvera.android.ui.widget.sharing.IOMode, com.ralvera.client.media.storage.StorageType> LEGACY_STORAGE_BY_MODE = ImmutableMap.of(
            com.ralvera.android.ui.widget.sharing.IOMode.IN, com.ralvera.client.media.storage.StorageType.INBOX,
            com.ralvera.android.ui.widget.sharing.IOMode.OUT, com.ralvera.client.media.storage.StorageType.OUTBOX,
            com.ralvera.android.ui.widget.sharing.IOMode.FAVORITE, com.ralvera.client.media.storage.StorageType.FAVORITE);

    private static YoutubeClient repository;

    private WiperMedia() {
    }

    /**
     * The YouTube catalogue, built on first use with the API address of the settings
     * (youtube_api_url, by default R.string.youtube_api_url) and the developer keys.
     */
    public static synchronized YoutubeClient getRepository() {
        if (repository == null) {
            final WiperApplication app = WiperApplication.getInstance();
            repository = new YoutubeClient(PreferenceManager.getDefaultSharedPreferences(app).getString("youtube_api_url", app.getString(R.string.youtube_api_url)),
                    ImmutableList.copyOf(app.getResources().getStringArray(R.array.youtube_developer_keys)),
                    app.executor, app.getExecutor());
        }
        return repository;
    }

    /**
     * Finds the stream of a track that has none yet (the older players' uri fetcher).
     */
    public static MediaItemResolver getUriFetcher() {
        return new YoutubeStreamResolver(WiperApplication.getInstance().executor);
    }

    /**
     * The older screens' stored tracks of the inbox, outbox or favourites (legacy-ui's
     * MyTracksView), kept by the legacy client; null for other modes or without that client.
     */
    public static MediaItemsStorage getStorage(com.ralvera.android.ui.widget.sharing.IOMode mode) {
        final com.ralvera.client.WiperClient client = WiperApplication.getInstance().getWiperClient();
        final com.ralvera.client.media.storage.StorageType type = LEGACY_STORAGE_BY_MODE.get(mode);
        return client == null || type == null ? null : client.getMediaStorage().getStorage(type);
    }

    private static PlaylistService playlists() {
        final WiperClient session = WiperApplication.getInstance().getCurrentSession();
        return session == null ? null : session.playlistService;
    }

    /**
     * The stored tracks of the account's inbox, outbox or favorites; null for other modes or
     * without a session.
     */
    public static PlaylistItemCache getPlaylistForMode(IOMode mode) {
        final PlaylistService playlists = playlists();
        final StorageType type = STORAGE_BY_MODE.get(mode);
        return playlists == null || type == null ? null : playlists.playlistStoreFactory.getStorage(type);
    }

    /**
     * Spellings the older screens use (legacy-ui): the same as isFavorite, addToFavorites,
     * removeFromFavorites and removeFromMode.
     */
    public static boolean isFavourite(MediaItem item) {
        return isFavorite(item);
    }

    public static boolean addToFavourite(MediaItem item) {
        return addToFavorites(item);
    }

    public static boolean removeFromFavourite(MediaItem item) {
        return removeFromFavorites(item);
    }

    public static boolean removeItem(MediaItem item, com.ralvera.android.ui.widget.sharing.IOMode mode) {
        return removeFromMode(item, IOMode.valueOf(mode.name()));
    }

    public static boolean isFavorite(MediaItem item) {
        final PlaylistService playlists = playlists();
        return playlists != null && playlists.isFavorite(item);
    }

    /**
     * Takes the item out of the inbox (IOMode.IN) or outbox (IOMode.OUT) playlist; false for other
     * modes or without a session.
     */
    public static boolean removeFromMode(MediaItem item, IOMode mode) {
        final PlaylistService playlists = playlists();
        final PlaylistType type = mode == IOMode.IN ? PlaylistType.inbox : mode == IOMode.OUT ? PlaylistType.outbox : null;
        if (playlists == null || type == null) {
            return false;
        }
        playlists.playlistManager.removeTracks(type, Collections.singleton(item));
        return true;
    }

    public static boolean addToFavorites(MediaItem item) {
        final PlaylistService playlists = playlists();
        if (playlists == null || playlists.isFavorite(item)) {
            return false;
        }
        playlists.playlistManager.addTracks(PlaylistType.favorite, Collections.singleton(item));
        return true;
    }

    public static boolean removeFromFavorites(MediaItem item) {
        final PlaylistService playlists = playlists();
        if (playlists == null || !playlists.isFavorite(item)) {
            return false;
        }
        playlists.playlistManager.removeTracks(PlaylistType.favorite, Collections.singleton(item));
        return true;
    }

    /**
     * The chat's "share music" item opens the track picker; the picked tracks come back to the
     * fragment under MediaSharingType.YOUTUBE.CALLBACK.
     */
    public static boolean handleSharingMenuItem(MenuItem item, Fragment fragment, Properties.Context context) {
        if (item.getItemId() != R.id.menu_youtube) {
            return false;
        }
        fragment.startActivityForResult(MusicSelectionActivity_.intent(fragment.getActivity()).get(), MediaSharingType.YOUTUBE.CALLBACK);
        return true;
    }

    /**
     * The older chat screen's attach menu (legacy-ui's ChatFragment, an android.app.Fragment): its
     * music item opens the same track picker; false for any other item.
     */
    public static boolean handleAttachMenuSelected(MenuItem item, android.app.Fragment fragment) {
        if (item.getItemId() != R.id.menu_youtube) {
            return false;
        }
        fragment.startActivityForResult(MusicSelectionActivity_.intent(fragment.getActivity()).get(), MediaSharingType.YOUTUBE.CALLBACK);
        return true;
    }
}
