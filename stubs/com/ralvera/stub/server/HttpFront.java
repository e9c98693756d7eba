package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ApiException;
import com.ralvera.stub.server.ServerState.StoredFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server (HTTP side): POST json/&lt;controller&gt; with the app's command
 * envelope, the multipart uploads (user_album/upload, album/room/&lt;id&gt;/upload,
 * filestorage/account/&lt;id&gt;/...), downloads under filestorage/ and avatar/.
 */
final class HttpFront implements HttpHandler {
    static final String JSON_TYPE = "application/json; charset=UTF-8";

    /** A controller answers one command of its type into the call's result. */
    interface Controller {
        void handle(String type, Call call) throws Exception;
    }

    final ServerState state;
    final Map<String, Controller> controllers = new HashMap<>();
    URI xmppUri;
    URI baseUri;
    XmppServer xmpp;

    HttpFront(ServerState state) {
        this.state = state;
    }

    /** One command of a request: its JSON, the caller's cookies, and the result it fills. */
    final class Call {
        final JsonNode cmd;
        final ObjectNode result;
        final String version;
        final String cookieData;
        final String cookieSign;
        final List<String> setCookies;

        Call(JsonNode cmd, ObjectNode result, String version, Map<String, String> cookies, List<String> setCookies) {
            this.cmd = cmd;
            this.result = result;
            this.version = version;
            this.cookieData = cookies.get("un-ss-data");
            this.cookieSign = cookies.get("un-ss-sign");
            this.setCookies = setCookies;
        }

        Account account() {
            return state.authenticate(cookieData, cookieSign);
        }

        boolean legacy() {
            return "0.8".equals(version);
        }

        String text(String field) {
            JsonNode n = cmd.get(field);
            return n == null || n.isNull() ? null : n.asText();
        }

        String required(String field) {
            String s = text(field);
            if (s == null || s.trim().isEmpty()) {
                throw new ApiException(105, field);
            }
            return s;
        }

        JsonNode node(String field) {
            JsonNode n = cmd.get(field);
            return n == null || n.isNull() ? null : n;
        }

        long id(String field) {
            JsonNode n = node(field);
            if (n == null || !n.canConvertToLong() && !n.asText().matches("\\d+")) {
                throw new ApiException(105, field);
            }
            return n.asLong();
        }

        void login(Account a) {
            String[] cookie = state.login(a);
            setCookies.add("un-ss-data=" + cookie[0] + "; Path=/; Max-Age=2592000");
            setCookies.add("un-ss-sign=" + cookie[1] + "; Path=/; Max-Age=2592000");
        }

        ObjectNode data() {
            return result.putObject("data");
        }
    }

