package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server: everything it keeps, in memory (accounts, login sessions,
 * event sessions with their queues, contacts and roster, 1:1 and whisper messages, rooms, files,
 * playlists, movies). The HTTP and XMPP sides share it; every method runs under its lock.
 */
final class ServerState {
    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    final String domain;
    final long pollMillis;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private long nextAccountId = 1001;
    private long flakeCounter = now() * 1000;
    private long nextSeq = 1;
    long nextNumericId = 1;

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<String, EventSession> eventSessions = new HashMap<>();
    private final Map<Long, Map<Long, Contact>> contacts = new HashMap<>();
    final Map<String, List<ChatMessage>> chats = new HashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    final Map<Long, ObjectNode> movies = new LinkedHashMap<>();
    final Map<String, ObjectNode> calls = new LinkedHashMap<>();
    final List<ObjectNode> pushes = new ArrayList<>();
    final List<ObjectNode> inviteRequests = new ArrayList<>();
    /** Address-book details (e-mail or phone) each account looked up with account/exists and found no user for, by looker. */
    final Map<Long, Set<String>> addressBooks = new LinkedHashMap<>();
    String signatureFunction;

    ServerState(String domain, long pollMillis) {
        this.domain = domain;
        this.pollMillis = pollMillis;
        random.nextBytes(secret);
    }

    // ids and times

    /** The real time: the JDK's clock, which Robolectric's sandbox leaves alone (it fakes System.currentTimeMillis). */
    static long now() {
        return Clock.systemUTC().millis();
    }

    synchronized String flake() {
        String s = Long.toString(++flakeCounter, 36);
        while (s.length() < 11) {
            s = "0" + s;
        }
        return s;
    }

    synchronized long numericId() {
        return nextNumericId++;
    }

    static String time(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", millis);
    }

