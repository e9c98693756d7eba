package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.common.base.Supplier;
import com.ralvera.Movie;
import com.ralvera.MovieFeedAdapter;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.movie.GenreSelection;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The VIDEO tab's genre feed: a genre's card opens the feed of that genre's well-rated movies. */
@RunWith(RobolectricTestRunner.class)
public class GenreFeedTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void theComedyFeedListsTheWellRatedComedies() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":1,\"title\":\"Laugh\",\"tags\":[\"comedy\"],\"status\":\"completed\",\"user_rating\":0.9,\"order_index\":1}");
        server.addMovie("{\"id\":2,\"title\":\"Tears\",\"tags\":[\"drama\"],\"status\":\"completed\",\"user_rating\":0.9,\"order_index\":2}");
        server.addMovie("{\"id\":3,\"title\":\"Flop\",\"tags\":[\"comedy\"],\"status\":\"completed\",\"user_rating\":0.2,\"order_index\":3}");
        SignedInApp.logIn(server, "alice");

        // the intent GenreFragment's card gives
        final Intent intent = FeedActivity_.createIntent(RuntimeEnvironment.getApplication())
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .withGenreSelection(GenreSelection.Comedy).get();
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity_.class, intent).setup().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return feed.feedFragment.feedRecycler.getAdapter() != null
                        && !((MovieFeedAdapter) feed.feedFragment.feedRecycler.getAdapter()).getItems().isEmpty();
            }
        });
        final List<? extends Movie> movies = ((MovieFeedAdapter) feed.feedFragment.feedRecycler.getAdapter()).getItems();
        assertEquals(1, movies.size());
        assertEquals("Laugh", movies.get(0).getTitle());
    }
}
