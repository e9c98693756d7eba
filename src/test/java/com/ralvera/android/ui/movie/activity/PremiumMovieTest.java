package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Supplier;
import com.ralvera.ActivityIntents;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The premium lock: an unpaid user gets the movie's preview, a paid one the movie itself. */
@RunWith(RobolectricTestRunner.class)
public class PremiumMovieTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aPremiumMoviePlaysOnlyItsPreviewUntilThePurchaseIsPaid() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"premium\":true,"
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"cover\":{\"key\":\"movies/7/cover.jpg\"}},"
                + "\"preview\":{\"id\":72,\"playlist\":{\"key\":\"movies/7/preview.m3u8\"}}}");
        final WiperClient client = SignedInApp.logIn(server, "alice");
        assertFalse(client.stateHolder.hasSubscription.get());

        final MovieActivity locked = openMovie(7);
        assertTrue(locked.presenter.player.getUri().toString().endsWith("/movies/7/preview.m3u8"));
        // the subscription is offered when asked for (here: download), not before
        assertFalse(locked.isShowing());
        locked.findViewById(R.id.download_view).performClick();
        assertTrue(locked.isShowing());

        // what the billing side does once the purchase is paid; the account's update reaches the session
        server.markPaid(server.accountId("alice"));
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return client.stateHolder.hasSubscription.get();
            }
        });

        final MovieActivity unlocked = openMovie(7);
        assertEquals(server.uri().resolve("movies/7/full.m3u8").toString(), unlocked.presenter.player.getUri().toString());
    }

    @Test
    public void aFreeMoviesPageOffersNoSubscription() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"premium\":false,"
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"cover\":{\"key\":\"movies/7/cover.jpg\"}}}");
        SignedInApp.logIn(server, "alice");

        assertFalse(openMovie(7).isShowing());
    }

    private MovieActivity openMovie(long id) {
        // not laid out: the intro shows the page's WiperSpinnerView, whose SVG the JVM host can't parse (README)
        final MovieActivity activity = Robolectric.buildActivity(MovieActivity_.class,
                ActivityIntents.movieIntent(RuntimeEnvironment.getApplication(), id, false)).create().start().resume().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !activity.presenter.player.getUri().toString().isEmpty();
            }
        });
        return activity;
    }
}
