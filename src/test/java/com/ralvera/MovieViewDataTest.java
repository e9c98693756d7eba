package com.ralvera;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The movie's view positions: a view the server refused is kept unsent and resent on the next sync. */
@RunWith(RobolectricTestRunner.class)
public class MovieViewDataTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aViewResentOnSyncIsNoLongerKeptUnsent() throws Exception {
        final String movie = "{\"id\":7,\"title\":\"Night\",\"premium\":false,\"video\":{\"id\":71,"
                + "\"playlist\":{\"key\":\"movies/7/full.m3u8\"},\"personal_info\":{\"current_position\":0}}}";
        server = WiperServer.start();
        server.addMovie(movie);
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final MovieManager movies = client.getMovieManager();
        final Movie night = SignedInApp.await(movies.getMovie(7L));
        final MovieViewDataManager views = ReflectionHelpers.getField(movies, "viewDataManager");

        // the server has the movie's video replaced for a while, so the view of video 71 is refused
        server.addMovie(movie.replace("71", "72"));
        movies.reportPosition(night, false, 60000L, 30000L);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return views.showStore.size() == 1;
            }
        });

        server.addMovie(movie);
        final MovieEntity sent = night.getVideo();
        client.api.getSyncManager().startSync(SyncManager.ResourceType.WiperApi);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return night.getVideo() != sent; // the server's answer to the resent view
            }
        });
        assertEquals(0, views.showStore.size());
    }
}
