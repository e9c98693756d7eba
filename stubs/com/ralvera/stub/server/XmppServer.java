package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ChatMessage;
import com.ralvera.stub.server.ServerState.Contact;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server (XMPP side, TCP on loopback): stream negotiation with the
 * app's SASL mechanism X-SIGNED-COOKIE (checked against the cookies that login issued), resource
 * binding, roster and subscriptions, presence, message routing with the server's message id
 * (&lt;chat-history xmlns='jabber:info:unison' id=.../&gt;), AMP delivery notices, receipts,
 * offline storage, and IQs (Jingle and others) routed between the parties.
 */
final class XmppServer {
    static final String UNISON = "jabber:info:unison";
    static final String AMP = "http://jabber.org/protocol/amp";
    static final String RECEIPTS = "urn:xmpp:receipts";
    private static final Pattern COOKIE = Pattern.compile("signed-data=\"([^\"]*)\",sign=\"([^\"]*)\"");

    private final ServerState state;
    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<Long, List<Xml>> offline = new HashMap<>();
    private volatile boolean running = true;

    XmppServer(ServerState state, int port) throws IOException {
        this.state = state;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Session s = new Session(server.accept());
                        sessions.add(s);
                        Thread t = new Thread(s, "xmpp-stand-in " + s.streamId);
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "xmpp-stand-in accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        running = false;
        server.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    final class Session implements Runnable {
        final Socket socket;
        final Writer out;
        final String streamId;
        Account account;
        String resource;
        boolean available;
        Xml presence;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.streamId = state.token(8);
        }

        String jid() {
            return state.jid(account.id) + "/" + resource;
        }

        synchronized void send(Object xml) {
            try {
                out.write(xml.toString());
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // its reader ends the session
                }
            }
        }

        @Override
        public void run() {
            try {
                Xml.StreamReader in = new Xml.StreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Xml x;
                while ((x = in.next()) != null) {
                    if (x.name.equals("stream:stream")) {
                        open();
                    } else {
                        synchronized (state) {
                            stanza(x);
                        }
                    }
                }
                send("</stream:stream>");
            } catch (IOException | RuntimeException e) {
                // the connection ends as if the client had closed its stream
            } finally {
                close();
            }
        }

