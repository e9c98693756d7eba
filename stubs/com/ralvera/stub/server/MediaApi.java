package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.HttpFront.Call;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ApiException;
import com.ralvera.stub.server.ServerState.Playlist;
import com.ralvera.stub.server.ServerState.StoredFile;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the app's own server: playlists, the user album and avatars, attachment copies,
 * the movie catalogue with watch lists and video views, and the YouTube signature function (none
 * is kept, so it answers the empty function the app starts with).
 */
final class MediaApi {
    private final ServerState state;
    private final Map<Long, Set<Long>> watchLists = new java.util.HashMap<>();

    MediaApi(HttpFront front) {
        this.state = front.state;
        for (final String name : new String[]{"playlist", "user_album", "attachment", "movie", "video", "youtube"}) {
            front.controllers.put(name, new HttpFront.Controller() {
                @Override
                public void handle(String type, Call call) {
                    synchronized (state) {
                        media(name, type, call, call.account());
                    }
                }
            });
        }
    }

    private void media(String controller, String type, Call call, Account a) {
        switch (controller + "/" + type) {
            case "youtube/sigfunc":
                call.result.put("data", state.signatureFunction == null ? "" : state.signatureFunction);
                return;
            case "attachment/copy":
                copy(call, a);
                return;
            case "user_album/select":
                album(call, a);
                return;
            case "user_album/set_avatar": {
                a.avatar = albumItem(a, call.required("item_id"));
                a.touch();
                return;
            }
            case "user_album/copy_avatar": {
                StoredFile f = state.files.get(call.required("item_id"));
                if (f == null || !isAvatar(f.id)) {
                    throw new ApiException(110, "item_id");
                }
                StoredFile c = new StoredFile();
                c.id = state.flake();
                c.owner = a.id;
                c.name = f.name;
                c.contentType = f.contentType;
                c.bytes = f.bytes;
                c.vpath = "files/" + c.id + "/" + f.vpath.substring(f.vpath.lastIndexOf('/') + 1);
                state.files.put(c.id, c);
                a.album.add(c.id);
                a.avatar = c.id;
                a.touch();
                return;
            }
            case "user_album/delete": {
                String item = albumItem(a, call.required("item_id"));
                a.album.remove(item);
                if (item.equals(a.avatar)) {
                    a.avatar = null;
                    a.touch();
                }
                return;
            }
            case "user_album/set_item_position": {
                String item = albumItem(a, call.required("item_id"));
                a.album.remove(item);
                a.album.add((int) Math.max(0, Math.min(a.album.size(), call.cmd.path("position").asLong())), item);
                return;
            }
            default:
                if (controller.equals("playlist")) {
                    playlist(type, call, a);
                } else if (controller.equals("movie") || controller.equals("video")) {
                    movie(type, call, a);
                } else {
                    throw new ApiException(105, "type");
                }
        }
    }

    private boolean isAvatar(String item) {
        for (Account x : state.accounts.values()) {
            if (item.equals(x.avatar)) {
                return true;
            }
        }
        for (ServerState.Room r : state.rooms.values()) {
            if (item.equals(r.avatar)) {
                return true;
            }
        }
        return false;
    }

    private static String albumItem(Account a, String item) {
        if (!a.album.contains(item)) {
            throw new ApiException(110, "item_id");
        }
        return item;
    }

    private void album(Call call, Account a) {
        Account owner = call.cmd.hasNonNull("account_id") ? state.account(call.id("account_id")) : a;
        if (owner == null) {
            throw new ApiException(110, "account_id");
        }
        ArrayNode data = call.result.putArray("data");
        for (String item : owner.album) {
            data.addObject().put("id", item);
        }
    }

    private void copy(Call call, Account a) {
        StoredFile f = state.files.get(call.required("id"));
        if (f == null || !state.mayRead(f, a.id)) {
            throw new ApiException(110, "id");
        }
        String dest = call.required("dest");
        String[] seg = dest.split("/");
        boolean mine = seg.length == 4 && seg[0].equals("account") && seg[1].equals(String.valueOf(a.id));
        if (!mine || !(seg[2].equals("chathistory") && seg[3].matches("\\d+") && state.account(Long.parseLong(seg[3])) != null
                || seg[2].equals("room") && state.rooms.containsKey(seg[3]) && state.rooms.get(seg[3]).isMember(a.id))) {
            throw new ApiException(110, "dest");
        }
        StoredFile c = new StoredFile();
        c.id = state.flake();
        c.owner = a.id;
        c.destination = dest;
        c.name = f.name;
        c.contentType = f.contentType;
        c.bytes = f.bytes;
        c.metaInfo = f.metaInfo;
        c.vpath = "files/" + c.id + "/" + f.vpath.substring(f.vpath.lastIndexOf('/') + 1);
        state.files.put(c.id, c);
        state.makePreviews(c);
        call.result.set("data", c.toJson());
    }

