package com.ralvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.ApiRequest;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.PurchaseResult;
import com.ralvera.WiperClient;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.app.gcm.WiperGCMHandlerService;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** The jobs of a signed-in user, against the server stand-in given as the account's server address. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private WiperServer server;
    private WiperClient client;

    @Before
    public void logIn() throws Exception {
        logOut();
        server = WiperServer.start();
        signUp(server, "alice", "secret1");
        ListenableFuture<WiperClient> login = WiperClientService.connect(
                new WiperAccountContainer("alice", "secret1", server.uri(), null, true));
        client = await(login);
    }

    @After
    public void stop() throws Exception {
        logOut();
        server.stop();
    }

    /**
     * Logs out as the app does (LogoutCallback: the client ends, the stored account goes). The
     * account slot is process-wide, so it still holds the first Application of this JVM (and an
     * earlier test's account): it goes too once this test's AccountManager exists.
     */
    static void logOut() throws Exception {
        WiperClientService.disconnectClient();
        await(BackupAwareAccountController.create(RuntimeEnvironment.getApplication()).removeCurrentAccount());
        await(PurchaseResult.getAccountSlot().removeCurrentAccount());
    }

    @Test
    public void launcherWithASessionOpensTheMainScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mainScreenShowsItsSixTabs() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).create().start().resume().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, main.tabLayout.getTabCount());
        assertEquals(MainActivityTab.values().length, main.getPagerAdapter().getCount());
        // Play services are missing here: on resume the screen offers their error dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushedMessageBecomesANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("key", "W_F").putExtra("arg_0", "bob").putExtra("arg_1", "hi alice")
                .putExtra("f", "77").putExtra("d", "2026-12-14 10:00:00").putExtra("j", "m1");
        app.sendOrderedBroadcast(push, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Android creates the service the receiver starts; Robolectric records the start.
        Intent started = null;
        for (Intent service : Shadows.shadowOf(app).getAllStartedServices()) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(WiperGCMHandlerService.class.getName())) {
                started = service;
            }
        }
        assertNotNull(started);
        Robolectric.buildService(WiperGCMHandlerService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 100 && notifications.getAllNotifications().isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, notifications.getAllNotifications().size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.whisper_message_notification, "bob"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushWhoseFirstArgumentCodeBeginsWithAZeroBitBecomesANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // "7" is 0111: the codes "01" (arg_0) and "11" (arg_1)
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("key", "W_7").putExtra("arg_0", "bob").putExtra("arg_1", "hi alice")
                .putExtra("f", "77").putExtra("d", "2026-12-14 10:00:00").putExtra("j", "m1");
        Robolectric.buildService(WiperGCMHandlerService.class, push).create().startCommand(0, 1);
        ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 100 && notifications.getAllNotifications().isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals(app.getString(R.string.whisper_message_notification, "bob"),
                notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    static <T> T await(ListenableFuture<T> future) throws Exception {
        for (int i = 0; i < 300 && !future.isDone(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", future.isDone());
        return future.get();
    }

    static void signUp(WiperServer server, String username, String password) throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode request = json.createObjectNode().put("version", ApiRequest.API_VERSION).put("request_id", "r1");
        request.putArray("commands").addObject().put("request_id", "c1").put("type", "signup")
                .put("username", username).put("password", password).put("email", username + "@example.com");
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }
}
