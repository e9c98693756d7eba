package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        final WiperClient alice = SignedInApp.logIn(server, "alice");
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                MainActivity_.builderFor(RuntimeEnvironment.getApplication()).get()).setup().get();
        main.viewPager.setCurrentItem(main.getPagerAdapter().indexOf(MainActivityTab.MUSIC));
        final MusicTabsFragment music = (MusicTabsFragment) main.getPagerAdapter().getFragmentAt(main.viewPager.getCurrentItem());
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
        final SearchResultsFragment favourites = (SearchResultsFragment) music.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + music.viewPager.getId() + ":" + MusicTab.FAVORITE.ordinal());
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
