package com.ralvera.stub.youtube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for YouTube, which can't be had here: the YouTube Data API v3 requests the app makes
 * (search with page tokens, videos with their durations, playlistItems, channelSections, under
 * {@link #apiUrl()}), the video-info request that gives a video's stream address
 * ({@link #videoInfoUrl()}) and the stream itself, which it serves from the video's media file.
 * It holds the catalogue a run or a test gives it, on loopback, and answers from it.
 * The app reaches it through its settings youtube_api_url and youtube_video_info_url.
 * <p>
 * From the command line: {@code mvn -q -o compile exec:java -Dexec.mainClass=com.ralvera.stub.youtube.YoutubeServer
 * -Dexec.arguments=PORT,catalogue.json}, where the catalogue is
 * {@code {"playlists": {"PLAYLIST": "CHANNEL", ...}, "videos": [{"id", "title", "channel", "duration" (seconds),
 * "playlists": [...], "file"}]}}: each playlist is shown in the sections of its channel.
 */
public final class YoutubeServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final class Video {
        String id;
        String title;
        String channel;
        int seconds;
        File media;
    }

    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, List<String>> playlistVideos = new LinkedHashMap<>();
    private final Map<String, String> playlistChannel = new LinkedHashMap<>();
    private final HttpServer http;
    private final String base;

    private YoutubeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
        http.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "application/json", error(400, e.getMessage()));
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    /** Starts on a free loopback port, with an empty catalogue. */
    public static YoutubeServer start() throws IOException {
        return new YoutubeServer(0);
    }

    /** The address to give the app as its youtube_api_url setting. */
    public String apiUrl() {
        return base + "youtube/v3/";
    }

    /** The address to give the app as its youtube_video_info_url setting. */
    public String videoInfoUrl() {
        return base + "get_video_info";
    }

    /** A playlist, shown in the channel sections of the given channel. */
    public synchronized void addPlaylist(String playlistId, String channelId) {
        playlistChannel.put(playlistId, channelId);
        playlistVideos.putIfAbsent(playlistId, new ArrayList<String>());
    }

    /** A video, put at the end of each playlist named (which must have been added). */
    public synchronized void addVideo(String id, String title, String channelId, int seconds, File media, String... playlists) {
        Video v = new Video();
        v.id = id;
        v.title = title;
        v.channel = channelId;
        v.seconds = seconds;
        v.media = media;
        videos.put(id, v);
        for (String playlist : playlists) {
            if (!playlistVideos.containsKey(playlist)) {
                throw new IllegalArgumentException("no playlist " + playlist);
            }
            playlistVideos.get(playlist).add(id);
        }
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        ObjectNode reply = JSON.createObjectNode();
        if (path.equals("/get_video_info")) {
            Video v = videos.get(q.get("video_id"));
            String info = v == null ? "status=fail&errorcode=100&reason=" + encode("This video does not exist.")
                    : "status=ok&length_seconds=" + v.seconds + "&title=" + encode(v.title) + "&url_encoded_fmt_stream_map="
                    + encode("itag=18&type=" + encode(type(v.media)) + "&url=" + encode(base + "videoplayback?id=" + v.id
                    + "&expire=" + (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.HOURS.toSeconds(6))));
            send(exchange, 200, "application/x-www-form-urlencoded", info.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/videoplayback")) {
            Video v = videos.get(q.get("id"));
            long expire = q.containsKey("expire") ? Long.parseLong(q.get("expire")) : 0;
            if (v == null || expire < TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) {
                send(exchange, v == null ? 404 : 403, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, type(v.media), Files.readAllBytes(v.media.toPath()));
            }
            return;
        } else if (path.equals("/youtube/v3/search")) {
            List<String> found = new ArrayList<>();
            String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (Video v : videos.values()) {
                String text = (v.title + " " + v.channel).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(v.id);
                }
            }
            ArrayNode items = reply.put("kind", "youtube#searchListResponse").putArray("items");
            for (Video v : page(reply, found, q)) {
                ObjectNode item = items.addObject().put("kind", "youtube#searchResult");
                item.putObject("id").put("kind", "youtube#video").put("videoId", v.id);
                item.putObject("snippet").put("title", v.title).put("channelId", v.channel);
            }
        } else if (path.equals("/youtube/v3/playlistItems")) {
            List<String> list = playlistVideos.get(q.get("playlistId"));
            if (list == null) {
                send(exchange, 404, "application/json", error(404, "playlistNotFound"));
                return;
            }
            ArrayNode items = reply.put("kind", "youtube#playlistItemListResponse").putArray("items");
            for (Video v : page(reply, list, q)) {
                ObjectNode snippet = items.addObject().put("kind", "youtube#playlistItem").putObject("snippet")
                        .put("title", v.title).put("channelId", v.channel).put("playlistId", q.get("playlistId"));
                snippet.putObject("resourceId").put("kind", "youtube#video").put("videoId", v.id);
            }
        } else if (path.equals("/youtube/v3/videos")) {
            ArrayNode items = reply.put("kind", "youtube#videoListResponse").putArray("items");
            for (String id : q.getOrDefault("id", "").split(",")) {
                Video v = videos.get(id);
                if (v != null) {
                    items.addObject().put("kind", "youtube#video").put("id", id).putObject("contentDetails")
                            .put("duration", "PT" + (v.seconds / 3600 > 0 ? v.seconds / 3600 + "H" : "")
                                    + (v.seconds / 60 % 60 > 0 ? v.seconds / 60 % 60 + "M" : "") + v.seconds % 60 + "S");
                }
            }
        } else if (path.equals("/youtube/v3/channelSections")) {
            ArrayNode items = reply.put("kind", "youtube#channelSectionListResponse").putArray("items");
            for (Map.Entry<String, String> playlist : playlistChannel.entrySet()) {
                if (playlist.getValue().equals(q.get("channelId"))) {
                    ObjectNode section = items.addObject().put("kind", "youtube#channelSection").put("id", q.get("channelId") + "." + playlist.getKey());
                    section.putObject("contentDetails").putArray("playlists").add(playlist.getKey());
                }
            }
        } else {
            send(exchange, 404, "application/json", error(404, "notFound"));
            return;
        }
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(reply));
    }

    /**
     * The videos of one page of the ids (maxResults of them, from the offset pageToken names), with
     * the tokens of the pages around it put in the reply; a token it never gave is refused.
     */
    private List<Video> page(ObjectNode reply, List<String> ids, Map<String, String> q) {
        int size = Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5"))));
        String token = q.getOrDefault("pageToken", "");
        int from = token.matches("P\\d+") ? Integer.parseInt(token.substring(1)) : token.isEmpty() ? 0 : -1;
        if (from < 0 || from > ids.size()) {
            throw new IllegalArgumentException("invalidPageToken");
        }
        int to = Math.min(ids.size(), from + size);
        if (to < ids.size()) {
            reply.put("nextPageToken", "P" + to);
        }
        if (from > 0) {
            reply.put("prevPageToken", "P" + Math.max(0, from - size));
        }
        reply.putObject("pageInfo").put("totalResults", ids.size()).put("resultsPerPage", size);
        List<Video> page = new ArrayList<>();
        for (String id : ids.subList(from, to)) {
            page.add(videos.get(id));
        }
        return page;
    }

    private static JsonNode error(int code, String reason) {
        ObjectNode reply = JSON.createObjectNode();
        ObjectNode error = reply.putObject("error").put("code", code).put("message", reason);
        error.putArray("errors").addObject().put("domain", "youtube").put("reason", reason);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, String type, JsonNode body) throws IOException {
        send(exchange, status, type, JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String type(File media) {
        try {
            String type = Files.probeContentType(media.toPath());
            return type == null ? "video/mp4" : type;
        } catch (IOException e) {
            return "video/mp4";
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                q.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        YoutubeServer server = new YoutubeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            File file = new File(args[1]);
            JsonNode catalogue = JSON.readTree(file);
            for (Map.Entry<String, JsonNode> playlist : (Iterable<Map.Entry<String, JsonNode>>) () -> catalogue.path("playlists").fields()) {
                server.addPlaylist(playlist.getKey(), playlist.getValue().asText());
            }
            for (JsonNode v : catalogue.path("videos")) {
                List<String> playlists = new ArrayList<>();
                for (JsonNode playlist : v.path("playlists")) {
                    playlists.add(playlist.asText());
                }
                server.addVideo(v.get("id").asText(), v.get("title").asText(), v.path("channel").asText(), v.path("duration").asInt(),
                        new File(file.getAbsoluteFile().getParentFile(), v.get("file").asText()), playlists.toArray(new String[0]));
            }
        }
        System.out.println("YouTube stand-in: youtube_api_url " + server.apiUrl() + ", youtube_video_info_url " + server.videoInfoUrl()
                + " (" + server.videos.size() + " videos)");
        Thread.currentThread().join();
    }
}
