package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.ActivityIntents;
import com.ralvera.CallJobsTest;
import com.ralvera.MovieDownloadStore;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;

/** The watch list: a movie added on its page is listed on the watch list screen, and its running download is followed until it finishes. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    /** A movie's page once its movie is loaded; not laid out: the intro shows the page's WiperSpinnerView, whose SVG the JVM host can't parse (README). */
    static MovieActivity openMoviePage(long id) {
        final MovieActivity movie = Robolectric.buildActivity(MovieActivity_.class,
                ActivityIntents.movieIntent(RuntimeEnvironment.getApplication(), id, false)).create().start().resume().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return movie.presenter.movie.isPresent();
            }
        });
        return movie;
    }

    @Test
    public void aMovieAddedOnItsPageIsListedOnTheWatchList() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"premium\":false,"
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"cover\":{\"key\":\"movies/7/cover.jpg\"}}}");
        SignedInApp.logIn(server, "alice");

        openMoviePage(7).findViewById(R.id.add_to_watch_list_view).performClick();

        final WatchListActivity watchList = Robolectric.buildActivity(WatchListActivity_.class,
                WatchListActivity_.createBuilder(RuntimeEnvironment.getApplication()).get()).setup().get();
        final ListView list = watchList.listView;
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter().getCount() == 2; // the header and the movie
            }
        });
        assertEquals("Night", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.movie_title_view)).getText().toString());
    }

    @Test
    @Config(shadows = CallJobsTest.Media.class) // the session's ringtone player loads its sound
    public void aRunningDownloadIsCountedAndMarkedCompletedWhenItFinishes() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"alias\":\"night\",\"premium\":false,\"created\":\"2026-01-02 03:04:05\","
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"video_files\":[{\"key\":\"movies/7/full.mp4\"}]}}");
        SignedInApp.logIn(server, "alice");

        final MovieActivity movie = openMoviePage(7);
        movie.findViewById(R.id.download_view).performClick();
        final MovieDownloadStore store = movie.presenter.movieManager.downloadStore;
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return store.getByMovieId(7L).isPresent();
            }
        });
        final long id = store.getByMovieId(7L).get().getID();
        final DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        request.setTotalSize(1000);
        request.setStatus(DownloadManager.STATUS_RUNNING);

        final WatchListActivity watchList = Robolectric.buildActivity(WatchListActivity_.class,
                WatchListActivity_.createBuilder(RuntimeEnvironment.getApplication()).get()).setup().get();
        final View header = watchList.listView.getAdapter().getView(0, null, watchList.listView);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return header.findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("1 movie downloading", ((TextView) header.findViewById(R.id.status_view)).getText().toString());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next poll
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return store.get(id).isCompleted();
            }
        });
    }
}
