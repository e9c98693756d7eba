package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.ActivityIntents;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch list: a movie added on its page is listed on the watch list screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aMovieAddedOnItsPageIsListedOnTheWatchList() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"premium\":false,"
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"cover\":{\"key\":\"movies/7/cover.jpg\"}}}");
        SignedInApp.logIn(server, "alice");

        // not laid out: the intro shows the page's WiperSpinnerView, whose SVG the JVM host can't parse (README)
        final MovieActivity movie = Robolectric.buildActivity(MovieActivity_.class,
                ActivityIntents.movieIntent(RuntimeEnvironment.getApplication(), 7, false)).create().start().resume().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return movie.presenter.movie.isPresent();
            }
        });
        movie.findViewById(R.id.add_to_watch_list_view).performClick();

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
}