    static String timeMillis(long millis) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", millis);
    }

    static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseTime(String value) {
        try {
            String pattern = value.length() == 23 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(value).getTime();
        } catch (java.text.ParseException e) {
            throw new ApiException(105, "time");
        }
    }

    String jid(long accountId) {
        return accountId + "@" + domain;
    }

    // accounts

    final class Account {
        final long id;
        final long created = now();
        long updated = created;
        String username;
        String name;
        String email;
        String phone;
        String locale;
        String avatar;
        String bitcoinAddress;
        String passwordSalt;
        String passwordHash;
        long lastLogin;
        boolean emailConfirmed;
        boolean deleted;
        Long subscriptionPeriod;
        String customStatus;
        long lastSeen;
        int onlineResources;
        String resetToken;
        String pendingEmail;
        String emailPin;
        int pinAttempts;
        final Map<String, JsonNode> options = new LinkedHashMap<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<String> album = new ArrayList<>();

        Account(long id) {
            this.id = id;
        }

        void setPassword(String password) {
            passwordSalt = token(8);
            passwordHash = hash(passwordSalt + password);
        }

        boolean checkPassword(String password) {
            return password != null && passwordHash != null && passwordHash.equals(hash(passwordSalt + password));
        }

        ObjectNode pub() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            put(n, "name", name);
            n.put("jid", jid(id));
            put(n, "avatar", avatar);
            n.put("type", deleted ? "deleted" : "normal");
            n.put("created", time(created));
            n.put("updated", time(updated));
            put(n, "username", username);
            put(n, "bitcoin_address", bitcoinAddress);
            return n;
        }

        ObjectNode self() {
            ObjectNode n = pub();
            put(n, "email", email);
            put(n, "phone", phone);
            n.put("active", !deleted);
            if (lastLogin > 0) {
                n.put("last_login", time(lastLogin));
            }
            put(n, "locale", locale);
            n.put("email_confirmed", emailConfirmed);
            if (subscriptionPeriod != null) {
                n.put("current_subscription_period", subscriptionPeriod);
            }
            return n;
        }

        ObjectNode lastActivity() {
            ObjectNode n = JSON.createObjectNode();
            n.put("presence", onlineResources > 0 ? "online" : lastSeen > 0 ? "offline" : "unknown");
            put(n, "custom_status", customStatus);
            if (lastSeen > 0 || onlineResources > 0) {
                n.put("time", time(onlineResources > 0 ? now() : lastSeen));
            }
            return n;
        }

        void touch() {
            updated = now();
            ObjectNode key = JSON.createObjectNode().put("account", id);
            post(id, event("account", "updated", key, self()));
            postToWatchers(id, event("account", "updated", key, pub()));
        }
    }

    /** Posts an event to those who have the account as contact. */
    synchronized void postToWatchers(long accountId, ObjectNode event) {
        for (Map.Entry<Long, Map<Long, Contact>> e : contacts.entrySet()) {
            if (e.getValue().containsKey(accountId)) {
                post(e.getKey(), event);
            }
        }
    }

    synchronized Account newAccount() {
        Account a = new Account(nextAccountId++);
        accounts.put(a.id, a);
        return a;
    }

    synchronized Account account(long id) {
        Account a = accounts.get(id);
        return a == null || a.deleted ? null : a;
    }

    synchronized Account findBy(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            String v = field.equals("email") ? a.email : field.equals("phone") ? a.phone : a.username;
            if (!a.deleted && value.equalsIgnoreCase(v)) {
                return a;
            }
        }
        return null;
    }

    // login sessions: the cookies un-ss-data (account.serial.time) and un-ss-sign (its HMAC)

    static final class Login {
        final String data;
        final long account;
        boolean active = true;

        Login(String data, long account) {
            this.data = data;
            this.account = account;
        }
    }

    synchronized String[] login(Account a) {
        String data = a.id + "." + token(6) + "." + now();
        logins.put(data, new Login(data, a.id));
        a.lastLogin = now();
        return new String[]{data, sign(data)};
    }

    /** The account of a pair of session cookies: 106 without them, 109 when their session ended. */
    synchronized Account authenticate(String data, String sign) {
        if (data == null || sign == null) {
            throw new ApiException(106, null);
        }
        Login login = logins.get(data);
        Account a = login == null ? null : account(login.account);
        if (!sign.equals(sign(data)) || login == null || !login.active || a == null) {
            throw new ApiException(109, null);
        }
        return a;
    }

    synchronized void logout(String data) {
        Login login = logins.remove(data);
        if (login != null) {
            login.active = false;
            for (EventSession s : eventSessions.values()) {
                if (data.equals(s.login)) {
                    s.closed = true;
                }
            }
            notifyAll();
        }
    }

    synchronized void endSessions(long accountId) {
        for (Iterator<Login> it = logins.values().iterator(); it.hasNext(); ) {
            Login l = it.next();
            if (l.account == accountId) {
                it.remove();
                l.active = false;
            }
        }
        for (EventSession s : eventSessions.values()) {
            if (s.account == accountId) {
                s.closed = true;
            }
        }
        notifyAll();
    }

    /** Ends every event session, so that pending polls return. */
    synchronized void shutdown() {
        for (EventSession s : eventSessions.values()) {
            s.closed = true;
        }
        notifyAll();
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    synchronized String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    synchronized String digits(int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    // event sessions and their long poll

    static final class EventSession {
        final String resource;
        final long account;
        final String login;
        final Deque<ObjectNode> queue = new ArrayDeque<>();
        boolean closed;

        EventSession(String resource, long account, String login) {
            this.resource = resource;
            this.account = account;
            this.login = login;
        }
    }

    /** Binds an event session; true when it was already bound to this login. */
    synchronized boolean bind(String resource, Account a, String login) {
        EventSession s = eventSessions.get(resource);
        boolean exists = s != null && !s.closed && s.account == a.id && login.equals(s.login);
        if (!exists) {
            eventSessions.put(resource, new EventSession(resource, a.id, login));
        }
        return exists;
    }

    /** Waits for events after ack; 109 when the session was never bound or has ended. */
    synchronized ObjectNode poll(String resource, Account a, String ack) throws InterruptedException {
        EventSession s = eventSessions.get(resource);
        if (s == null || s.closed || s.account != a.id) {
            throw new ApiException(109, null);
        }
        long acked = ack == null || ack.isEmpty() ? 0 : Long.parseLong(ack);
        long deadline = now() + pollMillis;
        while (true) {
            while (!s.queue.isEmpty() && s.queue.peekFirst().get("seq").asLong() <= acked) {
                s.queue.removeFirst();
            }
            long left = deadline - now();
            if (!s.queue.isEmpty() || s.closed || left <= 0) {
                break;
            }
            wait(left);
        }
        if (s.closed) {
            throw new ApiException(109, null);
        }
        ObjectNode result = JSON.createObjectNode();
        ArrayNode data = result.putArray("data");
        long last = acked;
        for (ObjectNode e : s.queue) {
            data.add(e);
            last = e.get("seq").asLong();
        }
        if (last > 0) {
            result.put("ack_seq", String.valueOf(last));
        }
        return result;
    }

    static ObjectNode event(String entity, String action, JsonNode key, JsonNode data) {
        ObjectNode e = JSON.createObjectNode();
        e.put("entity", entity);
        e.put("event", action);
        e.put("version", "1");
        e.put("is_last_version", true);
        if (key != null) {
            e.set("key", key);
        }
        if (data != null) {
            e.set("data", data);
        }
        return e;
    }

    /** Queues an event for every event session of the account and wakes their polls. */
    synchronized void post(long accountId, ObjectNode event) {
        for (EventSession s : eventSessions.values()) {
            if (s.account == accountId && !s.closed) {
                s.queue.addLast(event.deepCopy().put("seq", nextSeq++));
            }
        }
        notifyAll();
    }

    // contacts (also the XMPP roster)

    final class Contact {
        final long owner;
        final long partner;
        String subscription = "none";
        String ask = "none";
        String rosterName;
        Boolean favorite;
        JsonNode overlay;
        String status = "normal";
        long updated = now();
        long lastEvent;

        Contact(long owner, long partner) {
            this.owner = owner;
            this.partner = partner;
        }

        boolean subscribedTo() {
            return subscription.equals("to") || subscription.equals("both");
        }

        boolean subscribedFrom() {
            return subscription.equals("from") || subscription.equals("both");
        }

        ObjectNode toJson(boolean withAccount) {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", partner);
            if (lastEvent > 0) {
                n.put("last_event", time(lastEvent));
            }
            if (favorite != null) {
                n.put("is_favorite", favorite);
            }
            n.put("updated", time(updated));
            if (overlay != null) {
                n.set("overlay", overlay);
            }
            n.put("status", status);
            n.put("ask", ask);
            n.put("subscription", subscription);
            Account a = accounts.get(partner);
            if (withAccount && a != null) {
                n.set("account", a.pub());
                n.set("last_activity", a.lastActivity());
            }
            return n;
        }

        /** Marks the contact changed and tells the owner through the contact/updated event. */
        void changed() {
            updated = now();
            post(owner, event("contact", "updated", JSON.createObjectNode().put("contact", partner), toJson(false)));
        }
    }

    synchronized Contact contact(long owner, long partner, boolean create) {
        Map<Long, Contact> own = contacts.get(owner);
        if (own == null) {
            if (!create) {
                return null;
            }
            own = new LinkedHashMap<>();
            contacts.put(owner, own);
        }
        Contact c = own.get(partner);
        if (c == null && create) {
            c = new Contact(owner, partner);
            own.put(partner, c);
        }
        return c;
    }

    synchronized void removeContact(Contact c) {
        contacts.get(c.owner).remove(c.partner);
    }

    synchronized List<Contact> contactsOf(long owner) {
        Map<Long, Contact> own = contacts.get(owner);
        return own == null ? Collections.<Contact>emptyList() : new ArrayList<>(own.values());
    }

    // 1:1 and whisper messages

    static final class ChatMessage {
        String id;
        String xmppId;
        long from;
        long to;
        long created;
        String text;
        String status = "stored";
        JsonNode attachments;
        JsonNode geoloc;
        JsonNode call;
        JsonNode wallet;
        boolean whisper;
        long expireAt;

        ObjectNode toJson() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            put(n, "xmpp_id", xmppId);
            n.put("from", from);
            n.put("to", to);
            n.put("created", time(created));
            put(n, "text", text);
            n.put("status", status);
            n.set("attachments", attachments == null ? JSON.createArrayNode() : attachments);
            if (geoloc != null) {
                n.set("geoloc", geoloc);
            }
            if (call != null) {
                n.set("call", call);
            }
            if (wallet != null) {
                n.set("wallet", wallet);
            }
            return n;
        }
    }

    static String chatKey(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    /** The messages between two accounts, oldest first, with expired whispers dropped. */
    synchronized List<ChatMessage> chat(long a, long b) {
        List<ChatMessage> list = chats.get(chatKey(a, b));
        if (list == null) {
            list = new ArrayList<>();
            chats.put(chatKey(a, b), list);
        }
        long now = now();
        for (Iterator<ChatMessage> it = list.iterator(); it.hasNext(); ) {
            ChatMessage m = it.next();
            if (m.expireAt > 0 && m.expireAt <= now) {
                it.remove();
            }
        }
        return list;
    }

    synchronized ChatMessage message(long a, long b, String id) {
        for (ChatMessage m : chat(a, b)) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    // rooms

    final class Room {
        final String id = flake();
        String name;
        String avatar;
        final long created = now();
        long updated = created;
        long revision = 1;
        final Map<Long, String> roles = new LinkedHashMap<>();
        final Set<Long> muted = new LinkedHashSet<>();
        final List<RoomMessage> messages = new ArrayList<>();
        final Map<Long, Long> lastRead = new HashMap<>();
        final Map<Long, Long> lastReceived = new HashMap<>();

        boolean isMember(long account) {
            return roles.containsKey(account);
        }

        List<Long> withRole(String role) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, String> e : roles.entrySet()) {
                if (e.getValue().equals(role)) {
                    ids.add(e.getKey());
                }
            }
            return ids;
        }

        ObjectNode toJson() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            put(n, "avatar", avatar);
            put(n, "name", name);
            n.put("created", time(created));
            n.put("updated", time(updated));
            n.put("revision", revision);
            List<Long> owner = withRole("owner");
            if (!owner.isEmpty()) {
                n.put("owner", owner.get(0));
            }
            n.set("members", JSON.valueToTree(withRole("member")));
            n.set("admins", JSON.valueToTree(withRole("admin")));
            return n;
        }

        RoomMessage last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        void postToMembers(ObjectNode event) {
            for (long member : roles.keySet()) {
                post(member, event);
            }
        }
    }

    static final class RoomMessage {
        long id;
        String roomId;
        long created;
        String type;
        long from;
        String status = "stored";
        ObjectNode data;
        final Map<Long, String> receipts = new LinkedHashMap<>();

        ObjectNode toJson() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            n.put("created", time(created));
            n.put("type", type);
            n.put("from", from);
            n.put("status", status);
            n.set("data", data);
            return n;
        }
    }

    synchronized Room room(String id, Account member) {
        Room r = rooms.get(id);
        if (r == null || (member != null && !r.isMember(member.id))) {
            throw new ApiException(110, "room_id");
        }
        return r;
    }

    synchronized RoomMessage addRoomMessage(Room room, long from, String type, ObjectNode data) {
        RoomMessage m = new RoomMessage();
        m.id = numericId();
        m.roomId = room.id;
        m.created = now();
        m.type = type;
        m.from = from;
        m.data = data;
        data.put("room_id", room.id);
        room.messages.add(m);
        room.updated = m.created;
        room.lastReceived.put(from, m.id);
        room.lastRead.put(from, m.id);
        ArrayNode list = JSON.createArrayNode().add(m.toJson());
        room.postToMembers(event(type.equals("event") ? "room_event" : "room_message", "added", NODES.textNode(room.id), list));
        return m;
    }

    // files: attachments, album items and avatars

    static final class StoredFile {
        String id;
        String vpath;
        long owner;
        String destination;
        String name;
        String contentType;
        byte[] bytes;
        JsonNode metaInfo;
        /** The previews made of it (of an image), each a file of its own. */
        final List<StoredFile> previews = new ArrayList<>();

        ObjectNode toJson() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            n.put("vpath", vpath);
            put(n, "content-type", contentType);
            n.put("content-length", (long) bytes.length);
            put(n, "original-name", name);
            if (metaInfo != null) {
                n.set("meta-info", metaInfo);
            }
            ArrayNode list = n.putArray("preview");
            for (StoredFile p : previews) {
                list.add(p.toJson().without("preview"));
            }
            return n;
        }
    }

    /** The side a preview fits within: the chat's image cell is a 280 dp box, and the app shows a preview under 320 px. */
    static final int PREVIEW_SIDE = 280;

    /**
     * Makes the preview of a file that is an image, as a server does: the image scaled (never up) to
     * fit within PREVIEW_SIDE, a JPEG file that the file's parties may read, with its width and height
     * in its meta-info. A file that is no image (or one that can't be read) gets none.
     */
    synchronized void makePreviews(StoredFile f) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(f.bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            return;
        }
        double scale = Math.min(1, (double) PREVIEW_SIDE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(small, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e); // written to memory
        }
        StoredFile p = new StoredFile();
        p.id = flake();
        p.owner = f.owner;
        p.destination = f.destination;
        p.name = "preview.jpg";
        p.contentType = "image/jpeg";
        p.bytes = jpeg.toByteArray();
        p.vpath = "files/" + p.id + "/" + p.name;
        p.metaInfo = JSON.createObjectNode().put("width", width).put("height", height);
        files.put(p.id, p);
        f.previews.add(p);
    }

    /** Whether the account may read a file: its owner, or a party of the chat or room it was sent to. */
    synchronized boolean mayRead(StoredFile f, long account) {
        if (f.owner == account || f.destination == null) {
            return true;
        }
        String[] parts = f.destination.split("/");
        if (parts.length == 4 && parts[2].equals("chathistory")) {
            return parts[3].equals(String.valueOf(account));
        }
        Room r = parts.length == 4 ? rooms.get(parts[3]) : null;
        return r != null && r.isMember(account);
    }

    // playlists

    static final class Playlist {
        long id;
        String type;
        long owner;
        boolean isPrivate;
        final List<ObjectNode> tracks = new ArrayList<>();

        ObjectNode toJson() {
            ObjectNode n = JSON.createObjectNode();
            n.put("id", id);
            put(n, "type", type);
            n.put("owner", owner);
            n.put("private", isPrivate);
            return n;
        }
    }

    synchronized Playlist newPlaylist(long owner, String type, boolean isPrivate) {
        Playlist p = new Playlist();
        p.id = numericId();
        p.owner = owner;
        p.type = type;
        p.isPrivate = isPrivate;
        playlists.put(p.id, p);
        return p;
    }

    static void put(ObjectNode n, String key, String value) {
        if (value != null) {
            n.put(key, value);
        }
    }

    /** Thrown by a command: its error code (and field) go into the command's result. */
    static final class ApiException extends RuntimeException {
        final int code;
        final String field;

        ApiException(int code, String field) {
            super("error " + code + (field == null ? "" : " (" + field + ")"));
            this.code = code;
            this.field = field;
        }
    }
}
