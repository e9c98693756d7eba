package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The addresses the session reaches the server at, and the back-off of its reconnects. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionRulesTest {

    @Test
    public void addressesFollowTheServerUriAndItsConfig() {
        ServerUrls urls = new ServerUrls(URI.create("http://localhost:8080"));
        assertEquals(URI.create("http://localhost:8080/json/"), urls.getJsonApiUrl());
        assertEquals(ServerUrls.AvatarLayoutType.Legacy, urls.getAvatarLayout());
        assertEquals(URI.create("http://localhost:8080/avatar/"), urls.getAvatarDownloadUrl());

        ServerConfig config = new ServerConfig();
        config.xmppDomain = "wiper";
        config.xmppServerList = Collections.singletonList(URI.create("xmpp://localhost:5222"));
        urls.setServerConfig(config);
        urls.setLastAck("ack-1");
        assertEquals(URI.create("xmpp://localhost:5222"), urls.getXmppUrl());
        assertEquals("wiper", urls.getDomain());

        // a new config without an ack keeps the last one, so events resume where they stopped
        urls.setServerConfig(new ServerConfig());
        assertEquals("ack-1", urls.getLastAck());
        assertEquals(null, urls.getXmppUrl());
    }

    @Test
    public void requestsCarryOnlyTheClientsUserAgent() throws Exception {
        final List<String> agents = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            agents.addAll(exchange.getRequestHeaders().get("User-Agent"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            InetSocketAddress address = server.getAddress();
            Request request = new Request.Builder().header("User-Agent", "okhttp")
                    .url("http://" + address.getHostString() + ":" + address.getPort() + "/json/account").build();
            assertEquals(204, UserAgentClientFactory.create("Wiper/1.0").newCall(request).execute().code());
        } finally {
            server.stop(0);
        }
        assertEquals(Collections.singletonList("Wiper/1.0"), agents);
    }

    @Test
    public void backOffGrowsByTheMultiplierWithJitterUpToTheMaximum() {
        ExponentialBackOff backOff = new ExponentialBackOff(100, 0.5, 1.5, 300);
        int[] centres = {100, 150, 225, 300, 300};
        for (int centre : centres) {
            int interval = backOff.getInterval();
            assertTrue(interval + " around " + centre, interval >= centre / 2 && interval <= centre * 3 / 2);
        }
        backOff.reset();
        assertTrue(backOff.getInterval() <= 150);
    }

    @Test(expected = IllegalArgumentException.class)
    public void backOffRejectsAJitterOfTheWholeInterval() {
        new ExponentialBackOff(100, 1.0, 1.5, 300);
    }
}
