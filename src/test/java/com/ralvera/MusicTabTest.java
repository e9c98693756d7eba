package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.app.wipermedia.youtube.YoutubePlayList;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.music.PlaylistActivity_;
import com.ralvera.android.ui.music.view.HorizontalListView;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

/**
 * The MUSIC tab of a signed-in user, against the YouTube stand-in (its catalogue: "Just released" holds Lofi rain
 * beats 1..20; the rock genre's channel shows two playlists, Rock anthem one and two, then Rock ballad): discovery,
 * genres, search, playback and the favourites page.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest {
    /** One stand-in for the class: the app builds its YouTube client once a process, on the first address it is given. */
    private static YoutubeServer youtube;
    private WiperServer server;
    private MusicTabsFragment music;
    private MainActivity_ main;

    @BeforeClass
    public static void catalogue() throws Exception {
        youtube = YoutubeServer.start();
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
    }

    @AfterClass
    public static void stopYoutube() throws Exception {
        youtube.stop();
    }

    @Before
    public void open() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("youtube_api_url", youtube.apiUrl()).putString("youtube_video_info_url", youtube.videoInfoUrl()).commit();

        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        main = Robolectric.buildActivity(MainActivity_.class,
                MainActivity_.builderFor(RuntimeEnvironment.getApplication()).get()).setup().get();
        main.viewPager.setCurrentItem(main.getPagerAdapter().indexOf(MainActivityTab.MUSIC));
        music = (MusicTabsFragment) main.getPagerAdapter().getFragmentAt(main.viewPager.getCurrentItem());
    }

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aGenresScreenListsTheFirstPlaylistOfItsChannel() throws Exception {
        final DiscoveryFragment discovery = page(MusicTab.DISCOVER);
        discovery.genreList.performItemClick(null, discovery.genreList.getHeaderViewsCount() + MusicGenre.ROCK.ordinal(), 0);
        final PlaylistActivity_ genre = Robolectric.buildActivity(PlaylistActivity_.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();

        final ListView list = (ListView) genre.findViewById(R.id.list);
        awaitCount(list, 2);
        final MediaItem first = (MediaItem) list.getAdapter().getItem(0);
        assertEquals("Rock anthem one", first.getTitle());
        assertEquals(185, first.getLength());
        assertEquals("Rock anthem two", ((MediaItem) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void aSearchFromTheMusicTabPagesThroughWhatItFinds() throws Exception {
        search("lofi rain beats");
        final ListView results = this.<DiscoveryFragment>page(MusicTab.DISCOVER).searchList.getList();
        awaitCount(results, 16);
        // scrolled to its end, the list loads the next page
        results.setSelection(15);
        awaitCount(results, 20);
        assertEquals("Lofi rain beats 20", ((MediaItem) results.getAdapter().getItem(19)).getTitle());
    }

    @Test
    public void aQuerySentOnTheChatsTabSearchesNoVideos() throws Exception {
        // the search icon on the MUSIC tab, closed again; then on the CHATS tab, with a query sent
        Shadows.shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_search, 0);
        Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).collapseActionView();
        main.viewPager.setCurrentItem(MainActivityTab.CHATS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        search("lofi rain beats");

        // the discovery page's search list, shown once a search loads, stays hidden
        assertEquals(View.GONE, this.<DiscoveryFragment>page(MusicTab.DISCOVER).searchList.getVisibility());
    }

    @Test
    public void aTrackOfADiscoveryPlaylistPlays() throws Exception {
        // the discovery's first row, "Just released"
        final HorizontalListView row = (HorizontalListView) this.<DiscoveryFragment>page(MusicTab.DISCOVER)
                .genreList.findViewById(R.id.horizontal_list);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return row.getAdapter() != null && row.getAdapter().getCount() == 16; // its first page
            }
        });
        row.getRowChildAt(row.getHeaderViewsCount() + 1).performClick();

        final PlayerTrackingController player = PlayerTrackingController.getInstance(main);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return player.isPlaying();
            }
        });
        assertEquals("lofi2", player.getCurrentItem().get().getID());
    }

    @Test
    public void aFavouriteTrackIsListedOnTheFavouritesPage() throws Exception {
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

        final SearchResultsFragment favourites = page(MusicTab.FAVORITE);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                final ListAdapter adapter = favourites.trackList.getAdapter();
                return adapter != null && adapter.getCount() - 2 == 1; // the track and the list's two footers
            }
        });
        assertEquals("v1", ((MediaItem) favourites.trackList.getAdapter().getItem(0)).getID());
    }

    @Test
    public void aTrackFavouritedOfflineIsKeptUnsent() throws Exception {
        final WiperClient alice = WiperApplication.getInstance().getCurrentSession();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return alice.playlistService.playlistManager.findPlaylist(PlaylistType.favorite).isPresent();
            }
        });
        final Playlist favourites = alice.playlistService.playlistManager.findPlaylist(PlaylistType.favorite).get();

        SignedInApp.await(alice.disconnect());
        final MediaItem track = new MediaItem();
        track.setID("v1");
        track.setTitle("Song A");
        track.setSource(MediaItem.Source.YOUTUBE);
        track.setLength(185);
        WiperMedia.addToFavorites(track);

        // kept for the playlist's next resend
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return favourites.addedItems.unsentTracks.contains(track);
            }
        });
    }

    /** The toolbar's search icon on the current tab, then the query sent. */
    private void search(String query) {
        final Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, true);
    }

    /** The music pager's page of that tab. */
    @SuppressWarnings("unchecked")
    private <T> T page(MusicTab tab) {
        return (T) music.getChildFragmentManager().findFragmentByTag("android:switcher:" + music.viewPager.getId() + ":" + tab.ordinal());
    }

    private static void awaitCount(final ListView list, final int count) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        assertEquals(count, list.getAdapter().getCount());
    }
}
