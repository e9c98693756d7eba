package com.ralvera.android.ui.movie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.google.common.base.Supplier;
import com.ralvera.ActivityIntents;
import com.ralvera.CallJobsTest;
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

/** Downloading a movie from its page: its video file is queued with the CDN's signed cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallJobsTest.Media.class) // the session's ringtone player loads its sound
public class MovieDownloadTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void theDownloadButtonQueuesTheMoviesVideoFile() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":7,\"title\":\"Night\",\"alias\":\"night\",\"premium\":false,\"owner\":{\"id\":5,\"name\":\"Studio\"},\"created\":\"2026-01-02 03:04:05\","
                + "\"video\":{\"id\":71,\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"video_files\":[{\"key\":\"movies/7/full.mp4\"}]}}");
        SignedInApp.logIn(server, "alice");

        // created and resumed but not laid out: laid out, the page's WiperSpinnerView parses its SVG
        // on a background thread, which androidsvg 1.2.1 can't do on the JVM's SAX parser; the crash
        // handler then ends the session, and the download's access-key request finds none
        final MovieActivity movie = WatchListTest.openMoviePage(7);
        movie.findViewById(R.id.download_view).performClick();

        final ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return downloads.getRequestCount() == 1 && movie.presenter.movieManager.downloadStore.getByMovieId(7L).isPresent();
            }
        });
        final ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(movie.presenter.movieManager.downloadStore.getByMovieId(7L).get().getID()));
        assertEquals(server.uri().resolve("movies/7/full.mp4").toString(), request.getUri().toString());
        assertTrue(request.getRequestHeaders().toString().contains("CloudFront-Signature"));
        assertTrue(movie.presenter.movieManager.watchListSupplier.get().isInWatchList(movie.presenter.movie.get()));
    }

    @Test
    public void aMoviesPageWithoutAnOwnerStillShowsItsTitle() throws Exception {
        server = WiperServer.start();
        server.addMovie("{\"id\":8,\"title\":\"Dawn\",\"premium\":false,\"created\":\"2026-01-02 03:04:05\","
                + "\"video\":{\"id\":81,\"playlist\":{\"key\":\"movies/8/full.m3u8\"}}}");
        SignedInApp.logIn(server, "alice");

        // not laid out, as above
        final MovieActivity movie = Robolectric.buildActivity(MovieActivity_.class,
                ActivityIntents.movieIntent(RuntimeEnvironment.getApplication(), 8, false)).create().start().resume().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return "Dawn".equals(movie.titleView.getText().toString());
            }
        });
    }
}
