package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.HttpFront.Call;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ApiException;
import com.ralvera.stub.server.ServerState.ChatMessage;
import com.ralvera.stub.server.ServerState.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the app's own server: the event controller (bind, the get_notifications long poll),
 * contact, chat-history, whisper and call (signalling relayed to the other party as events).
 */
final class MessagingApi {
    private final ServerState state;
    private final XmppServer xmpp;

    MessagingApi(HttpFront front) {
        this.state = front.state;
        this.xmpp = front.xmpp;
        front.controllers.put("event", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) throws InterruptedException {
                event(type, call);
            }
        });
        front.controllers.put("contact", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    contact(type, call, call.account());
                }
            }
        });
        front.controllers.put("chat-history", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    history(type, call, call.account(), false);
                }
            }
        });
        front.controllers.put("whisper", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    history(type, call, call.account(), true);
                }
            }
        });
        front.controllers.put("call", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    call(type, call, call.account());
                }
            }
        });
    }

    private void event(String type, Call call) throws InterruptedException {
        Account a = call.account();
        String resource = call.required("resource");
        if (type.equals("bind")) {
            boolean exists = state.bind(resource, a, call.cookieData);
            if (call.legacy()) {
                call.result.put("data", true);
            } else {
                call.data().put("time", ServerState.timeMillis(ServerState.now())).put("session_exists", exists);
            }
        } else if (type.equals("get_notifications")) {
            ObjectNode polled = state.poll(resource, a, call.text("ack_seq"));
            call.result.setAll(polled);
        } else {
            throw new ApiException(105, "type");
        }
    }

    private void contact(String type, Call call, Account a) {
        switch (type) {
            case "select": {
                boolean withAccounts = call.cmd.path("need_accounts").asBoolean();
                long since = call.text("last_modified") == null ? 0 : ServerState.parseTime(call.text("last_modified"));
                ArrayNode data = call.result.putArray("data");
                for (Contact c : state.contactsOf(a.id)) {
                    if (c.updated / 1000 * 1000 >= since && state.account(c.partner) != null) {
                        data.add(c.toJson(withAccounts));
                    }
                }
                break;
            }
            case "read": {
                long id = call.id("id");
                if (state.account(id) == null) {
                    throw new ApiException(110, "id");
                }
                Contact c = state.contact(a.id, id, false);
                if (c == null) { // not a contact of the reader: not found, as for an unknown id
                    throw new ApiException(110, "id");
                }
                call.result.set("data", c.toJson(call.cmd.path("need_account").asBoolean()));
                break;
            }
            case "update": {
                JsonNode data = call.cmd.path("data");
                long id = data.path("id").asLong();
                if (state.account(id) == null || id == a.id) {
                    throw new ApiException(110, "id");
                }
                Contact c = state.contact(a.id, id, true);
                if (data.hasNonNull("is_favorite")) {
                    c.favorite = data.get("is_favorite").asBoolean();
                }
                if (data.hasNonNull("overlay")) {
                    c.overlay = data.get("overlay");
                }
                if (data.hasNonNull("status")) {
                    c.status = status(data.get("status").asText());
                }
                if (data.hasNonNull("last_event")) {
                    c.lastEvent = ServerState.parseTime(data.get("last_event").asText());
                }
                c.changed();
                call.result.set("data", c.toJson(false));
                break;
            }
            case "set_status": {
                long id = call.id("id");
                if (state.account(id) == null || id == a.id) {
                    throw new ApiException(110, "id");
                }
                Contact c = state.contact(a.id, id, true);
                c.status = status(call.required("status"));
                c.changed();
                call.result.set("data", c.toJson(false));
                break;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    private static String status(String s) {
        if (!s.equals("normal") && !s.equals("muted") && !s.equals("blocked")) {
            throw new ApiException(105, "status");
        }
        return s;
    }

    private void history(String type, Call call, Account a, boolean whisper) {
        if (type.equals("select")) {
            long partner = call.id("partner_id");
            List<ChatMessage> list = messages(a.id, partner, whisper);
            String anchor = call.text("anchor");
            Page page = page(list, anchor, call.cmd.path("count_older").asInt(), call.cmd.path("count_newer").asInt());
            ArrayNode data = call.result.putArray("data");
            for (ChatMessage m : page.items) {
                data.add(m.toJson());
            }
            ServerState.put(call.result, "anchor_id", anchor);
            ServerState.put(call.result, "older_id", page.olderId);
            ServerState.put(call.result, "newer_id", page.newerId);
        } else if (type.equals("select_recent")) {
            List<ObjectNode> recents = new ArrayList<>();
            for (long partner : partners(a.id)) {
                List<ChatMessage> list = messages(a.id, partner, whisper);
                if (list.isEmpty()) {
                    continue;
                }
                ObjectNode r = ServerState.JSON.createObjectNode();
                r.put("partner_id", partner);
                if (whisper) {
                    r.set("first_message", list.get(0).toJson());
                }
                r.set("last_message", list.get(list.size() - 1).toJson());
                ArrayNode unread = r.putArray("unread_messages");
                for (ChatMessage m : list) {
                    if (m.to == a.id && !m.status.equals("read")) {
                        unread.add(m.toJson());
                    }
                }
                recents.add(r);
            }
            Collections.sort(recents, new Comparator<ObjectNode>() {
                @Override
                public int compare(ObjectNode x, ObjectNode y) {
                    return y.path("last_message").path("id").asText().compareTo(x.path("last_message").path("id").asText());
                }
            });
            int start = call.cmd.path("start_position").asInt(0);
            int count = call.cmd.has("count") ? call.cmd.get("count").asInt() : recents.size();
            ArrayNode data = call.result.putArray("data");
            for (int i = start; i < Math.min(recents.size(), start + count); i++) {
                data.add(recents.get(i));
            }
            if (call.cmd.has("count")) {
                call.result.put("end_of_list", start + count >= recents.size());
            }
        } else if (type.equals("wipe") && whisper) {
            long partner = call.id("partner_id");
            String from = call.required("from_id");
            for (Iterator<ChatMessage> it = state.chat(a.id, partner).iterator(); it.hasNext(); ) {
                ChatMessage m = it.next();
                if (m.whisper && m.id.compareTo(from) <= 0) { // up to the message the client names
                    it.remove();
                }
            }
            ObjectNode key = ServerState.JSON.createObjectNode().put("account", a.id);
            state.post(partner, ServerState.event("whisper", "removed", key,
                    ServerState.JSON.createObjectNode().put("from_id", from).put("partner_id", a.id)));
        } else {
            throw new ApiException(105, "type");
        }
    }

    private List<ChatMessage> messages(long me, long partner, boolean whisper) {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : state.chat(me, partner)) {
            if (m.whisper == whisper) {
                list.add(m);
            }
        }
        return list;
    }

    private Set<Long> partners(long me) {
        Set<Long> partners = new TreeSet<>();
        for (String key : new ArrayList<>(state.chats.keySet())) {
            String[] ids = key.split(":");
            if (ids[0].equals(String.valueOf(me))) {
                partners.add(Long.parseLong(ids[1]));
            } else if (ids[1].equals(String.valueOf(me))) {
                partners.add(Long.parseLong(ids[0]));
            }
        }
        return partners;
    }

    /** A page around an anchor: older ones before it, newer ones from it on, with the borders to go on from. */
    static final class Page {
        final List<ChatMessage> items = new ArrayList<>();
        String olderId;
        String newerId;
    }

    static Page page(List<ChatMessage> list, String anchor, int older, int newer) {
        Page page = new Page();
        int split;
        if (anchor == null || anchor.equals("$newest")) {
            split = list.size();
        } else if (anchor.equals("$oldest")) {
            split = 0;
        } else {
            split = 0;
            while (split < list.size() && list.get(split).id.compareTo(anchor) < 0) {
                split++;
            }
            // no counts around a message's id: that message alone (a chat refetches one it can't show yet)
            if (older == 0 && newer == 0 && split < list.size() && list.get(split).id.equals(anchor)) {
                newer = 1;
            }
        }
        int from = Math.max(0, split - older);
        int to = Math.min(list.size(), split + newer);
        page.items.addAll(list.subList(from, to));
        if (from > 0 && from < list.size()) {
            page.olderId = list.get(from).id;
        }
        if (to < list.size()) {
            page.newerId = list.get(to).id;
        }
        return page;
    }

    private void call(String type, Call call, Account a) {
        JsonNode data = call.cmd.path("data");
        String cid = data.path("cid").asText(null);
        if (cid == null) {
            throw new ApiException(105, "cid");
        }
        long initiator = data.path("initiator").asLong();
        long responder = data.path("responder").asLong();
        if (type.equals("call_start") || type.equals("call_end")) {
            if (a.id != initiator && a.id != responder) {
                throw new ApiException(110, "cid");
            }
            ObjectNode record = state.calls.get(cid);
            if (record == null) {
                record = ServerState.JSON.createObjectNode().put("cid", cid).put("from", initiator).put("to", responder);
                state.calls.put(cid, record);
            }
            long now = ServerState.now();
            if (type.equals("call_start")) {
                record.put("starttime", ServerState.time(now)).put("start_millis", now);
            } else {
                long start = record.path("start_millis").asLong(now);
                record.put("duration", (now - start) / 1000);
                ServerState.put(record, "disposition", data.path("reason").asText(null));
                if (data.has("stats")) {
                    record.set("stats", data.get("stats"));
                }
                // each party sends call_end: the first ends the call, and both chats get its record
                if (!record.has("recorded")) {
                    record.put("recorded", true);
                    xmpp.callRecord(record.deepCopy().put("starttime", ServerState.time(start))
                            .retain("cid", "from", "to", "starttime", "duration", "disposition"));
                }
            }
            call.result.set("data", record);
            return;
        }
        if (!type.startsWith("session_") && !type.equals("transport_info") && !type.equals("content_modify")) {
            throw new ApiException(105, "type");
        }
        long to = data.hasNonNull("to") ? data.get("to").asLong() : a.id == initiator ? responder : initiator;
        if (state.account(to) == null || to == a.id) {
            throw new ApiException(110, "to");
        }
        ObjectNode payload = ((ObjectNode) data).deepCopy();
        payload.put("from", a.id).put("to", to);
        state.post(to, ServerState.event("call", type, null, payload));
        call.result.put("data", true);
    }
}
