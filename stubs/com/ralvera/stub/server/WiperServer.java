package com.ralvera.stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's own server, which can't be had here: its JSON-over-HTTP API and its XMPP
 * service, both on loopback, answering from what it keeps in memory. The app reaches it only
 * through its server-address setting (the account's server_uri, the address typed at sign-up, or
 * R.string.global__default_server_uri), given {@link #uri()}.
 * <p>
 * From the command line: {@code mvn -q -o compile exec:java -Dexec.mainClass=com.ralvera.stub.server.WiperServer
 * -Dexec.arguments=http-port,xmpp-port[,movies.json]} prints the address and serves until it is stopped.
 */
public final class WiperServer {
    private final ServerState state;
    private final HttpServer http;
    private final ExecutorService executor;
    private final XmppServer xmpp;

    private WiperServer(int httpPort, int xmppPort, long pollMillis) throws IOException {
        state = new ServerState("localhost", pollMillis);
        xmpp = new XmppServer(state, xmppPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "http-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        HttpFront front = new HttpFront(state);
        front.baseUri = URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/");
        front.xmppUri = URI.create("xmpp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + xmpp.port());
        front.xmpp = xmpp;
        new AccountApi(front);
        new MessagingApi(front);
        new RoomApi(front);
        new MediaApi(front);
        http.createContext("/", front);
        http.start();
        this.uri = front.baseUri;
    }

    private final URI uri;

    /** Starts on free loopback ports. */
    public static WiperServer start() throws IOException {
        return new WiperServer(0, 0, 25000);
    }

    public static WiperServer start(int httpPort, int xmppPort) throws IOException {
        return new WiperServer(httpPort, xmppPort, 25000);
    }

    /**
     * The server address that -Dwiper.server names: {@code stand-in} starts this stand-in on free
     * loopback ports (it serves until the process ends), any other value is the address itself.
     */
    public static URI address(String property) throws IOException {
        return "stand-in".equals(property) ? start().uri() : URI.create(property);
    }

    /** The address to give the app as its server (http://127.0.0.1:port/). */
    public URI uri() {
        return uri;
    }

    public void stop() throws IOException {
        state.shutdown();
        xmpp.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** The billing stand-in answers unpaid; only a test's own call marks an account paid. */
    public void markPaid(long accountId) {
        synchronized (state) {
            ServerState.Account a = state.account(accountId);
            if (a == null) {
                throw new IllegalArgumentException("no account " + accountId);
            }
            a.subscriptionPeriod = state.numericId();
            a.touch();
        }
    }

    /** The account id of a username, 0 when there is none. */
    public long accountId(String username) {
        ServerState.Account a = state.findBy("username", username);
        return a == null ? 0 : a.id;
    }

    /** The album item an account has as its avatar (null when none). */
    public String avatarOf(long accountId) {
        synchronized (state) {
            ServerState.Account a = state.account(accountId);
            return a == null ? null : a.avatar;
        }
    }

    /**
     * What the server would have mailed: the password-reset token after forgot_password, or the
     * e-mail confirmation code after request_email_confirmation (null when none is pending).
     */
    public String mailedCode(long accountId, boolean passwordReset) {
        synchronized (state) {
            ServerState.Account a = state.account(accountId);
            return a == null ? null : passwordReset ? a.resetToken : a.emailPin;
        }
    }

    /** Adds a movie, in the JSON form the app reads, to the catalogue the movie controller serves. */
    public void addMovie(String json) throws IOException {
        com.fasterxml.jackson.databind.node.ObjectNode movie = (com.fasterxml.jackson.databind.node.ObjectNode) ServerState.JSON.readTree(json);
        synchronized (state) {
            state.movies.put(movie.get("id").asLong(), movie);
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        WiperServer server = start(httpPort, xmppPort);
        if (args.length > 2) {
            for (com.fasterxml.jackson.databind.JsonNode movie : ServerState.JSON.readTree(new java.io.File(args[2]))) {
                server.addMovie(movie.toString());
            }
        }
        System.out.println("Server stand-in at " + server.uri() + " (XMPP on port " + server.xmpp.port() + ")");
        Thread.currentThread().join();
    }
}
