/*
 * Bound service that owns the alarm firing ConfirmEmailAlarmReceiver, and exposes two Function
 * actions that callers apply to the service instance. One cancels the alarm and notification 3;
 * the other chooses the next reminder time. Both build the same broadcast PendingIntent (request
 * code 1, receiver intent), so a cancel matches an alarm set by the schedule action, even one set
 * from another instance. The schedule action keeps an attempt counter in settings and reminds at
 * most three times, with growing day gaps. It hands off to the application's cancel once the email
 * is confirmed or the count passes three.
 */
package com.ralvera.android.app.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralvera.AppSettings;
import com.google.common.base.Function;
import android.support.v4.app.NotificationManagerCompat;
import com.ralvera.SaveSettingTask;
import com.ralvera.ServiceHolder;
import com.ralvera.StringUtils2;
import com.ralvera.SystemServices;
import com.google.common.base.Supplier;
import com.ralvera.Timestamp;
import com.ralvera.GeneralUtils;
import com.ralvera.WiperClient2;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.service.LocalBoundService;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class ConfirmEmailRemindService extends LocalBoundService<ConfirmEmailRemindService> {
    private static final Logger logger = LoggerFactory.getLogger(ConfirmEmailRemindService.class);

    private static ServiceConnector<ConfirmEmailRemindService> serviceBinder = ServiceConnector.create(ConfirmEmailRemindService.class);

    private final Supplier<AlarmManager> alarmManager = SystemServices.getAlarmManagerSupplier(this);
    private final Supplier<NotificationManagerCompat> notifier = SystemServices.getNotificationManagerSupplier(this);

    /**
     * Last PendingIntent this instance used to set or cancel the alarm; null until one of the
     * actions runs.
     */
    private PendingIntent pendingIntent;

    public ConfirmEmailRemindService() {
        super(ConfirmEmailRemindService.class);
    }

    public static Function<ConfirmEmailRemindService, Void> cancelReminder() {
        return new CancelReminderAction();
    }

    public static Function<ConfirmEmailRemindService, Void> scheduleReminder(WiperClient2 client) {
        return new ScheduleReminderAction(client);
    }

    public static ServiceHolder<ConfirmEmailRemindService> connect(Context context) {
        return serviceBinder.bind(context);
    }

    public static final class CancelReminderAction implements Function<ConfirmEmailRemindService, Void> {
        @Override
        public final Void apply(ConfirmEmailRemindService service) {
            logger.debug("Confirm email reminder will be canceled");

            // If this service instance has not set a reminder, the same PendingIntent is rebuilt,
            // so an alarm set by an earlier instance is cancelled too.
            if(service.pendingIntent == null) {
                service.pendingIntent = PendingIntent.getBroadcast(service, 1, new Intent(service, ConfirmEmailAlarmReceiver.class), 0);
            }
            // Removes both the pending alarm and any reminder notification already on screen.
            service.alarmManager.get().cancel(service.pendingIntent);
            service.notifier.get().cancel(3);

            return GeneralUtils.nullVoid;
        }
    }

    public static final class ScheduleReminderAction implements Function<ConfirmEmailRemindService, Void> {
        private final WiperClient2 client;

        public ScheduleReminderAction(WiperClient2 client) {
            this.client = client;
        }

        @Override
        public final Void apply(ConfirmEmailRemindService service) {
            WiperApplication app = WiperApplication.getInstance();
            final AppSettings settings = app.storage;

            int setCount;
            // The first time an email appears on the session, the flag is stored and the counter
            // restarts at 1. After that, each call adds one to the stored count: a stored count of
            // 2 gives setCount 3.
            if(!settings.prefs.getBoolean("user_set_email", false) &&
                    StringUtils2.isNotEmpty(client.getSession().getEmail())) {
                settings.putBooleanAsync("user_set_email", true);
                setCount = 1;
            } else {
                setCount = settings.prefs.getInt("confirm_email", 0) + 1;
            }

            long when;
            // A confirmed email or a fourth attempt ends the reminders: when stays 0, and the
            // branch at the end cancels instead of scheduling.
            if(client.getSession().isEmailConfirmed() || setCount > 3) {
                when = 0;   // Cancel
            } else {
                // Attempts 2 and 3 fire setCount - 1 days later, so attempt 2 comes one day later
                // and attempt 3 two days later.
                if (setCount > 1) {
                    int daysAdd = setCount - 1;
                    Calendar today = Calendar.getInstance();
                    Calendar cutoff = Calendar.getInstance();
                    cutoff.set(Calendar.HOUR_OF_DAY, 21);
                    // Before the evening cutoff (e.g. 14:30), the reminder comes at the same clock
                    // time on the later day. Late in the evening (e.g. 22:15), it moves to hour 10
                    // on that day and keeps the minutes (10:15).
                    if (cutoff.after(today)) {
                        // Adding to DAY_OF_WEEK advances the date by whole days, carrying into the
                        // next month or year as needed.
                        today.add(Calendar.DAY_OF_WEEK, daysAdd);
                        when = today.getTimeInMillis();
                    } else {
                        today.add(Calendar.DAY_OF_WEEK, daysAdd);
                        today.set(Calendar.HOUR_OF_DAY, 10);
                        when = today.getTimeInMillis();
                    }
                } else if (client.getSession().isFirstLogin()){
                    when = System.currentTimeMillis() + 10 * 60 * 1000;
                } else {
                    when = System.currentTimeMillis() + 60 * 1000;
                }
            }

            if(when > 0) {
                // The counter is saved only when a reminder is actually set, and the write runs on
                // the app executor.
                app.executor.execute(new SaveSettingTask(settings, "confirm_email", setCount));
                // Same request code and intent as the cancel action, so cancelReminder matches
                // this alarm; setting it again replaces any earlier alarm for the same
                // PendingIntent.
                service.pendingIntent = PendingIntent.getBroadcast(service, 1, new Intent(service, ConfirmEmailAlarmReceiver.class), 0);
                service.alarmManager.get().set(AlarmManager.RTC_WAKEUP, when, service.pendingIntent);
                logger.debug("Confirm email remind set to: {}", Timestamp.ofMillis(when));
            } else {
                // when == 0 goes through the application's cancel path rather than touching the
                // alarm here.
                app.cancelEmailReminder();
            }

            return GeneralUtils.nullVoid;
        }
    }
}
