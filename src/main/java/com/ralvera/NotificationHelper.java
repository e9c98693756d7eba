package com.ralvera;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the music player service needs to show its foreground notification: the builder, the
 * intent that opens the player screen, PendingIntents that send player commands back to the
 * service, and an executor for the thumbnail download.
 */
public final class NotificationHelper {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationHelper.class);

    public final Context context;
    public final NotificationSupport.Builder builder;
    public final Executor executor;
    public PendingIntent contentIntent;

    public NotificationHelper(Context context) {
        this(context, WiperApplication.getInstance().executor);
    }

    public NotificationHelper(Context context, Executor executor) {
        this.context = Preconditions.checkNotNull(context);
        this.executor = Preconditions.checkNotNull(executor);
        this.builder = new NotificationSupport.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true);
    }

    /**
     * A PendingIntent that starts MediaPlayerService with the given action (a PlayerCommand
     * action); each action gets its own PendingIntent because the actions differ.
     */
    public PendingIntent commandIntent(String action) {
        final Intent intent = new Intent(context, MediaPlayerService.class).setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Downloads the track thumbnail and puts it on both layouts of the notification; without a
     * thumbnail, or when the download fails, the notification is returned as it is.
     */
    public final class ThumbnailLoader implements Callable<Notification> {
        private final String url;
        private final Notification notification;

        public ThumbnailLoader(String url, Notification notification) {
            this.url = url;
            this.notification = Preconditions.checkNotNull(notification);
        }

        @Override
        public Notification call() {
            if (StringUtils2.isEmpty(url)) {
                return notification;
            }
            try {
                final Bitmap thumbnail = WiperApplication.getInstance().imageLoader.load(url).get();
                if (thumbnail != null) {
                    if (notification.contentView != null) {
                        notification.contentView.setImageViewBitmap(R.id.thumbnail, thumbnail);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setImageViewBitmap(R.id.thumbnail, thumbnail);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Thumbnail {} not loaded: {}", url, e.toString());
            }
            return notification;
        }
    }
}
