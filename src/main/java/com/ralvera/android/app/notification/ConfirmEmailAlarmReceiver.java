/*
 * Reacts to the reminder alarm by showing, refreshing or clearing an ongoing notification that
 * asks the user to add or verify an email address. onReceive uses the current session when there
 * is one. Otherwise it waits for the client service to connect, then for the client future, and
 * the shared callback passes the client on. updateEmailNotification then does one of two things.
 * If the email is confirmed, it cancels notification 3 and the reminder. If not, it schedules the
 * next reminder and reposts notification 3 as silent, non-vibrating and ongoing.
 */
package com.ralvera.android.app.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.MainThreadExecutor;
import com.ralvera.OptionalUtils;
import com.ralvera.Preconditions;
import com.ralvera.ServiceHolder;
import com.ralvera.StringUtils2;
import com.ralvera.WiperClient;
import com.ralvera.WiperClient2;
import com.ralvera.WiperLink;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.client.service.WiperClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmEmailAlarmReceiver extends BroadcastReceiver {
    final static Logger logger = LoggerFactory.getLogger(ConfirmEmailAlarmReceiver.class);

    /**
     * Uses the application instance as its context, not the context passed to onReceive, because
     * its callback runs later, once the client future completes.
     */
    private final WiperClientCallback clientCallback = new WiperClientCallback(WiperApplication.getInstance());

    final class WiperClientCallback implements FutureCallback<WiperClient2> {
        private final Context context;

        public WiperClientCallback(Context context) {
            this.context = context;
        }

        @Override
        public final void onSuccess(WiperClient2 result) {
            WiperClient2 client = Preconditions.checkNotNull(result);
            updateEmailNotification(context, client);
        }

        @Override
        public final void onFailure(Throwable throwable) {
            logger.error("failed to get WiperClient, ", throwable);
        }
    }

    private static void updateEmailNotification(Context context, WiperClient2 client) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        WiperApplication app = WiperApplication.getInstance();

        // Once confirmed, notification 3 is cancelled and the reminder alarm is cancelled through the
        // application.
        if(client.getSession().isEmailConfirmed()) {
            notificationManager.cancel(3);
            app.cancelEmailReminder();
        } else {
            // The schedule action runs only when the application's remind-service optional
            // resolves to a service. If it is absent, no next alarm is set on this pass, but the
            // notification below is still posted.
            OptionalUtils.flatten(app.emailRemindService.transform(ServiceHolder.<ConfirmEmailRemindService>getService()))
                         .transform(ConfirmEmailRemindService.scheduleReminder(client));

            // Tapping the notification opens the launcher with the confirm-email link as its data
            // URI.
            Intent confirmIntent = LauncherActivity.createIntent(app, Uri.parse(WiperLink.confirmEmailLink()));

            WiperNotificationInfo info = new WiperNotificationInfo(app.getApplicationContext(), confirmIntent);

            // The reminder is posted quietly: sound and vibration are removed from the defaults
            // that build() turns into flags.
            info.disableSound();
            info.setVibroEnabled(false);

            CharSequence text;
            // With no email on the session, the text asks the user to add one; otherwise it asks
            // them to verify the existing one.
            if(StringUtils2.isEmpty(client.getSession().getEmail())) {
                text = context.getString(R.string.email_add_notification_add);
            } else {
                text = context.getString(R.string.email_add_notification_verify);
            }

            // Ongoing means the user cannot swipe it away; it is removed by cancel(3), either here
            // or in the remind service's cancel action.
            info.builder.setTicker(text)
                           .setContentText(text)
                           .setOngoing(true); // No killing!

            // Reusing id 3 replaces any reminder already showing instead of stacking a second one.
            notificationManager.notify(3, info.build());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("Confirm Email alarm");

        WiperApplication application = WiperApplication.getInstance();

        WiperClient client = application.getCurrentSession();

        // With no live session, the receiver first waits for the client service binding, with the
        // callback run on the main thread. Only then does it request the client future, and
        // clientCallback performs the update.
        if(client == null) {
            logger.debug("Binding to client service to start client...");

            Futures.addCallback(application.clientService.whenConnected(), new FutureCallback<Object>() {
                @Override
                public final void onSuccess(Object result) {
                    Futures.addCallback(WiperClientService.getClientFuture(), clientCallback);
                }

                @Override
                public final void onFailure(Throwable throwable) {
                    logger.error("Failed to bind to client ");
                }
            }, MainThreadExecutor.getInstance());
        } else {
            // The application context is passed, matching the application-level context that the
            // deferred path gives clientCallback.
            updateEmailNotification(context.getApplicationContext(), client);
        }
    }
}
