package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.HttpFront.Call;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ApiException;
import com.ralvera.stub.server.ServerState.Room;
import com.ralvera.stub.server.ServerState.RoomMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's own server: group chats, the room controller (create, select, update,
 * leave, set_muted) and room_message (select, send, set_status, wipe), told to members as events.
 */
final class RoomApi {
    private final ServerState state;

    RoomApi(HttpFront front) {
        this.state = front.state;
        front.controllers.put("room", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    room(type, call, call.account());
                }
            }
        });
        front.controllers.put("room_message", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    message(type, call, call.account());
                }
            }
        });
    }

    private void room(String type, Call call, Account a) {
        switch (type) {
            case "create": {
                Room r = state.new Room();
                r.name = call.text("name");
                r.avatar = call.text("avatar");
                r.roles.put(a.id, "owner");
                setRoles(r, call.cmd.path("admins"), "admin", a.id);
                setRoles(r, call.cmd.path("members"), "member", a.id);
                r.revision = state.numericId();
                state.rooms.put(r.id, r);
                r.postToMembers(ServerState.event("room", "created", null, r.toJson()));
                ObjectNode data = eventData("room_created", a.id);
                ServerState.put(data, "room_name", r.name);
                state.addRoomMessage(r, a.id, "event", data);
                call.result.set("data", r.toJson());
                break;
            }
            case "select":
                select(call, a);
                break;
            case "update":
                update(call, a);
                break;
            case "leave": {
                Room r = state.room(call.required("id"), a);
                boolean owner = "owner".equals(r.roles.remove(a.id));
                if (owner && !r.roles.isEmpty()) {
                    List<Long> admins = r.withRole("admin");
                    r.roles.put(admins.isEmpty() ? r.roles.keySet().iterator().next() : admins.get(0), "owner");
                }
                r.muted.remove(a.id);
                state.addRoomMessage(r, a.id, "event", eventData("room_user_removed", a.id));
                changed(r, false, a.id);
                call.result.put("data", true);
                break;
            }
            case "set_muted": {
                JsonNode data = call.cmd.path("data");
                Room r = state.room(data.path("room_id").asText(), a);
                if (data.path("muted").asBoolean()) {
                    r.muted.add(a.id);
                } else {
                    r.muted.remove(a.id);
                }
                call.result.put("data", true);
                break;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    private void setRoles(Room r, JsonNode ids, String role, long except) {
        for (JsonNode id : ids) {
            if (id.asLong() != except && state.account(id.asLong()) != null) {
                r.roles.put(id.asLong(), role);
            }
        }
    }

    private static ObjectNode eventData(String type, long account) {
        return ServerState.JSON.createObjectNode().put("type", type).put("account", account);
    }

    private void select(Call call, Account a) {
        JsonNode info = call.cmd.path("data");
        long metaRevision = info.path("meta_revision").asLong();
        long contentRevision = info.path("content_revision").asLong();
        Set<String> known = new HashSet<>();
        for (JsonNode id : info.path("room_ids")) {
            known.add(id.asText());
        }
        ObjectNode data = call.data();
        ArrayNode updated = data.putArray("updated");
        ArrayNode deleted = data.putArray("deleted_ids");
        ArrayNode muted = data.putArray("muted_ids");
        ArrayNode recent = data.putArray("recent");
        ArrayNode unread = data.putArray("unread");
        ArrayNode lastRead = data.putArray("last_read_info");
        for (String id : known) {
            Room r = state.rooms.get(id);
            if (r == null || !r.isMember(a.id)) {
                deleted.add(id);
            }
        }
        for (Room r : state.rooms.values()) {
            if (!r.isMember(a.id)) {
                continue;
            }
            if (r.revision > metaRevision || !known.contains(r.id)) {
                updated.add(r.toJson());
            }
            if (r.muted.contains(a.id)) {
                muted.add(r.id);
            }
            RoomMessage last = r.last();
            if (last != null && (last.id > contentRevision || !known.contains(r.id))) {
                recent.add(recent(r));
            }
            long read = r.lastRead.containsKey(a.id) ? r.lastRead.get(a.id) : 0;
            int count = 0;
            for (RoomMessage m : r.messages) {
                if (m.id > read && m.from != a.id && m.type.equals("message")) {
                    count++;
                }
            }
            unread.addObject().put("room_id", r.id).put("count", count);
            ObjectNode info2 = lastRead.addObject().put("room_id", r.id);
            if (read > 0) {
                info2.put("last_read_message_id", read);
            }
            if (r.lastReceived.containsKey(a.id)) {
                info2.put("last_received_message_id", r.lastReceived.get(a.id));
            }
        }
    }

    private static ObjectNode recent(Room r) {
        ObjectNode n = ServerState.JSON.createObjectNode().put("room_id", r.id);
        if (!r.messages.isEmpty()) {
            n.set("message", r.last().toJson());
            n.put("first_message_id", r.messages.get(0).id);
        }
        return n;
    }

    private void update(Call call, Account a) {
        Room r = state.room(call.required("id"), a);
        String role = r.roles.get(a.id);
        if (!role.equals("owner") && !role.equals("admin")) {
            throw new ApiException(110, "id");
        }
        Set<Long> before = new LinkedHashSet<>(r.roles.keySet());
        boolean avatarChanged = false;
        if (call.text("name") != null && !call.text("name").equals(r.name)) {
            r.name = call.text("name");
            ObjectNode d = eventData("room_name_changed", a.id);
            d.put("room_name", r.name);
            state.addRoomMessage(r, a.id, "event", d);
        }
        if (call.cmd.has("avatar") && !String.valueOf(call.text("avatar")).equals(String.valueOf(r.avatar))) {
            r.avatar = call.text("avatar");
            avatarChanged = true;
            state.addRoomMessage(r, a.id, "event", eventData("room_avatar_changed", a.id));
        }
        if (call.cmd.hasNonNull("owner") && role.equals("owner")) {
            long owner = call.id("owner");
            if (r.isMember(owner) && owner != a.id) {
                r.roles.put(a.id, "admin");
                r.roles.put(owner, "owner");
                roleEvent(r, a.id, owner, "owner", true);
            }
        }
        for (String[] group : new String[][]{{"admins", "admin"}, {"members", "member"}}) {
            for (JsonNode id : call.cmd.path(group[0])) {
                long member = id.asLong();
                String old = r.roles.get(member);
                if (state.account(member) == null || "owner".equals(old) || group[1].equals(old)) {
                    continue;
                }
                r.roles.put(member, group[1]);
                roleEvent(r, a.id, member, group[1], old != null);
            }
        }
        for (JsonNode id : call.cmd.path("none")) {
            long member = id.asLong();
            if (r.isMember(member) && !"owner".equals(r.roles.get(member))) {
                r.roles.remove(member);
                r.muted.remove(member);
                state.addRoomMessage(r, a.id, "event", eventData("room_user_removed", a.id).put("account", member));
            }
        }
        changed(r, avatarChanged);
        for (long removed : before) {
            if (!r.isMember(removed)) {
                ObjectNode json = r.toJson();
                json.putArray("none").add(removed);
                state.post(removed, ServerState.event("room", "updated", null, json));
            }
        }
        for (long member : r.roles.keySet()) {
            if (!before.contains(member)) {
                ObjectNode joined = ServerState.JSON.createObjectNode();
                joined.set("room", r.toJson());
                joined.set("recent", recent(r));
                joined.put("is_muted", false);
                state.post(member, ServerState.event("room", "joined", null, joined));
            }
        }
        call.result.set("data", r.toJson());
    }

    private void roleEvent(Room r, long by, long member, String role, boolean existed) {
        ObjectNode d = eventData(existed ? "room_user_updated" : "room_user_added", by);
        d.put("account", member).put("role", role);
        state.addRoomMessage(r, by, "event", d);
    }

    /** A new revision, told to the members; the avatar is in the event only when it changed. */
    private void changed(Room r, boolean avatarChanged, long... left) {
        r.revision = state.numericId();
        r.updated = ServerState.now();
        ObjectNode json = r.toJson();
        json.remove("avatar");
        if (avatarChanged) {
            json.put("avatar", r.avatar);
        }
        if (left.length > 0) {
            // who left, as the members' clients drop them from the room
            ArrayNode none = json.putArray("none");
            for (long id : left) {
                none.add(id);
            }
        }
        r.postToMembers(ServerState.event("room", "updated", null, json));
    }

    private void message(String type, Call call, Account a) {
        JsonNode data = call.cmd.path("data");
        switch (type) {
            case "select": {
                Room r = state.room(data.path("room_id").asText(), a);
                int split = r.messages.size();
                if (data.hasNonNull("anchor")) {
                    split = 0;
                    while (split < r.messages.size() && r.messages.get(split).id < data.get("anchor").asLong()) {
                        split++;
                    }
                }
                int from = Math.max(0, split - data.path("count_older").asInt());
                int to = Math.min(r.messages.size(), split + data.path("count_newer").asInt());
                ArrayNode list = call.result.putArray("data");
                for (RoomMessage m : r.messages.subList(from, to)) {
                    list.add(m.toJson());
                }
                if (from > 0 && from < r.messages.size()) {
                    call.result.put("older_id", r.messages.get(from).id);
                }
                if (to < r.messages.size()) {
                    call.result.put("newer_id", r.messages.get(to).id);
                }
                break;
            }
            case "send": {
                Room r = state.room(data.path("room_id").asText(), a);
                ObjectNode content = ((ObjectNode) data).deepCopy();
                if (!content.hasNonNull("type")) {
                    throw new ApiException(105, "type");
                }
                RoomMessage m = state.addRoomMessage(r, a.id, "message", content);
                call.data().put("id", m.id).put("created", ServerState.time(m.created));
                break;
            }
            case "set_status":
                setStatus(call, a);
                break;
            case "wipe": {
                Room r = state.room(call.required("room_id"), a);
                long upTo = call.id("message_id");
                for (Iterator<RoomMessage> it = r.messages.iterator(); it.hasNext(); ) {
                    if (it.next().id <= upTo) {
                        it.remove();
                    }
                }
                ObjectNode d = eventData("conversation_wiped", a.id).put("message_id", upTo);
                RoomMessage wipe = state.addRoomMessage(r, a.id, "event", d);
                r.postToMembers(ServerState.event("room_message", "conversation_wiped",
                        ServerState.NODES.textNode(r.id), wipe.toJson()));
                call.result.set("data", wipe.toJson());
                break;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    private void setStatus(Call call, Account a) {
        Room r = state.room(call.required("room_id"), a);
        long id = call.id("message_id");
        String status = call.required("status");
        if (!status.equals("received") && !status.equals("read") && !status.equals("played")) {
            throw new ApiException(105, "status");
        }
        RoomMessage m = null;
        for (RoomMessage x : r.messages) {
            if (x.id == id) {
                m = x;
            }
        }
        if (m == null) {
            throw new ApiException(110, "message_id");
        }
        if (m.from != a.id && rank(status) > rank(m.receipts.get(a.id))) {
            m.receipts.put(a.id, status);
        }
        r.lastReceived.put(a.id, Math.max(id, r.lastReceived.containsKey(a.id) ? r.lastReceived.get(a.id) : 0));
        if (!status.equals("received")) {
            r.lastRead.put(a.id, Math.max(id, r.lastRead.containsKey(a.id) ? r.lastRead.get(a.id) : 0));
        }
        String time = call.text("time") != null ? call.text("time") : ServerState.time(ServerState.now());
        ObjectNode receipt = ServerState.JSON.createObjectNode().put("room_id", r.id).put("message_id", m.id).put("time", time);
        List<Long> received = new ArrayList<>();
        List<Long> read = new ArrayList<>();
        List<Long> played = new ArrayList<>();
        for (Map.Entry<Long, String> e : m.receipts.entrySet()) {
            (e.getValue().equals("played") ? played : e.getValue().equals("read") ? read : received).add(e.getKey());
        }
        receipt.set("received", ServerState.JSON.valueToTree(received));
        receipt.set("read", ServerState.JSON.valueToTree(read));
        receipt.set("played", ServerState.JSON.valueToTree(played));
        state.post(m.from, ServerState.event("room_message", "receipts", null, ServerState.JSON.createArrayNode().add(receipt)));
        int others = r.roles.size() - (r.isMember(m.from) ? 1 : 0);
        if (others > 0 && m.receipts.size() >= others) {
            String lowest = "played";
            for (String s : m.receipts.values()) {
                lowest = rank(s) < rank(lowest) ? s : lowest;
            }
            if (rank(lowest) > rank(m.status)) {
                m.status = lowest;
                String action = lowest.equals("received") ? "message_received_all" : "message_read_all";
                state.post(m.from, ServerState.event("room_event", action, ServerState.NODES.textNode(r.id),
                        ServerState.JSON.createObjectNode().put("message_id", m.id)));
            }
        }
        call.result.put("data", true);
    }

    private static int rank(String status) {
        return status == null ? 0 : status.equals("played") ? 3 : status.equals("read") ? 2 : status.equals("received") ? 1 : 0;
    }
}
