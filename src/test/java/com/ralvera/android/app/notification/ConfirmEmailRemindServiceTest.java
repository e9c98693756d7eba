package com.ralvera.android.app.notification;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The confirm-email reminder: once the email is confirmed, the reminder alarm is gone. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailRemindServiceTest {

    @Test
    public void aFreshServiceCancelsTheReminderAnEarlierOneSet() {
        // an earlier service instance set the reminder, as ScheduleReminderAction does
        final ConfirmEmailRemindService earlier = Robolectric.buildService(ConfirmEmailRemindService.class).create().get();
        final AlarmManager alarms = (AlarmManager) earlier.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000,
                PendingIntent.getBroadcast(earlier, 1, new Intent(earlier, ConfirmEmailAlarmReceiver.class), 0));

        final ConfirmEmailRemindService service = Robolectric.buildService(ConfirmEmailRemindService.class).create().get();
        ConfirmEmailRemindService.cancelReminder().apply(service);

        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
