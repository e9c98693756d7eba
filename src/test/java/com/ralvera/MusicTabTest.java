package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MUSIC tab's favourites page lists the tracks the user marks as favourites. */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aFavouriteTrackIsListedOnTheFavouritesPage() throws Exception {
        server = WiperServer.start();
        final MusicTabsFragment music = MusicTabs.open(server, "alice");
        final WiperClient alice = WiperApplication.getInstance().getCurrentSession();
        music.pageSwitcher.setCurrentSegment(MusicTab.FAVORITE.ordinal());
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return alice.playlistService.playlistManager.findPlaylist(PlaylistType.favorite).isPresent();
            }
        });

        final MediaItem track = new MediaItem();
        track.setID("v1");
        track.setTitle("Song A");
        track.setSource(MediaItem.Source.YOUTUBE);
        track.setLength(185);
        // what a track's "favourite" menu item does
        WiperMedia.addToFavorites(track);

        // the music pager's page of that tab
        final SearchResultsFragment favourites = MusicTabs.page(music, MusicTab.FAVORITE);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                final ListAdapter adapter = favourites.trackList.getAdapter();
                return adapter != null && adapter.getCount() - 2 == 1; // the track and the list's two footers
            }
        });
        assertEquals("v1", ((MediaItem) favourites.trackList.getAdapter().getItem(0)).getID());
    }
}
