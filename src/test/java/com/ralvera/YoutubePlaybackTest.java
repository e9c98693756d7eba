package com.ralvera;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.music.view.HorizontalListView;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A track tapped in the MUSIC tab's discovery plays: its stream is found and the player service plays it. */
@RunWith(RobolectricTestRunner.class)
public class YoutubePlaybackTest {
    private WiperServer server;
    private YoutubeServer youtube;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
        youtube.stop();
    }

    @Test
    public void aTrackOfADiscoveryPlaylistPlays() throws Exception {
        youtube = MusicTabs.youtube();
        server = WiperServer.start();
        final MusicTabsFragment music = MusicTabs.open(server, "alice");
        // the discovery's first row, "Just released"
        final HorizontalListView row = (HorizontalListView) MusicTabs.<DiscoveryFragment>page(music, MusicTab.DISCOVER)
                .genreList.findViewById(R.id.horizontal_list);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return row.getAdapter() != null && row.getAdapter().getCount() == 16; // its first page
            }
        });
        row.getRowChildAt(row.getHeaderViewsCount() + 1).performClick();

        final PlayerTrackingController player = PlayerTrackingController.getInstance(music.getActivity());
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return player.isPlaying();
            }
        });
        assertEquals("lofi2", player.getCurrentItem().get().getID());
    }
}
