package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.stub.server.WiperServer;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieManager;
import java.util.Arrays;
import java.util.List;

/** The playlist requests of the music screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRequestsTest {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final OkHttpClient http = new OkHttpClient().setCookieHandler(new CookieManager());
    private WiperServer server;

    @Before
    public void start() throws Exception {
        server = WiperServer.start();
        post("account", "{\"version\":\"" + ApiRequest.API_VERSION + "\",\"request_id\":\"r1\",\"commands\":[{\"request_id\":\"c1\","
                + "\"type\":\"signup\",\"username\":\"alice\",\"password\":\"secret1\",\"email\":\"alice@example.com\"}]}");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String post(String controller, String body) throws Exception {
        return http.newCall(new Request.Builder().url(server.uri().resolve("json/" + controller).toURL())
                .post(RequestBody.create(JSON_TYPE, body)).build()).execute().body().string();
    }

    private <T> T send(WiperApiConnection.Request<T> request) throws Exception {
        return request.buildResult(post(request.getController().toString(), request.toJson()));
    }

    private static Track track(String id, String title, int duration) {
        final Track track = new Track();
        track.setID(id);
        track.setTitle(title);
        track.setDuration(duration);
        track.setSource("youtube");
        return track;
    }

    @Test
    public void tracksAddedToANewPlaylistAreReadBackInOrder() throws Exception {
        final Playlist2 favorites = new Playlist2();
        favorites.type = PlaylistType.favorite;
        final Playlist2 created = send(new CreatePlaylist.Request(favorites)).getPlaylist();
        assertTrue(created.ID > 0);
        assertEquals(PlaylistType.favorite, created.type);

        send(new AddTracks.Request(created.ID, Arrays.asList(track("v1", "Song A", 185), track("v2", "Song B", 60))));
        final List<Track> tracks = send(new GetTracks.Request(created.ID, LenientAnchor.of("$newest"), 10, 0)).getTracks();

        assertEquals(2, tracks.size());
        assertEquals("v1", tracks.get(0).id);
        assertEquals("Song A", tracks.get(0).title);
        assertEquals(185, tracks.get(0).duration);
        assertEquals("v2", tracks.get(1).id);
    }
}
