package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.app.wipermedia.youtube.YoutubePlayList;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The MUSIC tab of a signed-in user, and the YouTube stand-in the app is pointed at, with a catalogue. */
final class MusicTabs {
    private MusicTabs() {
    }

    /**
     * The stand-in, its address given to the app's settings: "Just released" holds Lofi rain beats 1..20,
     * the rock genre's channel shows two playlists, Rock anthem one and two, then Rock ballad.
     */
    static YoutubeServer youtube() throws Exception {
        final YoutubeServer youtube = YoutubeServer.start();
        final File media = File.createTempFile("track", ".mp4");
        media.deleteOnExit();
        youtube.addPlaylist(YoutubePlayList.JUST_RELEASED.getID(), YoutubePlayList.JUST_RELEASED.getChannelID());
        youtube.addPlaylist("PLrock1", MusicGenre.ROCK.getChannelID());
        youtube.addPlaylist("PLrock2", MusicGenre.ROCK.getChannelID());
        for (int i = 1; i <= 20; i++) {
            youtube.addVideo("lofi" + i, "Lofi rain beats " + i, "UClofi", 120 + i, media, YoutubePlayList.JUST_RELEASED.getID());
        }
        youtube.addVideo("rock1", "Rock anthem one", "UCrock", 185, media, "PLrock1");
        youtube.addVideo("rock2", "Rock anthem two", "UCrock", 3600, media, "PLrock1");
        youtube.addVideo("rock3", "Rock ballad", "UCrock", 200, media, "PLrock2");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("youtube_api_url", youtube.apiUrl()).putString("youtube_video_info_url", youtube.videoInfoUrl()).commit();
        return youtube;
    }

    /** Signed in, the main screen on its MUSIC tab. */
    static MusicTabsFragment open(WiperServer server, String username) throws Exception {
        SignedInApp.logIn(server, username);
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                MainActivity_.builderFor(RuntimeEnvironment.getApplication()).get()).setup().get();
        main.viewPager.setCurrentItem(main.getPagerAdapter().indexOf(MainActivityTab.MUSIC));
        return (MusicTabsFragment) main.getPagerAdapter().getFragmentAt(main.viewPager.getCurrentItem());
    }

    /** The music pager's page of that tab. */
    @SuppressWarnings("unchecked")
    static <T> T page(MusicTabsFragment music, MusicTab tab) {
        return (T) music.getChildFragmentManager().findFragmentByTag("android:switcher:" + music.viewPager.getId() + ":" + tab.ordinal());
    }

    static void awaitCount(final ListView list, final int count) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        assertEquals(count, list.getAdapter().getCount());
    }
}