    private void playlist(String type, Call call, Account a) {
        switch (type) {
            case "select": {
                long owner = call.cmd.hasNonNull("owner") ? call.id("owner") : a.id;
                ArrayNode data = call.result.putArray("data");
                for (Playlist p : state.playlists.values()) {
                    if (p.owner == owner && (!p.isPrivate || owner == a.id)) {
                        data.add(p.toJson());
                    }
                }
                return;
            }
            case "create": {
                JsonNode data = call.cmd.path("data");
                Playlist p = state.newPlaylist(a.id, data.path("type").asText(null), data.path("private").asBoolean());
                call.result.set("data", p.toJson());
                return;
            }
            case "update": {
                JsonNode data = call.cmd.path("data");
                Playlist p = own(data.path("id").asLong(), a);
                p.isPrivate = data.path("private").asBoolean(p.isPrivate);
                call.result.set("data", p.toJson());
                return;
            }
            case "add_tracks": {
                Playlist p = own(call.id("playlist_id"), a);
                ArrayNode added = call.result.putArray("data");
                for (JsonNode t : call.cmd.path("tracks")) {
                    if (t.hasNonNull("id")) {
                        removeTrack(p, t.get("id").asText());
                        p.tracks.add((ObjectNode) t);
                        added.add(t.get("id"));
                    }
                }
                return;
            }
            case "remove_tracks": {
                Playlist p = own(call.id("playlist_id"), a);
                boolean removed = false;
                for (JsonNode id : call.cmd.path("tracks")) {
                    removed |= removeTrack(p, id.asText());
                }
                call.result.put("data", removed);
                return;
            }
            case "get_tracks": {
                Playlist p = state.playlists.get(call.id("playlist_id"));
                if (p == null || p.isPrivate && p.owner != a.id) {
                    throw new ApiException(110, "playlist_id");
                }
                String anchor = call.text("anchor");
                int split = p.tracks.size();
                if ("$oldest".equals(anchor)) {
                    split = 0;
                } else if (anchor != null && !anchor.equals("$newest")) {
                    for (int i = 0; i < p.tracks.size(); i++) {
                        if (p.tracks.get(i).path("id").asText().equals(anchor)) {
                            split = i;
                        }
                    }
                }
                int from = Math.max(0, split - call.cmd.path("count_older").asInt());
                int to = Math.min(p.tracks.size(), split + call.cmd.path("count_newer").asInt());
                call.result.set("data", ServerState.JSON.valueToTree(p.tracks.subList(from, to)));
                return;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    private Playlist own(long id, Account a) {
        Playlist p = state.playlists.get(id);
        if (p == null || p.owner != a.id) {
            throw new ApiException(110, "playlist_id");
        }
        return p;
    }

    private static boolean removeTrack(Playlist p, String id) {
        for (Iterator<ObjectNode> it = p.tracks.iterator(); it.hasNext(); ) {
            if (it.next().path("id").asText().equals(id)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // movies (the catalogue WiperServer.addMovie fills) and their videos

    private void movie(String type, Call call, Account a) {
        Set<Long> watchList = watchLists.get(a.id);
        if (watchList == null) {
            watchList = new LinkedHashSet<>();
            watchLists.put(a.id, watchList);
        }
        switch (type) {
            case "select": {
                List<ObjectNode> found = filter(call.cmd.path("predicates"));
                int offset = Math.min(found.size(), call.cmd.path("offset").asInt());
                int limit = call.cmd.path("limit").asInt(30);
                call.result.set("data", ServerState.JSON.valueToTree(found.subList(offset, Math.min(found.size(), offset + limit))));
                return;
            }
            case "count":
                call.data().put("count", filter(call.cmd.path("predicates")).size()).put("exact", true);
                return;
            case "read":
                call.result.set("data", find(call.cmd.path("data")));
                return;
            case "get_predicates_settings": {
                Set<String> languages = new TreeSet<>();
                Set<String> countries = new TreeSet<>();
                for (ObjectNode m : state.movies.values()) {
                    if (m.hasNonNull("locale")) {
                        languages.add(m.get("locale").asText());
                    }
                    if (m.hasNonNull("country_code")) {
                        countries.add(m.get("country_code").asText());
                    }
                }
                ObjectNode data = call.data();
                data.set("languages", ServerState.JSON.valueToTree(languages));
                data.set("country_codes", ServerState.JSON.valueToTree(countries));
                return;
            }
            case "get_access_key": {
                ObjectNode movie = movie(call.id("id"));
                if (movie.path("premium").asBoolean() && a.subscriptionPeriod == null) {
                    throw new ApiException(110, "id");
                }
                long expires = ServerState.now() / 1000 + 3600;
                String policy = Base64.getEncoder().encodeToString(("{\"movie\":" + movie.get("id") + ",\"account\":" + a.id
                        + ",\"expires\":" + expires + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                ObjectNode data = call.data();
                data.put("CloudFront-Policy", policy);
                data.put("CloudFront-Signature", ServerState.hash(policy + a.id));
                data.put("CloudFront-Key-Pair-Id", "stand-in");
                data.put("Expires", expires);
                return;
            }
            case "get_watch_list": {
                ArrayNode data = call.result.putArray("data");
                for (long id : watchList) {
                    if (state.movies.containsKey(id)) {
                        data.add(state.movies.get(id));
                    }
                }
                return;
            }
            case "add_to_watch_list":
                movie(call.id("movie_id"));
                call.result.put("data", watchList.add(call.id("movie_id")));
                return;
            case "remove_from_watch_list":
                call.result.put("data", watchList.remove(call.id("movie_id")));
                return;
            case "view": {
                ObjectNode[] found = video(call.id("video_id"));
                found[1].put("current_position", call.cmd.path("start_position").asLong() + call.cmd.path("duration").asLong());
                found[1].put("view_count", found[1].path("view_count").asLong() + 1);
                call.result.set("data", found[1]);
                return;
            }
            case "set_impression": {
                ObjectNode[] found = video(call.id("video_id"));
                String impression = call.required("impression");
                if (impression.equals("reset")) {
                    found[1].remove("impression");
                } else if (impression.equals("like") || impression.equals("dislike")) {
                    found[1].put("impression", impression);
                } else {
                    throw new ApiException(105, "impression");
                }
                ObjectNode data = call.data();
                data.set("video", found[1]);
                data.set("movie", found[0]);
                return;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    private ObjectNode movie(long id) {
        ObjectNode m = state.movies.get(id);
        if (m == null) {
            throw new ApiException(110, "id");
        }
        return m;
    }

    private ObjectNode find(JsonNode identifier) {
        if (identifier.hasNonNull("id")) {
            return movie(identifier.get("id").asLong());
        }
        for (ObjectNode m : state.movies.values()) {
            if (m.path("alias").asText().equalsIgnoreCase(identifier.path("alias").asText())) {
                return m;
            }
        }
        throw new ApiException(110, "alias");
    }

    /** The movie and its video (video, trailer, clip or preview) of that id. */
    private ObjectNode[] video(long id) {
        for (ObjectNode m : state.movies.values()) {
            for (String part : new String[]{"video", "trailer", "clip", "preview"}) {
                if (m.path(part).path("id").asLong(-1) == id) {
                    return new ObjectNode[]{m, (ObjectNode) m.get(part)};
                }
            }
        }
        throw new ApiException(110, "video_id");
    }

    private List<ObjectNode> filter(JsonNode predicates) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode m : state.movies.values()) {
            boolean all = true;
            for (JsonNode p : predicates) {
                all &= matches(m, p.path("field").asText(), p.path("relation").asText(), p.path("value"));
            }
            if (all) {
                found.add(m);
            }
        }
        Collections.sort(found, new Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode x, ObjectNode y) {
                return Integer.compare(x.path("order_index").asInt(), y.path("order_index").asInt());
            }
        });
        return found;
    }

    /**
     * A movie's length as the app's Movie reads it: the duration (seconds) in the meta-info of the
     * first of its video's files that has one; none (0) without.
     */
    private static JsonNode duration(ObjectNode movie) {
        for (JsonNode file : movie.path("video").path("video_files")) {
            if (file.has("meta-info")) {
                return file.path("meta-info").path("duration");
            }
        }
        return MissingNode.getInstance();
    }

    static boolean matches(ObjectNode movie, String field, String relation, JsonNode value) {
        JsonNode v = field.equals("owner") ? movie.path("owner").path("id") : field.equals("duration") ? duration(movie) : movie.path(field);
        switch (relation) {
            case "=":
                return v.asText().equals(value.asText());
            case "<>":
                return !v.asText().equals(value.asText());
            case ">":
                return v.asDouble() > value.asDouble();
            case ">=":
                return v.asDouble() >= value.asDouble();
            case "<":
                return v.asDouble() < value.asDouble();
            case "<=":
                return v.asDouble() <= value.asDouble();
            case "in":
                for (JsonNode x : value) {
                    if (x.asText().equals(v.asText())) {
                        return true;
                    }
                }
                return false;
            case "contains":
            case "&&":
                boolean all = true;
                boolean any = false;
                for (JsonNode x : value.isArray() ? value : ServerState.JSON.createArrayNode().add(value)) {
                    boolean has = false;
                    for (JsonNode t : v) {
                        has |= t.asText().equals(x.asText());
                    }
                    all &= has;
                    any |= has;
                }
                return relation.equals("&&") ? any : all;
            case "@@": {
                String q = value.asText().toLowerCase();
                return movie.path("title").asText().toLowerCase().contains(q) || movie.path("description").asText().toLowerCase().contains(q);
            }
            default:
                throw new ApiException(105, "relation");
        }
    }
}
