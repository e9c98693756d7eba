package com.ralvera.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.stub.server.HttpFront.Call;
import com.ralvera.stub.server.ServerState.Account;
import com.ralvera.stub.server.ServerState.ApiException;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's own server: the account controller (signup, login, sessions, profile,
 * options, e-mail confirmation, password reset, address-book matching: account/exists keeps the
 * details it found no user for, and account/added and account/confirmed tell their owner when
 * such a user joins), push_service and purchase. Purchases always
 * answer unpaid; only {@link WiperServer#markPaid} (a test's own call) sets an account paid.
 */
final class AccountApi {
    private final HttpFront front;
    private final ServerState state;

    AccountApi(HttpFront front) {
        this.front = front;
        this.state = front.state;
        front.controllers.put("account", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    account(type, call);
                }
            }
        });
        front.controllers.put("push_service", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    push(type, call);
                }
            }
        });
        front.controllers.put("purchase", new HttpFront.Controller() {
            @Override
            public void handle(String type, Call call) {
                synchronized (state) {
                    purchase(type, call);
                }
            }
        });
    }

    private void account(String type, Call call) {
        switch (type) {
            case "signup":
                signup(call, call.required("username"), call.text("email"), call.text("phone"));
                break;
            case "create":
                signup(call, null, call.required("email"), null);
                break;
            case "login":
                login(call);
                break;
            case "get_current_account":
                loginResult(call, call.account());
                break;
            case "logout":
                if (call.cookieData != null) {
                    state.logout(call.cookieData);
                }
                call.setCookies.add("un-ss-data=; Path=/; Max-Age=0");
                call.setCookies.add("un-ss-sign=; Path=/; Max-Age=0");
                break;
            case "check":
                check(call);
                break;
            case "exists":
                exists(call, call.account());
                break;
            case "forgot_password":
                forgotPassword(call);
                break;
            case "change_password":
                changePassword(call);
                break;
            case "request_email_confirmation":
                requestEmailConfirmation(call.account(), call.required("email"));
                break;
            case "confirm_email":
                call.result.put("data", confirmEmail(call.account(), call.required("email"), call.required("key")));
                break;
            case "confirm_registration":
                confirmRegistration(call);
                break;
            case "get_by_username": {
                call.account();
                Account a = state.findBy("username", call.required("username"));
                if (a == null) {
                    throw new ApiException(103, "username");
                }
                call.result.set("data", a.pub());
                break;
            }
            case "select": {
                call.account();
                ArrayNode data = call.result.putArray("data");
                for (JsonNode id : call.cmd.path("ids")) {
                    Account a = state.account(id.asLong());
                    if (a != null) {
                        data.add(a.pub());
                    }
                }
                break;
            }
            case "update":
                update(call, call.account());
                break;
            case "set_options": {
                Account a = call.account();
                Iterator<Map.Entry<String, JsonNode>> it = call.cmd.path("options").fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (e.getValue().isNull()) {
                        a.options.remove(e.getKey());
                    } else {
                        a.options.put(e.getKey(), e.getValue());
                    }
                }
                break;
            }
            case "get_options": {
                Account a = call.account();
                ArrayNode data = call.result.putArray("data");
                JsonNode names = call.cmd.path("options");
                for (Map.Entry<String, JsonNode> e : a.options.entrySet()) {
                    if (names.size() == 0 || contains(names, e.getKey())) {
                        data.add(option(e.getKey(), e.getValue()));
                    }
                }
                break;
            }
            case "delete": {
                Account a = call.account();
                if (call.id("id") != a.id) {
                    throw new ApiException(110, "id");
                }
                a.deleted = true;
                state.endSessions(a.id);
                state.postToWatchers(a.id, ServerState.event("account", "removed", ServerState.JSON.createObjectNode().put("account", a.id), null));
                for (ServerState.Room r : state.rooms.values()) {
                    r.roles.remove(a.id);
                }
                break;
            }
            case "invite":
                invite(call, call.account());
                break;
            case "request_invite":
                if (call.text("email") == null && call.text("phone") == null) {
                    throw new ApiException(105, "email");
                }
                state.inviteRequests.add((ObjectNode) call.cmd);
                break;
            case "fb_exists":
                call.account();
                call.result.putArray("data");
                break;
            case "get_by_fbid": {
                call.account();
                ArrayNode data = call.result.putArray("data");
                for (JsonNode ignored : call.cmd.path("facebook_id")) {
                    data.addObject().putObject("error").put("code", 103);
                }
                break;
            }
            default:
                throw new ApiException(105, "type");
        }
    }

    /** Invitees who have an account come back as it; the others are kept as invited, with error 103. */
    private void invite(Call call, Account a) {
        ArrayNode data = call.result.putArray("data");
        for (JsonNode invitee : call.cmd.path("invitees")) {
            Account found = state.findBy("email", invitee.path("email").asText(null));
            ObjectNode item = data.addObject();
            if (found != null) {
                item.set("account", found.pub());
            } else {
                ObjectNode invited = ((ObjectNode) invitee).deepCopy().put("by", a.id);
                ServerState.put(invited, "message", call.text("message"));
                state.inviteRequests.add(invited);
                item.putArray("errors").addObject().put("code", 103);
            }
        }
    }

    private void signup(Call call, String username, String email, String phone) {
        String password = call.required("password");
        if (username != null && state.findBy("username", username) != null) {
            throw new ApiException(105, "username");
        }
        if (state.findBy("email", email) != null) {
            throw new ApiException(105, "email");
        }
        if (state.findBy("phone", phone) != null) {
            throw new ApiException(117, "phone");
        }
        Account a = state.newAccount();
        a.username = username;
        a.name = call.text("name");
        a.email = email;
        a.phone = phone;
        a.locale = call.text("locale");
        a.setPassword(password);
        for (String playlist : new String[]{"inbox", "outbox", "favorite"}) {
            state.newPlaylist(a.id, playlist, !playlist.equals("favorite"));
        }
        joined(a, false);
        if (username == null) {
            a.emailPin = state.digits(6);
            call.result.set("data", a.self());
            return;
        }
        joined(a, true);
        call.login(a);
        loginResult(call, a);
    }

    private void loginResult(Call call, Account a) {
        call.result.set("account", a.self());
        call.result.set("config", front.config());
        ArrayNode options = call.result.putArray("options");
        for (Map.Entry<String, JsonNode> e : a.options.entrySet()) {
            options.add(option(e.getKey(), e.getValue()));
        }
    }

    /** An option as the app reads it: arrays and the movie filter as JSON, other values as JSON text. */
    static ObjectNode option(String name, JsonNode value) {
        ObjectNode o = ServerState.JSON.createObjectNode();
        o.put("name", name);
        if (value.isArray() || name.equals("movie_filter")) {
            o.set("value", value);
        } else {
            o.put("value", value.toString());
        }
        o.put("readonly", false);
        return o;
    }

    private static boolean contains(JsonNode array, String s) {
        for (JsonNode n : array) {
            if (s.equals(n.asText())) {
                return true;
            }
        }
        return false;
    }

    private void login(Call call) {
        JsonNode auth = call.cmd.path("auth_data");
        String authType = call.cmd.path("auth_type").asText();
        Account a;
        if (authType.equals("confirm-token") && auth.hasNonNull("login")) {
            a = state.findBy("email", auth.get("login").asText());
            if (a == null || a.emailConfirmed || a.emailPin == null || !a.emailPin.equals(auth.path("token").asText(null))) {
                throw new ApiException(125, "token");
            }
            a.emailConfirmed = true;
            a.emailPin = null;
            joined(a, true);
        } else if (authType.equals("confirm-token")) {
            a = resetAccount(auth.path("token").asText(null));
            String newPassword = call.text("new_password");
            if (newPassword == null || newPassword.isEmpty()) {
                throw new ApiException(105, "new_password");
            }
            a.setPassword(newPassword);
            a.resetToken = null;
        } else if (authType.equals("plaintext")) {
            String password = auth.path("password").asText(null);
            if (auth.hasNonNull("id")) {
                a = state.account(auth.get("id").asLong());
            } else if (auth.hasNonNull("login")) {
                String login = auth.get("login").asText();
                a = state.findBy(login.contains("@") ? "email" : "phone", login);
            } else {
                a = state.findBy("username", auth.path("username").asText(null));
            }
            if (a == null || !a.checkPassword(password)) {
                throw new ApiException(103, "auth_data");
            }
            if (a.username == null && !a.emailConfirmed) {
                throw new ApiException(115, "email");
            }
        } else {
            throw new ApiException(103, "auth_type");
        }
        String token = call.text("gcm_registration_id");
        if (token != null && !token.isEmpty()) {
            a.pushTokens.add(token);
        }
        if (call.text("locale") != null) {
            a.locale = call.text("locale");
        }
        call.login(a);
        loginResult(call, a);
    }

    private Account resetAccount(String token) {
        if (token != null) {
            for (Account a : state.accounts.values()) {
                if (!a.deleted && token.equals(a.resetToken)) {
                    return a;
                }
            }
        }
        throw new ApiException(125, "token");
    }

    private void check(Call call) {
        String field = call.required("field");
        String value = call.required("value");
        boolean exists = state.findBy(field, value) != null;
        ObjectNode data = call.data();
        data.put("exists", exists);
        ArrayNode suggestions = data.putArray("suggestions");
        for (int i = 1; exists && field.equals("username") && suggestions.size() < 3; i++) {
            if (state.findBy("username", value + i) == null) {
                suggestions.add(value + i);
            }
        }
    }

    private void exists(Call call, Account caller) {
        ArrayNode data = call.result.putArray("data");
        for (JsonNode user : call.cmd.path("users")) {
            Account found = state.findBy("email", user.path("email").asText(null));
            String phone = user.path("phone").asText(null);
            for (Iterator<Account> it = state.accounts.values().iterator(); found == null && phone != null && it.hasNext(); ) {
                Account a = it.next();
                if (!a.deleted && samePhone(a.phone, phone)) {
                    found = a;
                }
            }
            ObjectNode item = data.addObject();
            if (found == null) {
                keepInAddressBook(caller, user.path("email").asText(null));
                keepInAddressBook(caller, phone);
            }
            if (found == null || found.id == caller.id) {
                item.putObject("error").put("code", 103);
            } else {
                ObjectNode account = found.pub();
                ServerState.put(account, "email", user.path("email").isTextual() ? found.email : null);
                ServerState.put(account, "phone", user.path("phone").isTextual() ? found.phone : null);
                item.set("account", account);
            }
        }
    }

    private void keepInAddressBook(Account owner, String detail) {
        if (detail != null && !detail.isEmpty()) {
            Set<String> book = state.addressBooks.get(owner.id);
            if (book == null) {
                book = new LinkedHashSet<>();
                state.addressBooks.put(owner.id, book);
            }
            book.add(detail);
        }
    }

    /**
     * Tells each account whose address book holds the e-mail or phone of a joining account:
     * account/added when it signs up, account/confirmed (with the matching address-book record)
     * once it is confirmed (a username sign-up at once, an e-mail sign-up with its confirmation).
     */
    private void joined(Account a, boolean confirmed) {
        for (Map.Entry<Long, Set<String>> book : state.addressBooks.entrySet()) {
            for (String detail : book.getValue()) {
                if (book.getKey() != a.id && (detail.equalsIgnoreCase(a.email) || samePhone(a.phone, detail))) {
                    ObjectNode key = ServerState.JSON.createObjectNode().put("account", a.id);
                    if (confirmed) {
                        ObjectNode data = ServerState.JSON.createObjectNode();
                        data.set("account", a.self());
                        data.putObject("address_book_record").put("identifier", detail);
                        state.post(book.getKey(), ServerState.event("account", "confirmed", key, data));
                    } else {
                        state.post(book.getKey(), ServerState.event("account", "added", key, a.self()));
                    }
                    break;
                }
            }
        }
    }

    /** Same number when the digits agree, or when one ends with the other's last seven or more digits. */
    static boolean samePhone(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = a.replaceAll("\\D", "");
        String y = b.replaceAll("\\D", "");
        if (x.length() < 7 || y.length() < 7) {
            return !x.isEmpty() && x.equals(y);
        }
        return x.endsWith(y) || y.endsWith(x);
    }

    private void forgotPassword(Call call) {
        String field = call.required("field");
        Account a = state.findBy(field.equals("email") ? "email" : "username", call.required("value"));
        if (a == null) {
            throw new ApiException(103, "value");
        }
        if (a.email == null) {
            throw new ApiException(112, "email");
        }
        a.resetToken = state.token(16);
    }

    private void changePassword(Call call) {
        String current = call.required("current_password");
        String next = call.required("new_password");
        Account a;
        try {
            a = call.account();
            if (!a.checkPassword(current)) {
                throw new ApiException(103, "current_password");
            }
        } catch (ApiException e) {
            if (e.code != 106 && e.code != 109) {
                throw e;
            }
            a = resetAccount(current);
            a.resetToken = null;
        }
        a.setPassword(next);
        call.result.put("data", true);
    }

    private void requestEmailConfirmation(Account a, String email) {
        Account other = state.findBy("email", email);
        if (!email.contains("@")) {
            throw new ApiException(105, "email");
        }
        if (other != null && other != a) {
            throw new ApiException(117, "email");
        }
        a.pendingEmail = email;
        // four digits: the app's code entry (PinEntryFragment) takes exactly four
        a.emailPin = state.digits(4);
        a.pinAttempts = 0;
    }

    private boolean confirmEmail(Account a, String email, String key) {
        if (a.emailPin == null || !email.equalsIgnoreCase(a.pendingEmail)) {
            throw new ApiException(125, "key");
        }
        if (a.pinAttempts >= 3) {
            throw new ApiException(127, "key");
        }
        if (!a.emailPin.equals(key)) {
            a.pinAttempts++;
            throw new ApiException(128, "key");
        }
        a.email = a.pendingEmail;
        a.emailConfirmed = true;
        a.pendingEmail = null;
        a.emailPin = null;
        a.touch();
        return true;
    }

    private void confirmRegistration(Call call) {
        Account a = state.findBy("email", call.required("email"));
        if (a == null) {
            throw new ApiException(125, "email");
        }
        boolean already = a.emailConfirmed;
        if (!already) {
            if (!call.required("key").equals(a.emailPin)) {
                throw new ApiException(128, "key");
            }
            a.emailConfirmed = true;
            a.emailPin = null;
            joined(a, true);
        }
        call.result.put("already_confirmed", already);
    }

    private void update(Call call, Account a) {
        if (call.cmd.hasNonNull("id") && call.id("id") != a.id) {
            throw new ApiException(110, "id");
        }
        JsonNode data = call.cmd.path("data");
        if (data.hasNonNull("username")) {
            String username = data.get("username").asText();
            Account other = state.findBy("username", username);
            if (username.isEmpty() || other != null && other != a) {
                throw new ApiException(105, "username");
            }
            a.username = username;
        }
        if (data.hasNonNull("phone")) {
            Account other = state.findBy("phone", data.get("phone").asText());
            if (other != null && other != a) {
                throw new ApiException(117, "phone");
            }
            a.phone = data.get("phone").asText();
        }
        if (data.hasNonNull("email")) {
            Account other = state.findBy("email", data.get("email").asText());
            if (other != null && other != a) {
                throw new ApiException(117, "email");
            }
            a.email = data.get("email").asText();
            a.emailConfirmed = false;
        }
        if (data.has("name")) {
            a.name = data.path("name").asText(null);
        }
        if (data.has("bitcoin_address")) {
            a.bitcoinAddress = data.path("bitcoin_address").asText(null);
        }
        a.touch();
        call.result.set("data", a.self());
    }

    private void push(String type, Call call) {
        Account a = call.account();
        switch (type) {
            case "register":
                a.pushTokens.add(call.required("gcm_registration_id"));
                break;
            case "unregister":
                a.pushTokens.remove(call.required("gcm_registration_id"));
                break;
            case "send": {
                Account to = state.account(call.id("to"));
                if (to == null) {
                    throw new ApiException(110, "to");
                }
                ObjectNode push = ServerState.JSON.createObjectNode();
                push.put("from", a.id).put("to", to.id).put("key", call.required("key"));
                push.set("tokens", ServerState.JSON.valueToTree(to.pushTokens));
                state.pushes.add(push);
                return;
            }
            default:
                throw new ApiException(105, "type");
        }
        call.result.set("data", ServerState.JSON.valueToTree(a.pushTokens));
    }

    private void purchase(String type, Call call) {
        Account a = call.account();
        if (!type.equals("submit_android_subscription")) {
            throw new ApiException(105, "type");
        }
        if (call.node("data") == null) {
            throw new ApiException(105, "data");
        }
        ObjectNode data = call.data();
        if (a.subscriptionPeriod == null) {
            data.putNull("subscription_period");
        } else {
            data.putObject("subscription_period").put("id", a.subscriptionPeriod)
                    .put("sku", "com.ralvera.android.premium.1").put("platform", "android");
        }
    }
}
