package com.ralvera;

import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;

/**
 * The search of the music tab; the discovery page hands it the list and the playlist loader that
 * show what was found.
 */
public final class MusicSearchHandler extends SearchHandler {
    public EndlessLoadingListView loadingList;
    public PlaylistController playlistController;
}
