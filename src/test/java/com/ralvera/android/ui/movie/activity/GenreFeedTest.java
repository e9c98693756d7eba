package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.common.base.Supplier;
import com.ralvera.Movie;
import com.ralvera.MovieFilterExpandableAdapter;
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

/** The VIDEO tab's genre feed: a genre's card opens the feed of that genre's well-rated movies; the filter drawer narrows it. */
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
        waitFor(feed, 1);
        assertEquals("Laugh", movies(feed).get(0).getTitle());
    }

    @Test
    public void aLanguageChosenInTheFilterNarrowsTheFeed() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":1,\"title\":\"Lachen\",\"tags\":[\"comedy\"],\"locale\":\"de\",\"status\":\"completed\",\"user_rating\":0.9,\"order_index\":1}");
        server.addMovie("{\"id\":2,\"title\":\"Laugh\",\"tags\":[\"comedy\"],\"locale\":\"en\",\"status\":\"completed\",\"user_rating\":0.9,\"order_index\":2}");
        SignedInApp.logIn(server, "alice");
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity_.class, FeedActivity_.createIntent(RuntimeEnvironment.getApplication())
                .withGenreSelection(GenreSelection.Comedy).get()).setup().get();
        waitFor(feed, 2);

        // the filter drawer: LANGUAGE, then German
        final MovieFilterExpandableAdapter filters = (MovieFilterExpandableAdapter) feed.filterList.getExpandableListAdapter();
        int german = 0;
        while (!"German".equals(filters.getOption(0, german).getLeft())) {
            german++;
        }
        feed.filterList.expandGroup(0);
        feed.filterList.performItemClick(null, 1 + german, 0);
        waitFor(feed, 1);
        assertEquals("Lachen", movies(feed).get(0).getTitle());
    }

    private static List<? extends Movie> movies(FeedActivity feed) {
        return ((MovieFeedAdapter) feed.feedFragment.feedRecycler.getAdapter()).getItems();
    }

    /** Until the feed lists that many movies. */
    private static void waitFor(final FeedActivity feed, final int count) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return feed.feedFragment.feedRecycler.getAdapter() != null && movies(feed).size() == count;
            }
        });
    }
}