        private void open() {
            send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' id='" + streamId + "' from='" + state.domain
                    + "' version='1.0' xml:lang='en'>");
            Xml features = new Xml("stream:features");
            if (account == null) {
                features.add(Xml.of("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl")
                        .add(new Xml("mechanism").text("X-SIGNED-COOKIE")));
            } else {
                features.add(Xml.of("bind", "urn:ietf:params:xml:ns:xmpp-bind"));
                features.add(Xml.of("session", "urn:ietf:params:xml:ns:xmpp-session").add(new Xml("optional")));
            }
            send(features);
        }

        void close() {
            boolean wasOpen = sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            if (wasOpen && account != null) {
                synchronized (state) {
                    if (available) {
                        available = false;
                        broadcast(this, new Xml("presence").attr("type", "unavailable"));
                    }
                    account.lastSeen = ServerState.now();
                    countOnline(account);
                }
            }
        }

        private void stanza(Xml x) {
            if (x.name.equals("auth")) {
                auth(x);
            } else if (account == null) {
                send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
            } else if (x.name.equals("iq")) {
                iq(this, x);
            } else if (resource == null) {
                send(error(x, "wait", "not-authorized"));
            } else if (x.name.equals("presence")) {
                presence(this, x);
            } else if (x.name.equals("message")) {
                message(this, x);
            }
        }

        private void auth(Xml x) {
            String sasl = "urn:ietf:params:xml:ns:xmpp-sasl";
            if (!"X-SIGNED-COOKIE".equals(x.attr("mechanism"))) {
                send(Xml.of("failure", sasl).add(new Xml("invalid-mechanism")));
                return;
            }
            try {
                String text = new String(Base64.getDecoder().decode(x.text().trim()), StandardCharsets.UTF_8);
                Matcher m = COOKIE.matcher(text);
                account = m.find() ? state.authenticate(m.group(1), m.group(2)) : null;
            } catch (RuntimeException e) {
                account = null;
            }
            send(account == null ? Xml.of("failure", sasl).add(new Xml("not-authorized")) : Xml.of("success", sasl));
        }
    }

    // iq

    private void iq(Session from, Xml iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        Xml payload = null;
        for (Xml c : iq.children) {
            if (c.name != null && !c.name.equals("error")) {
                payload = c;
            }
        }
        String ns = payload == null ? "" : payload.ns();
        if (from.resource == null && !ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
            from.send(error(iq, "wait", "not-authorized"));
            return;
        }
        if (from.resource != null) {
            iq.attr("from", from.jid());
        }
        long target = local(to);
        if (target > 0 && target != from.account.id || target > 0 && resourceOf(to) != null) {
            routeIq(from, iq, target, ns);
            return;
        }
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        Xml result = new Xml("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", to == null ? null : state.domain);
        switch (ns) {
            case "urn:ietf:params:xml:ns:xmpp-bind":
                bind(from, iq, payload);
                return;
            case "urn:ietf:params:xml:ns:xmpp-session":
            case "urn:xmpp:ping":
            case "urn:xmpp:carbons:2":
                break;
            case "jabber:iq:roster":
                if (roster(from, payload, "set".equals(type))) {
                    Xml query = Xml.of("query", "jabber:iq:roster");
                    for (Contact c : state.contactsOf(from.account.id)) {
                        if (!c.subscription.equals("none") || !c.ask.equals("none")) {
                            query.add(item(c));
                        }
                    }
                    result.add(query);
                }
                break;
            case "jabber:iq:time": {
                long now = ServerState.now();
                result.add(Xml.of("query", "jabber:iq:time")
                        .add(new Xml("utc").text(ServerState.format("yyyyMMdd'T'HH:mm:ss", now)))
                        .add(new Xml("tz").text("UTC"))
                        .add(new Xml("display").text(ServerState.time(now))));
                break;
            }
            case "urn:xmpp:time":
                result.add(Xml.of("time", "urn:xmpp:time").add(new Xml("tzo").text("+00:00"))
                        .add(new Xml("utc").text(ServerState.format("yyyy-MM-dd'T'HH:mm:ss'Z'", ServerState.now()))));
                break;
            case "http://jabber.org/protocol/disco#info":
                Xml query = Xml.of("query", ns).add(new Xml("identity").attr("category", "server").attr("type", "im").attr("name", "stand-in"));
                for (String feature : new String[]{ns, "jabber:iq:roster", "jabber:iq:last", "jabber:iq:time", "urn:xmpp:ping", AMP, RECEIPTS}) {
                    query.add(new Xml("feature").attr("var", feature));
                }
                result.add(query);
                break;
            case "http://jabber.org/protocol/disco#items":
                result.add(Xml.of("query", ns));
                break;
            case "urn:xmpp:call:1":
                callInfo(from, payload);
                break;
            default:
                from.send(error(iq, "cancel", "service-unavailable"));
                return;
        }
        from.send(result);
    }

    private void bind(Session s, Xml iq, Xml bind) {
        String wanted = bind == null ? null : bind.childText("resource");
        s.resource = wanted == null || wanted.trim().isEmpty() ? state.token(4) : wanted.trim();
        for (Session other : sessions) {
            if (other != s && other.account != null && other.account.id == s.account.id && s.resource.equals(other.resource)) {
                other.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                other.close();
            }
        }
        s.send(new Xml("iq").attr("type", "result").attr("id", iq.attr("id"))
                .add(Xml.of("bind", "urn:ietf:params:xml:ns:xmpp-bind").add(new Xml("jid").text(s.jid()))));
    }

    private void routeIq(Session from, Xml iq, long target, String ns) {
        String type = iq.attr("type");
        String resource = resourceOf(iq.attr("to"));
        Account a = state.account(target);
        if (resource == null && "get".equals(type) && ns.equals("jabber:iq:last") && a != null) {
            long seconds = a.onlineResources > 0 ? 0 : Math.max(0, (ServerState.now() - a.lastSeen) / 1000);
            from.send(new Xml("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", state.jid(target))
                    .add(Xml.of("query", ns).attr("seconds", String.valueOf(seconds)).text(a.customStatus)));
            return;
        }
        Session session = null;
        for (Session s : online(target, false)) {
            if (resource == null || resource.equals(s.resource)) {
                session = s;
                break;
            }
        }
        if (session != null) {
            session.send(iq);
        } else if ("get".equals(type) || "set".equals(type)) {
            from.send(error(iq, "cancel", "service-unavailable"));
        }
    }

    private void callInfo(Session from, Xml call) {
        String cid = call.attr("cid");
        if (cid == null) {
            return;
        }
        ObjectNode record = state.calls.get(cid);
        if (record == null) {
            record = ServerState.JSON.createObjectNode().put("cid", cid);
            ServerState.put(record, "from", call.attr("initiator"));
            ServerState.put(record, "to", call.attr("responder"));
            state.calls.put(cid, record);
        }
        record.put("action", call.attr("action"));
        record.put(call.attr("action") + "_time", ServerState.time(ServerState.now()));
        Xml reason = call.child("reason", null);
        if (reason != null && !reason.children.isEmpty() && reason.children.get(0).name != null) {
            record.put("disposition", reason.children.get(0).name);
        }
    }

    // roster and presence

    /** Handles a roster get or set; true when the roster is to be answered. */
    private boolean roster(Session s, Xml query, boolean set) {
        if (!set) {
            return true;
        }
        Xml item = query == null ? null : query.child("item", null);
        long partner = item == null ? 0 : local(item.attr("jid"));
        if (partner <= 0 || state.account(partner) == null) {
            return false;
        }
        Contact c = state.contact(s.account.id, partner, true);
        if ("remove".equals(item.attr("subscription"))) {
            Contact other = state.contact(partner, s.account.id, true);
            if (c.subscribedTo() || c.ask.equals("out") || c.ask.equals("both")) {
                subscription(s.account.id, partner, "unsubscribe");
            }
            if (other.subscribedTo() || other.ask.equals("out") || other.ask.equals("both")) {
                subscription(s.account.id, partner, "unsubscribed");
            }
            state.removeContact(c);
            c.subscription = "remove";
        } else {
            c.rosterName = item.attr("name");
        }
        rosterPush(c);
        return false;
    }

    private Xml item(Contact c) {
        Xml item = new Xml("item").attr("jid", state.jid(c.partner)).attr("name", c.rosterName);
        item.attr("subscription", c.subscription);
        if (c.ask.equals("out") || c.ask.equals("both")) {
            item.attr("ask", "subscribe");
        }
        return item;
    }

    private void rosterPush(Contact c) {
        if (!c.subscription.equals("remove")) { // a removed item is no longer a contact to tell of
            c.changed();
        }
        for (Session s : online(c.owner, false)) {
            s.send(new Xml("iq").attr("type", "set").attr("id", "push" + state.token(4)).attr("from", state.jid(c.owner))
                    .attr("to", s.jid()).add(Xml.of("query", "jabber:iq:roster").add(item(c))));
        }
    }

    private void presence(Session from, Xml p) {
        String type = p.attr("type");
        long target = local(p.attr("to"));
        p.attr("from", from.jid());
        if (target > 0 && type != null && type.startsWith("subscribe") || target > 0 && type != null && type.startsWith("unsubscribe")) {
            if (state.account(target) != null && target != from.account.id) {
                subscription(from.account.id, target, type);
            }
            return;
        }
        if ("probe".equals(type)) {
            Contact c = state.contact(from.account.id, target, false);
            if (c != null && c.subscribedTo()) {
                for (Session s : online(target, true)) {
                    from.send(s.presence.copy().attr("to", from.jid()));
                }
            }
            return;
        }
        if (target > 0) {
            deliver(p, target, resourceOf(p.attr("to")), false);
            return;
        }
        boolean initial = !from.available;
        from.available = !"unavailable".equals(type);
        from.presence = p.copy();
        from.account.customStatus = p.childText("status");
        countOnline(from.account);
        if (!from.available) {
            from.account.lastSeen = ServerState.now();
        }
        broadcast(from, p);
        if (initial && from.available) {
            for (Contact c : state.contactsOf(from.account.id)) {
                if (c.subscribedTo()) {
                    for (Session s : online(c.partner, true)) {
                        from.send(s.presence.copy().attr("to", from.jid()));
                    }
                }
            }
            List<Xml> stored = offline.remove(from.account.id);
            if (stored != null) {
                for (Xml x : stored) {
                    if (!expired(x)) {
                        from.send(x);
                    }
                }
            }
        }
    }

    /** Sends a session's presence to the contacts subscribed to it and to the account's other resources. */
    private void broadcast(Session from, Xml p) {
        p.attr("from", from.jid());
        for (Contact c : state.contactsOf(from.account.id)) {
            if (c.subscribedFrom()) {
                for (Session s : online(c.partner, false)) {
                    s.send(p.copy().attr("to", s.jid()));
                }
            }
        }
        for (Session s : online(from.account.id, false)) {
            if (s != from) {
                s.send(p.copy().attr("to", s.jid()));
            }
        }
    }

    /** The roster states of both sides after a subscription presence from one to the other, and its delivery. */
    private void subscription(long fromId, long toId, String type) {
        Contact mine = state.contact(fromId, toId, true);
        Contact theirs = state.contact(toId, fromId, !type.startsWith("unsubscribe"));
        if (theirs == null) { // the other side has removed its item: an unsubscription does not bring it back
            return;
        }
        Xml p = new Xml("presence").attr("type", type).attr("from", state.jid(fromId)).attr("to", state.jid(toId));
        switch (type) {
            case "subscribe":
                if (mine.subscribedTo()) {
                    return;
                }
                mine.ask = addAsk(mine.ask, "out");
                theirs.ask = addAsk(theirs.ask, "in");
                rosterPush(mine);
                if (theirs.subscribedFrom()) {
                    subscription(toId, fromId, "subscribed");
                    return;
                }
                theirs.changed();
                break;
            case "subscribed":
                if (!theirs.ask.equals("out") && !theirs.ask.equals("both")) {
                    return;
                }
                mine.subscription = addSub(mine.subscription, "from");
                mine.ask = removeAsk(mine.ask, "in");
                theirs.subscription = addSub(theirs.subscription, "to");
                theirs.ask = removeAsk(theirs.ask, "out");
                rosterPush(mine);
                rosterPush(theirs);
                deliver(p, toId, null, true);
                for (Session s : online(fromId, true)) {
                    deliver(s.presence.copy().attr("to", state.jid(toId)), toId, null, false);
                }
                return;
            case "unsubscribe":
                mine.subscription = removeSub(mine.subscription, "to");
                mine.ask = removeAsk(mine.ask, "out");
                theirs.subscription = removeSub(theirs.subscription, "from");
                theirs.ask = removeAsk(theirs.ask, "in");
                rosterPush(mine);
                rosterPush(theirs);
                break;
            case "unsubscribed":
                mine.subscription = removeSub(mine.subscription, "from");
                mine.ask = removeAsk(mine.ask, "in");
                theirs.subscription = removeSub(theirs.subscription, "to");
                theirs.ask = removeAsk(theirs.ask, "out");
                rosterPush(mine);
                rosterPush(theirs);
                deliver(p, toId, null, true);
                for (Session s : online(fromId, true)) {
                    deliver(new Xml("presence").attr("type", "unavailable").attr("from", s.jid()), toId, null, false);
                }
                return;
            default:
                return;
        }
        deliver(p, toId, null, true);
    }

    static String addSub(String sub, String part) {
        return sub.equals(part) || sub.equals("both") ? sub : sub.equals("none") ? part : "both";
    }

    static String removeSub(String sub, String part) {
        return sub.equals(part) ? "none" : sub.equals("both") ? (part.equals("to") ? "from" : "to") : sub;
    }

    static String addAsk(String ask, String part) {
        return addSub(ask, part);
    }

    static String removeAsk(String ask, String part) {
        return ask.equals(part) ? "none" : ask.equals("both") ? (part.equals("in") ? "out" : "in") : ask;
    }

    // messages

    private void message(Session from, Xml m) {
        long target = local(m.attr("to"));
        m.attr("from", from.jid());
        Account to = target > 0 ? state.account(target) : null;
        if (to == null) {
            from.send(error(m, "cancel", "item-not-found"));
            return;
        }
        if ("error".equals(m.attr("type"))) {
            deliver(m, target, resourceOf(m.attr("to")), false);
            return;
        }
        Xml receipt = m.child("received", RECEIPTS);
        if (receipt == null) {
            receipt = m.child("read", RECEIPTS);
        }
        if (receipt != null) {
            String id = historyId(m);
            ChatMessage stored = id == null ? null : state.message(from.account.id, target, id);
            if (stored != null && stored.to == from.account.id && rank(receipt.name) > rank(stored.status)) {
                stored.status = receipt.name;
            }
            deliver(m, target, null, true);
            return;
        }
        if (!isContent(m)) {
            deliver(m, target, resourceOf(m.attr("to")), false);
            return;
        }
        ChatMessage stored = store(from.account.id, target, m);
        m.remove("chat-history", UNISON);
        m.add(Xml.of("chat-history", UNISON).attr("id", stored.id));
        boolean direct = deliver(m, target, null, true);
        Xml echo = new Xml("message").attr("id", m.attr("id")).attr("to", from.jid()).attr("from", state.jid(target)).attr("type", "chat");
        Xml amp = m.child("amp", AMP);
        String outcome = direct ? "direct" : "stored";
        if (amp != null) {
            for (Xml rule : amp.children) {
                if ("deliver".equals(rule.attr("condition")) && outcome.equals(rule.attr("value"))) {
                    echo.add(Xml.of("amp", AMP).attr("status", "notify").attr("from", state.jid(target)).attr("to", from.jid())
                            .add(new Xml("rule").attr("action", "notify").attr("condition", "deliver").attr("value", outcome)));
                    break;
                }
            }
        }
        echo.add(Xml.of("chat-history", UNISON).attr("id", stored.id));
        if (stored.whisper) {
            echo.add(Xml.of("whisper", UNISON));
        }
        from.send(echo);
    }

    /**
     * A call's record (cid, from, to, starttime, duration, disposition, as the chat history gives it)
     * sent to both parties when the call has ended: one message in their chat (the whisper chat, the
     * one the app shows for a contact), to each from the other party, with the call element the
     * client reads (its starttime in XMPP's date form).
     */
    void callRecord(ObjectNode record) {
        long from = record.path("from").asLong();
        long to = record.path("to").asLong();
        Xml call = Xml.of("call", UNISON);
        for (Iterator<Map.Entry<String, JsonNode>> it = record.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            call.attr(field.getKey(), field.getValue().asText());
        }
        call.attr("starttime", ServerState.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", ServerState.parseTime(record.path("starttime").asText())));
        Xml m = new Xml("message").attr("type", "chat").attr("id", state.token(8)).add(call).add(Xml.of("whisper", UNISON));
        ChatMessage stored = store(from, to, m);
        stored.call = record;
        m.add(Xml.of("chat-history", UNISON).attr("id", stored.id));
        deliver(m.copy().attr("from", state.jid(from)).attr("to", state.jid(to)), to, null, true);
        deliver(m.copy().attr("from", state.jid(to)).attr("to", state.jid(from)), from, null, true);
    }

    private static int rank(String status) {
        return status.equals("read") ? 3 : status.equals("received") ? 2 : 1;
    }

    static String historyId(Xml m) {
        Xml h = m.child("chat-history", UNISON);
        return h == null ? null : h.attr("id");
    }

    private static boolean isContent(Xml m) {
        if (m.child("body", null) != null || m.child("html", "http://jabber.org/protocol/xhtml-im") != null
                || m.child("geoloc", "http://jabber.org/protocol/geoloc") != null) {
            return true;
        }
        for (String name : new String[]{"attachments", "tune", "tunes", "call", "wallet"}) {
            if (m.child(name, UNISON) != null) {
                return true;
            }
        }
        return false;
    }

    private ChatMessage store(long from, long to, Xml m) {
        ChatMessage c = new ChatMessage();
        c.id = state.flake();
        c.xmppId = m.attr("id");
        c.from = from;
        c.to = to;
        c.created = ServerState.now();
        Xml html = m.child("html", "http://jabber.org/protocol/xhtml-im");
        Xml body = html == null ? null : html.child("body", null);
        c.text = body != null ? body.toString() : m.childText("body");
        c.whisper = m.child("whisper", UNISON) != null;
        c.expireAt = expireAt(m);
        Xml attachments = m.child("attachments", UNISON);
        if (attachments != null) {
            ArrayNode list = ServerState.JSON.createArrayNode();
            for (Xml a : attachments.children) {
                ServerState.StoredFile f = a.attr("id") == null ? null : state.files.get(a.attr("id"));
                ObjectNode n = f != null ? f.toJson() : ServerState.JSON.createObjectNode().put("id", a.attr("id"));
                ServerState.put(n, "original-name", a.attr("name"));
                ServerState.put(n, "content-type", a.attr("content-type"));
                list.add(n);
            }
            c.attachments = list;
        }
        Xml geoloc = m.child("geoloc", "http://jabber.org/protocol/geoloc");
        if (geoloc != null) {
            ObjectNode g = ServerState.JSON.createObjectNode();
            for (Xml field : geoloc.children) {
                if (field.name != null) {
                    String v = field.text();
                    if (v.matches("-?\\d+(\\.\\d+)?") && !field.name.equals("postalcode")) {
                        g.put(field.name, Double.parseDouble(v));
                    } else {
                        g.put(field.name, v);
                    }
                }
            }
            c.geoloc = g;
        }
        Xml wallet = m.child("wallet", UNISON);
        if (wallet != null) {
            ArrayNode list = ServerState.JSON.createArrayNode();
            for (Xml t : wallet.children) {
                list.add(ServerState.JSON.createObjectNode().put("id", t.attr("id")).put("currency", t.attr("currency")));
            }
            c.wallet = list;
        }
        Xml call = m.child("call", UNISON);
        if (call != null) {
            ObjectNode n = ServerState.JSON.createObjectNode();
            for (Map.Entry<String, String> e : call.attrs.entrySet()) {
                if (!e.getKey().equals("xmlns")) {
                    n.put(e.getKey(), e.getValue());
                }
            }
            c.call = n;
        }
        state.chat(from, to).add(c);
        Contact mine = state.contact(from, to, false);
        if (mine != null) {
            mine.lastEvent = c.created;
        }
        return c;
    }

    /** The AMP expire-at of a message in milliseconds, 0 when it has none. */
    static long expireAt(Xml m) {
        Xml amp = m.child("amp", AMP);
        if (amp == null) {
            return 0;
        }
        for (Xml rule : amp.children) {
            String value = rule.attr("value");
            if ("expire-at".equals(rule.attr("condition")) && value != null) {
                for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"}) {
                    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    f.setLenient(false);
                    try {
                        return f.parse(value).getTime();
                    } catch (java.text.ParseException ignored) {
                        // try the next form
                    }
                }
            }
        }
        return 0;
    }

    private static boolean expired(Xml m) {
        long at = expireAt(m);
        return at > 0 && at <= ServerState.now();
    }

    /**
     * Delivers a stanza to an account's resource, or to all its available resources; when none is
     * there and it is to be kept, it is stored (with a delay stamp) until the next initial presence.
     * True when some resource got it.
     */
    private boolean deliver(Xml stanza, long account, String resource, boolean keep) {
        boolean sent = false;
        for (Session s : online(account, resource == null)) {
            if (resource == null || resource.equals(s.resource)) {
                s.send(stanza);
                sent = true;
            }
        }
        if (!sent && resource != null) {
            return deliver(stanza, account, null, keep);
        }
        if (!sent && keep) {
            Xml stored = stanza.copy();
            stored.add(Xml.of("delay", "urn:xmpp:delay").attr("from", state.domain)
                    .attr("stamp", ServerState.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", ServerState.now())));
            List<Xml> queue = offline.get(account);
            if (queue == null) {
                queue = new ArrayList<>();
                offline.put(account, queue);
            }
            queue.add(stored);
        }
        return sent;
    }

    /** The bound sessions of an account, only the available ones if asked. */
    private List<Session> online(long account, boolean availableOnly) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.account != null && s.account.id == account && s.resource != null && (s.available || !availableOnly)) {
                list.add(s);
            }
        }
        return list;
    }

    private void countOnline(Account a) {
        a.onlineResources = online(a.id, true).size();
    }

    /** The account id of a JID's local part on this domain, 0 when it names none. */
    private long local(String jid) {
        if (jid == null) {
            return 0;
        }
        int at = jid.indexOf('@');
        String bare = jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
        if (at <= 0 || !bare.substring(at + 1).equalsIgnoreCase(state.domain)) {
            return 0;
        }
        try {
            return Long.parseLong(jid.substring(0, at));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String resourceOf(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    private Xml error(Xml stanza, String type, String condition) {
        Xml e = new Xml(stanza.name).attr("type", "error").attr("id", stanza.attr("id"))
                .attr("to", stanza.attr("from")).attr("from", stanza.attr("to"));
        for (Xml c : stanza.children) {
            if (c.name != null && !stanza.name.equals("message")) {
                e.add(c.copy());
            }
        }
        return e.add(new Xml("error").attr("type", type).add(Xml.of(condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
    }
}
