package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.youtube.YoutubeVideo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YoutubeClientTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private YoutubeClient client;
    private YoutubeVideoLoader loader;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                final String path = exchange.getRequestURI().getPath();
                final String query = exchange.getRequestURI().getRawQuery();
                requests.add(path + "?" + query);
                final String body;
                if (path.endsWith("/search")) {
                    body = "{\"nextPageToken\":\"S2\",\"items\":["
                            + "{\"id\":{\"videoId\":\"v1\"},\"snippet\":{\"title\":\"Rock A\",\"channelId\":\"UC1\"}},"
                            + "{\"id\":{\"videoId\":\"v2\"},\"snippet\":{\"title\":\"Rock B\"}}]}";
                } else if (path.endsWith("/channelSections")) {
                    body = "{\"items\":[{\"contentDetails\":{\"playlists\":[\"PL1\",\"PL2\"]}},{}]}";
                } else if (path.endsWith("/playlistItems")) {
                    body = "{\"items\":[{\"snippet\":{\"title\":\"Song C\",\"resourceId\":{\"videoId\":\"v3\"}}}]}";
                } else if (path.endsWith("/videos")) {
                    body = "{\"items\":[{\"id\":\"v1\",\"contentDetails\":{\"duration\":\"PT3M5S\"}},"
                            + "{\"id\":\"v3\",\"contentDetails\":{\"duration\":\"PT1H\"}}]}";
                } else {
                    body = "";
                }
                final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        client = new YoutubeClient("http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3", ImmutableList.of("key1"),
                MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor()), MoreExecutors.directExecutor());
        loader = client.videoService;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aSearchFindsVideosWithTheirLengths() throws Exception {
        final QueryResponse page = loader.fetchSearch("rock music", "").get(10, TimeUnit.SECONDS);

        assertEquals("S2", page.nextPageToken);
        final List<YoutubeVideo> videos = page.videos;
        assertEquals(2, videos.size());
        assertEquals("v1", videos.get(0).getID());
        assertEquals("Rock A", videos.get(0).getTitle());
        assertEquals(185, videos.get(0).getLength());
        assertEquals(0, videos.get(1).getLength());
        assertTrue(requests.get(0), requests.get(0).startsWith("/youtube/v3/search?part=id,snippet&q=rock+music&")
                && requests.get(0).endsWith("&key=key1"));
        assertTrue(requests.get(1), requests.get(1).startsWith("/youtube/v3/videos?") && requests.get(1).contains("id=v1%2Cv2"));
    }

    @Test
    public void aPlaylistsNextPageIsAskedForWithItsToken() throws Exception {
        final QueryResponse page = loader.fetchPage("PL2", "P2").get(10, TimeUnit.SECONDS);
        assertEquals(3600, page.videos.get(0).getLength());
        assertTrue(requests.get(0), requests.get(0).contains("pageToken=P2&") && requests.get(0).contains("playlistId=PL2&key=key1"));
    }

    @Test
    public void aDiscoveryRowLoadsTheChannelsChosenOrFirstPlaylist() throws Exception {
        final ChannelInfo feed = client.fetchPlaylist("UC1", "PL2").get(10, TimeUnit.SECONDS);
        assertEquals("/youtube/v3/channelSections?part=contentDetails&channelId=UC1&key=key1", requests.get(0));
        assertTrue(requests.get(1), requests.get(1).contains("playlistId=PL2&key=key1"));
        assertEquals("v3", feed.getVideos().get(0).getID());
        assertEquals(3600, feed.getVideos().get(0).getLength());

        client.fetchPlaylist("UC1", "").get(10, TimeUnit.SECONDS);
        assertTrue(requests.get(4), requests.get(4).contains("playlistId=PL1&key=key1"));
    }

    @Test(expected = java.util.concurrent.ExecutionException.class)
    public void aFailedRequestFailsTheSearch() throws Exception {
        server.removeContext("/");
        loader.fetchSearch("rock", "").get(10, TimeUnit.SECONDS);
    }
}
