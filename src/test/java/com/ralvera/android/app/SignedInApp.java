package com.ralvera.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.Chat2;
import com.ralvera.PlayerTrackingController;
import com.ralvera.PurchaseResult;
import com.ralvera.SyncAdapterGroup;
import com.ralvera.WiperClient;
import com.ralvera.WiperClientFactory;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.stub.server.WiperServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The application signed in to the server stand-in through its own
 * login, as the onboarding screen does it, with the stand-in's address as the account's server.
 */
public final class SignedInApp {
    private SignedInApp() {
    }

    public static WiperClient logIn(WiperServer server, String username) throws Exception {
        return logIn(server, username, null);
    }

    /** As logIn, for an account signed up with an (unconfirmed) e-mail address. */
    public static WiperClient logIn(WiperServer server, String username, String email) throws Exception {
        signUp(server, username, email);

        final WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
        final ListenableFuture<WiperClient> login = WiperClientService.connect(WiperAccountContainer.of(username, "secret1", server.uri(), null));
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return login.isDone();
            }
        });
        assertEquals(login.get(), app.getCurrentSession());
        return login.get();
    }

    /**
     * A second session (the partner) of a signed-up user as the client service makes one: created,
     * its stores restored, connected; the caller logs it out at the end. The partner is another
     * device: the app's notification service stays with the user's session.
     */
    public static WiperClient peer(WiperServer server, String username) throws Exception {
        final AtomicReference<WiperNotificationService> notifications = WiperApplication.getInstance().notificationService.service;
        final WiperNotificationService users = notifications.getAndSet(null);
        final WiperClient client = new WiperClientFactory(WiperApplication.getInstance())
                .apply(new WiperAccountContainer(username, "secret1", server.uri(), null, true));
        notifications.set(users);
        await(client.api.getClientStore().initialize());
        await(client.connect());
        return client;
    }

    /** The user's friend: a partner signed up, online with the user and both synced, each having added the other. */
    public static WiperClient friend(WiperServer server, WiperClient me, String username) throws Exception {
        signUp(server, username, null);
        final WiperClient client = peer(server, username);
        online(me);
        online(client);
        synced(me);
        synced(client);
        await(client.contactsManager.fetchContact(me.getSession().getId()));
        await(me.contactsManager.fetchContact(client.getSession().getId()));
        return client;
    }

    /** The user's chat with the partner, as the contact list gives it (the partner added first when new). */
    public static Chat2 chatWith(WiperClient me, WiperClient peer) throws Exception {
        final java.util.concurrent.Future<AccountId> added = me.contactsManager.fetchContact(peer.getSession().getId());
        return (Chat2) me.contactsRepository.getContactById(await(added)).getChat();
    }

    /** Until the session's XMPP side is up (what the app shows as connected). */
    public static void online(final WiperClient client) {
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return client.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected;
            }
        });
    }

    /**
     * Until the syncs that the session's connection started have all run (each of its sync groups holds
     * an adapter as active until its sync succeeds): what it shows of the server is up to date.
     */
    public static void synced(WiperClient client) {
        final Map<?, SyncAdapterGroup> groups = ReflectionHelpers.getField(
                ReflectionHelpers.getField(client.api.getSyncManager(), "syncManager"), "adaptersByType");
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                for (SyncAdapterGroup group : groups.values()) {
                    if (!ReflectionHelpers.<Set<?>>getField(group, "activeAdapters").isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Until the future is done; its value. */
    public static <T> T await(final java.util.concurrent.Future<T> future) throws Exception {
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return future.isDone();
            }
        });
        return future.get();
    }

    /** Signs a user up on the server stand-in (password "secret1"), as the onboarding's sign-up does. */
    public static void signUp(WiperServer server, String username, String email) throws Exception {
        final HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"version\":\"2.1\",\"commands\":[{\"type\":\"signup\",\"username\":\"" + username
                    + "\",\"password\":\"secret1\"" + (email == null ? "" : ",\"email\":\"" + email + "\"") + "}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    /**
     * Ends the session and forgets its stored account and the player: the process-wide account slot
     * and player outlive a test's application (a device's process ends with it).
     */
    public static void forgetSession() {
        WiperClientService.disconnectClient();
        Object stored = PurchaseResult.getAccount();
        if (stored != null) {
            ReflectionHelpers.<AccountManager>getField(stored, "androidAccountManager")
                    .removeAccountExplicitly(ReflectionHelpers.<Account>getField(stored, "androidAccount"));
        }
        ReflectionHelpers.setStaticField(PlayerTrackingController.class, "instance", null);
    }

    /**
     * Logs the session out the way the app does on a forced logout, then forgets what a test that failed half-way
     * may have left, so the next test's login (or the failed test's rerun) finds no account.
     */
    public static void logOut() {
        final WiperApplication app = WiperApplication.getInstance();
        app.clearSession(app.getCurrentSession());
        shadowOf(Looper.getMainLooper()).idle();
        forgetSession();
    }

    /** Runs the main looper until the condition holds (the app's work goes on on its background threads meanwhile). */
    public static void waitFor(Supplier<Boolean> condition) {
        for (int i = 0; i < 1500 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.get());
    }

    /** The first view of the given type in a view's tree, the view itself included, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
