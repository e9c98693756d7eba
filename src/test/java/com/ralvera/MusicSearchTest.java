package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A query sent from the MUSIC tab's search lists the YouTube videos found, page by page; one sent on another tab searches no videos. */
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

    @Test
    public void aQuerySentOnTheChatsTabSearchesNoVideos() throws Exception {
        youtube = MusicTabs.youtube();
        server = WiperServer.start();
        final MusicTabsFragment music = MusicTabs.open(server, "alice");
        final MainActivity_ main = (MainActivity_) music.getActivity();
        // the search icon on the MUSIC tab, closed again; then on the CHATS tab, with a query sent
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        menu.findItem(R.id.menu_search).collapseActionView();
        main.viewPager.setCurrentItem(MainActivityTab.CHATS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        menu = Shadows.shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("lofi rain beats", true);

        // the discovery page's search list, shown once a search loads, stays hidden
        assertEquals(View.GONE, MusicTabs.<DiscoveryFragment>page(music, MusicTab.DISCOVER).searchList.getVisibility());
    }
}
