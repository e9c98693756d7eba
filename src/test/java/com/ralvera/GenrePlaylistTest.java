package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.ui.music.PlaylistActivity_;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A genre of the MUSIC tab opens its YouTube channel's playlist. */
@RunWith(RobolectricTestRunner.class)
public class GenrePlaylistTest {
    private WiperServer server;
    private YoutubeServer youtube;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
        youtube.stop();
    }

    @Test
    public void aGenresScreenListsTheFirstPlaylistOfItsChannel() throws Exception {
        youtube = MusicTabs.youtube();
        server = WiperServer.start();
        final MusicTabsFragment music = MusicTabs.open(server, "alice");
        final DiscoveryFragment discovery = MusicTabs.page(music, MusicTab.DISCOVER);

        // a tap on the genre opens its playlist screen
        discovery.genreList.performItemClick(null, discovery.genreList.getHeaderViewsCount() + MusicGenre.ROCK.ordinal(), 0);
        final PlaylistActivity_ genre = Robolectric.buildActivity(PlaylistActivity_.class,
                Shadows.shadowOf(music.getActivity()).getNextStartedActivity()).setup().get();

        final ListView list = (ListView) genre.findViewById(R.id.list);
        MusicTabs.awaitCount(list, 2);
        final MediaItem first = (MediaItem) list.getAdapter().getItem(0);
        assertEquals("Rock anthem one", first.getTitle());
        assertEquals(185, first.getLength());
        assertEquals("Rock anthem two", ((MediaItem) list.getAdapter().getItem(1)).getTitle());
    }
}
