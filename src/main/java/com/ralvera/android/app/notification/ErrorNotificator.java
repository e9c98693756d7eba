/*
 * Posts error notifications with a fixed title and a caller-given message, which can open an
 * activity or a service when tapped. Each showError call builds a new notification and adds
 * features according to the SDK level. It posts under the next id from 10 upward, so earlier
 * errors stay visible. ComponentType chooses between an activity and a service PendingIntent by
 * loading the intent's target class, and falls back to an activity when that fails.
 */
package com.ralvera.android.app.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.common.base.Optional;
import com.ralvera.AndroidHelpers;
import com.ralvera.Exceptions;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class for showing errors to user
 */
public class ErrorNotificator {
    private static final Logger logger = LoggerFactory.getLogger(ErrorNotificator.class);

    private final Context context;
    private final int baseId;
    /**
     * Offset added to baseId; starts at 0, grows by one per posted error and is never reset.
     */
    private int nextId;

    public ErrorNotificator(Context context) {
        this.context = context;
        this.baseId  = 10;
    }

    public final void showError(String error, Optional<Intent> errorIntent) {
        final CharSequence contentTitle = context.getString(R.string.notification_title);

        final Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(contentTitle);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        int sdk = AndroidHelpers.getSdkVersion();
        if(sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the large icon set above is cleared and the notification gets the
            // app tint colour instead.
            builder.setLargeIcon((Bitmap) null);
            builder.setColor(context.getResources().getColor(R.color.wiper_aqua));
            builder.setCategory(Notification.CATEGORY_ERROR); // android-L only
        }

        if(sdk >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Keeps the notification on this device instead of bridging it to paired devices.
            builder.setLocalOnly(true);               // Android Wear only
        }

        if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            logger.debug("Enabled high notifications priority");
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder.setTicker(error).setContentText(error);

        if(errorIntent.isPresent()) {
            // An intent whose target cannot be loaded, or is neither an Activity nor a Service, is
            // still wrapped as an activity. With request code 0 and FLAG_UPDATE_CURRENT, intents
            // that differ only in extras share one PendingIntent, which carries the newest extras.
            builder.setContentIntent(ComponentType.detect(errorIntent.get())
                                                  .or(ComponentType.Activity)
                                                  .createPendingIntent(context,0, errorIntent.get(), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: the first call posts id 10 and the second posts id 11.
        notificationManager.notify(baseId + nextId++, builder.getNotification());
    }

    /**
     * Simple utility for creating right "Pending Intent" by intent contents
     */
    enum ComponentType {
        Activity, Service;

        public static Optional<ComponentType> detect(Intent intent) {
            Optional<ComponentType> result;

            try {
                ClassLoader loader = ErrorNotificator.class.getClassLoader();
                // getComponent() is null for an implicit intent; that exception, like a class that
                // cannot be found, lands in the catch and yields absent.
                Class<?> componentClass = loader.loadClass(intent.getComponent().getClassName());
                result = detect(componentClass);
            } catch (Exception e) {
                result = Optional.absent();
            }

            return result;
        }

        public static Optional<ComponentType> detect(Class<?> clazz) {
            if(Activity.class.isAssignableFrom(clazz)) {
                return Optional.of(Activity);
            } else if(Service.class.isAssignableFrom(clazz)) {
                return Optional.of(Service);
            } else {
                // Any other class, such as a BroadcastReceiver, gives absent, and the caller then
                // treats the intent as an activity.
                return Optional.absent();
            }
        }

        public final PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
            switch (this) {
                case Activity: return PendingIntent.getActivity(context, requestCode, intent, flags);
                case Service:  return PendingIntent.getService(context, requestCode, intent, flags);
                default: throw Exceptions.unsupported("STUB!");
            }
        }
    }
}
