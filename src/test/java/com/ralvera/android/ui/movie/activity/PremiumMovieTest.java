package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.ActivityIntents;
import com.ralvera.WiperClient;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** The premium lock: an unpaid user gets the movie's preview, a paid one the movie itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WiperApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PremiumMovieTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void aPremiumMoviePlaysOnlyItsPreviewUntilThePurchaseIsPaid() throws Exception {
        server = WiperServer.start();
        signUp("alice");
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"premium\":true,"
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"cover\":{\"key\":\"movies/7/cover.jpg\"}},"
                + "\"preview\":{\"id\":72,\"playlist\":{\"key\":\"movies/7/preview.m3u8\"}}}");
        final WiperClient client = logIn("alice");
        assertFalse(client.stateHolder.hasSubscription.get());

        final MovieActivity locked = openMovie(7);
        assertTrue(locked.presenter.player.getUri().toString().endsWith("/movies/7/preview.m3u8"));

        // what the billing side does once the purchase is paid; the account's update reaches the session
        server.markPaid(server.accountId("alice"));
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return client.stateHolder.hasSubscription.get();
            }
        });

        final MovieActivity unlocked = openMovie(7);
        assertEquals(server.uri().resolve("movies/7/full.m3u8").toString(), unlocked.presenter.player.getUri().toString());
    }

    private MovieActivity openMovie(long id) {
        final MovieActivity activity = Robolectric.buildActivity(MovieActivity_.class,
                ActivityIntents.movieIntent(RuntimeEnvironment.getApplication(), id, false)).setup().get();
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !activity.presenter.player.getUri().toString().isEmpty();
            }
        });
        return activity;
    }

    /** The app's own login (as the onboarding screen does it) against the server stand-in, given as the account's server. */
    private WiperClient logIn(String username) throws Exception {
        // the screenshots folder that a device has; the application watches it from its start
        new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").mkdirs();
        final WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
        final WiperClientService service = Robolectric.buildService(WiperClientService.class).create().get();
        app.clientService.onServiceConnected(new ComponentName(app, WiperClientService.class), service.onBind(new Intent()));
        final ListenableFuture<WiperClient> login = WiperClientService.connect(WiperAccountContainer.of(username, "secret1", server.uri(), null));
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return login.isDone();
            }
        });
        assertEquals(login.get(), app.getCurrentSession());
        return login.get();
    }

    private void signUp(String username) throws Exception {
        final HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"version\":\"2.1\",\"commands\":[{\"type\":\"signup\",\"username\":\"" + username
                    + "\",\"password\":\"secret1\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    private static void waitFor(Supplier<Boolean> condition) {
        for (int i = 0; i < 1500 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.get());
    }
}
