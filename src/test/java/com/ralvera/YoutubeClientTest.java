package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.stub.youtube.YoutubeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The YouTube client against the YouTube stand-in: a channel's playlists, a playlist's pages, a failed request. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeClientTest {
    private YoutubeServer youtube;
    private YoutubeClient client;

    @Before
    public void start() throws Exception {
        youtube = YoutubeServer.start();
        final File media = File.createTempFile("track", ".mp4");
        media.deleteOnExit();
        youtube.addPlaylist("PL1", "UC1");
        youtube.addPlaylist("PL2", "UC1");
        youtube.addVideo("v3", "Song C", "UC9", 3600, media, "PL2");
        for (int i = 1; i <= 20; i++) {
            youtube.addVideo("p" + i, "Song " + i, "UC9", 60 + i, media, "PL1");
        }
        client = new YoutubeClient(youtube.apiUrl(), ImmutableList.of("key1"),
                MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor()), MoreExecutors.directExecutor());
    }

    @After
    public void stop() {
        youtube.stop();
    }

    @Test
    public void aPlaylistsNextPageFollowsItsToken() throws Exception {
        final ChannelInfo playlist = client.loadPlaylist("PL1").get(10, TimeUnit.SECONDS);
        assertEquals(16, playlist.getVideos().size());
        assertTrue(playlist.hasMorePages());

        playlist.fetchMore().get(10, TimeUnit.SECONDS);
        assertEquals(20, playlist.getVideos().size());
        assertEquals("p20", playlist.getVideos().get(19).getID());
        assertEquals(80, playlist.getVideos().get(19).getLength());
        assertFalse(playlist.hasMorePages());
    }

    @Test
    public void aDiscoveryRowLoadsTheChannelsChosenOrFirstPlaylist() throws Exception {
        final ChannelInfo feed = client.fetchPlaylist("UC1", "PL2").get(10, TimeUnit.SECONDS);
        assertEquals("v3", feed.getVideos().get(0).getID());
        assertEquals(3600, feed.getVideos().get(0).getLength());

        assertEquals("p1", client.fetchPlaylist("UC1", "").get(10, TimeUnit.SECONDS).getVideos().get(0).getID());
    }

    @Test(expected = java.util.concurrent.ExecutionException.class)
    public void aFailedRequestFailsTheLoad() throws Exception {
        client.loadPlaylist("PLunknown").get(10, TimeUnit.SECONDS);
    }
}