    /** The config that login hands the app: where its XMPP server is and the limits it keeps. */
    ObjectNode config() {
        ObjectNode c = ServerState.JSON.createObjectNode();
        c.put("max_attachment_size", 25);
        c.put("xmpp_ping_time", 60);
        c.put("xmpp_domain", state.domain);
        c.putArray("xmpp_server_list").add(xmppUri.toString());
        c.put("avatar_url", baseUri.resolve("avatar/").toString());
        c.put("ping_timeout", 30000);
        c.put("signaling_expiration_timeout", 60);
        c.put("signaling_reconnect_timeout", 10);
        c.put("media_frontend", baseUri.toString());
        c.put("bulk_invite", 50);
        c.put("request_timeout", 30000);
        c.putArray("stun_server");
        c.putArray("turn_server");
        return c;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/json/") && "POST".equals(ex.getRequestMethod())) {
                api(ex, path.substring("/json/".length()));
            } else if ("POST".equals(ex.getRequestMethod())) {
                upload(ex, path);
            } else if ("GET".equals(ex.getRequestMethod())) {
                download(ex, path);
            } else {
                reply(ex, 405, "text/plain", new byte[0]);
            }
        } catch (ApiException e) {
            reply(ex, e.code == 106 || e.code == 109 ? 403 : 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String controllerName) throws IOException {
        Controller controller = controllers.get(controllerName);
        if (controller == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonNode request = ServerState.JSON.readTree(read(ex.getRequestBody()));
        String version = request.path("version").asText();
        Map<String, String> cookies = cookies(ex);
        List<String> setCookies = new ArrayList<>();
        ObjectNode response = ServerState.JSON.createObjectNode();
        copy(request, response, "request_id");
        copy(request, response, "resource");
        copy(request, response, "resource_id");
        ArrayNode results = response.putArray("commands");
        JsonNode commands = request.path("commands");
        List<JsonNode> list = new ArrayList<>();
        if (commands.isArray()) {
            for (JsonNode c : commands) {
                list.add(c);
            }
        } else if (commands.isObject()) {
            list.add(commands);
        }
        for (JsonNode cmd : list) {
            ObjectNode result = results.addObject();
            copy(cmd, result, "request_id");
            String type = cmd.path("type").asText();
            result.put("type", type);
            try {
                if (!version.equals("2.1") && !version.equals("0.8")) {
                    throw new ApiException(203, "version");
                }
                controller.handle(type, new Call(cmd, result, version, cookies, setCookies));
            } catch (ApiException e) {
                error(result, e.code, e.getMessage(), e.field);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                error(result, 119, "interrupted", null);
            } catch (Exception e) {
                error(result, 119, String.valueOf(e), null);
            }
        }
        for (String c : setCookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        reply(ex, 200, JSON_TYPE, ServerState.JSON.writeValueAsBytes(response));
    }

    static void error(ObjectNode result, int code, String description, String field) {
        ObjectNode e = result.putArray("errors").addObject();
        e.put("code", code);
        e.put("description", description);
        ServerState.put(e, "field", field);
    }

    private static void copy(JsonNode from, ObjectNode to, String field) {
        if (from.hasNonNull(field)) {
            to.set(field, from.get(field));
        }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        String value = pair.substring(eq + 1).trim();
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        cookies.put(pair.substring(0, eq).trim(), value);
                    }
                }
            }
        }
        return cookies;
    }

    // uploads: multipart form with a "callback" field whose "{response}" is replaced by the JSON answer

    private void upload(HttpExchange ex, String path) throws IOException {
        Map<String, String> cookies = cookies(ex);
        Account a = state.authenticate(cookies.get("un-ss-data"), cookies.get("un-ss-sign"));
        Map<String, Part> parts = multipart(ex);
        Part file = null;
        for (Map.Entry<String, Part> p : parts.entrySet()) {
            if (p.getValue().fileName != null || file == null && !p.getKey().equals("callback") && !p.getKey().equals("additional-meta")) {
                file = p.getValue();
            }
        }
        if (file == null) {
            throw new ApiException(105, "file");
        }
        String[] seg = path.substring(1).split("/");
        JsonNode answer;
        synchronized (state) {
            if (path.equals("/user_album/upload")) {
                StoredFile f = store(a, file, null);
                // a new photo becomes the avatar, first in the album (as the client takes it)
                a.album.add(0, f.id);
                a.avatar = f.id;
                a.touch();
                answer = ServerState.JSON.createObjectNode().put("data", true).put("id", f.id);
            } else if (seg.length == 4 && seg[0].equals("album") && seg[1].equals("room") && seg[3].equals("upload")) {
                StoredFile f = store(a, file, "account/" + a.id + "/room/" + state.room(seg[2], a).id);
                answer = ServerState.JSON.createObjectNode().put("data", true).put("id", f.id);
            } else if (seg.length == 5 && seg[0].equals("filestorage") && seg[1].equals("account")
                    && seg[2].equals(String.valueOf(a.id)) && (seg[3].equals("chathistory") || seg[3].equals("room"))) {
                if (seg[3].equals("room")) {
                    state.room(seg[4], a);
                } else if (state.account(Long.parseLong(seg[4])) == null) {
                    throw new ApiException(110, "partner_id");
                }
                StoredFile f = store(a, file, path.substring("/filestorage/".length()));
                Part meta = parts.get("additional-meta");
                if (meta != null) {
                    f.metaInfo = ServerState.JSON.readTree(meta.body);
                }
                state.makePreviews(f);
                answer = f.toJson();
            } else {
                throw new ApiException(110, "path");
            }
        }
        Part callback = parts.get("callback");
        String json = ServerState.JSON.writeValueAsString(answer);
        String body = callback == null ? json : new String(callback.body, StandardCharsets.UTF_8).replace("{response}", json);
        reply(ex, 200, JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
    }

    StoredFile store(Account owner, Part part, String destination) {
        StoredFile f = new StoredFile();
        f.id = state.flake();
        f.owner = owner.id;
        f.destination = destination;
        f.name = part.fileName == null ? "" : part.fileName;
        f.contentType = part.contentType == null ? "application/octet-stream" : part.contentType;
        f.bytes = part.body;
        f.vpath = "files/" + f.id + "/" + (f.name.isEmpty() ? "file" : f.name.replaceAll("[^A-Za-z0-9._-]", "_"));
        state.files.put(f.id, f);
        return f;
    }

    private void download(HttpExchange ex, String path) throws IOException {
        Map<String, String> cookies = cookies(ex);
        Account a = state.authenticate(cookies.get("un-ss-data"), cookies.get("un-ss-sign"));
        String[] seg = path.substring(1).split("/");
        StoredFile f = null;
        synchronized (state) {
            if (seg.length >= 3 && seg[0].equals("filestorage") && seg[1].equals("files")) {
                f = state.files.get(seg[2]);
                if (f != null && !state.mayRead(f, a.id)) {
                    f = null;
                }
            } else if (seg.length == 4 && seg[0].equals("avatar")) {
                String item = null;
                if (seg[1].equals("account")) {
                    for (Account owner : state.accounts.values()) {
                        item = owner.album.contains(seg[2]) ? seg[2] : item;
                    }
                } else if (seg[1].equals("room") && state.rooms.containsKey(seg[2])) {
                    item = state.rooms.get(seg[2]).avatar;
                }
                f = item == null ? null : state.files.get(item);
            }
        }
        if (f == null) {
            reply(ex, 404, "text/plain", new byte[0]);
        } else {
            reply(ex, 200, f.contentType, f.bytes);
        }
    }

    static final class Part {
        String fileName;
        String contentType;
        byte[] body;
    }

    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new ApiException(105, "Content-Type");
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] body = read(ex.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    part.fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int end = next - 2;
            part.body = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            if (name != null) {
                parts.put(name, part);
            }
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
