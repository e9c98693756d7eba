package com.ralvera;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * The notification builder of the music player service: a NotificationCompat.Builder whose
 * collapsed layout and content intent are public fields, set on the fields before build().
 */
public final class NotificationSupport {

    private NotificationSupport() {
    }

    public static final class Builder {
        private final NotificationCompat.Builder delegate;
        /**
         * Carries the collapsed layout (contentView) into build(); its other fields are not read.
         */
        public final Notification notification = new Notification();
        public PendingIntent contentIntent;

        public Builder(Context context) {
            delegate = new NotificationCompat.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            delegate.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            delegate.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            delegate.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            delegate.setOngoing(ongoing);
            return this;
        }

        public Notification build() {
            delegate.setContentIntent(contentIntent);
            if (notification.contentView != null) {
                delegate.setContent(notification.contentView);
            }
            return delegate.build();
        }
    }
}
