package com.ralvera.android.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** A session whose e-mail is unconfirmed sets the reminder's alarm; when it goes off, the reminder notification asks to verify the address. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailReminderTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void unconfirmedEmailGetsTheReminderNotification() throws Exception {
        server = WiperServer.start();
        Context app = RuntimeEnvironment.getApplication();
        SignedInApp.logIn(server, "alice", "alice@example.com");
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return alarms.peekNextScheduledAlarm() != null;
            }
        });
        alarms.getNextScheduledAlarm().operation.send();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = Shadows.shadowOf(notifications).getNotification(3);
        assertNotNull(reminder);
        String text = Shadows.shadowOf(reminder).getContentText().toString();
        assertEquals(app.getString(R.string.email_add_notification_verify), text);
        assertFalse(text, text.contains("%"));
    }
}
