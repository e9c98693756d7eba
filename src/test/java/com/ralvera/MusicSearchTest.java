package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A query sent from the MUSIC tab's search lists the YouTube videos found, page by page. */
@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {
    private WiperServer server;
    private YoutubeServer youtube;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
        youtube.stop();
    }

    @Test
    public void aSearchFromTheMusicTabPagesThroughWhatItFinds() throws Exception {
        youtube = MusicTabs.youtube();
        server = WiperServer.start();
        final MusicTabsFragment music = MusicTabs.open(server, "alice");
        final MainActivity_ main = (MainActivity_) music.getActivity();
        // what the toolbar's search item does (AbstractToolbarActivity.configureSearch)
        EventRegistrable.registrar.apply2(music, main.getSearchHandler2());
        final MenuItem item = main.toolbar.getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("lofi rain beats", true);

        final ListView results = MusicTabs.<DiscoveryFragment>page(music, MusicTab.DISCOVER).searchList.getList();
        MusicTabs.awaitCount(results, 16);
        // scrolled to its end, the list loads the next page
        results.setSelection(15);
        MusicTabs.awaitCount(results, 20);
        assertEquals("Lofi rain beats 20", ((MediaItem) results.getAdapter().getItem(19)).getTitle());
    }
}
