/*
 * Handles the result of binding to the notification service. On success it requests an automatic
 * client connection; once connected, it shows the GCM notification through
 * WiperNotificationService when the type is not UserCallingYou and the user and room lookups pass
 * their checks. Every path releases the Releasable exactly once: at once when binding or
 * connecting fails, and sixty seconds after a successful connection.
 */
package com.ralvera.android.app.notification;

import com.google.common.base.Optional;
import com.ralvera.Contact;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.Releasable;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.android.client.service.WiperClientService;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class ConnectCallback implements FutureCallback {
    final WiperNotificationService service;
    final GCMNotification notification;
    final Releasable releasable;
    final WiperApplication application;

    public ConnectCallback(final WiperNotificationService service, final GCMNotification notification, final Releasable releasable, WiperApplication application) {
        this.service = service;
        this.notification = notification;
        this.releasable = releasable;
        this.application = application;
    }

    @Override
    public final void onSuccess(Object ignored) {
        final FutureCallback<WiperClient> callback = new FutureCallback<WiperClient>() {
            @Override
            public void onSuccess(WiperClient ps) {
                WiperNotificationService.LOG.debug("Connected, will show notification shortly... Notification was: {}", notification);

                // Show the notification only if its user and room are still known
                final Optional<Contact> user = WiperNotificationService.findUser(service.account, Optional.fromNullable(notification.userId));
                final Optional<RoomChat> room = WiperNotificationService.findRoom(service.account, Optional.fromNullable(notification.roomId));

                // UserCallingYou is never shown from here, whatever the lookups return. Every
                // other type needs both hasValidUser and hasValidRoom to be true.
                if (notification.type != GCMNotification.Type.UserCallingYou && WiperNotificationService.hasValidUser(user) && WiperNotificationService.hasValidRoom(room)) {
                    service.showNotification(notification.type, notification.getUserOrRoomId(), notification.getChatOrRoomMessageId(), notification.message);
                }

                // The release is delayed 60 seconds (60000 ms after conversion) on the connected
                // client's scheduler, while both failure paths release immediately.
                ps.scheduler.getExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        releasable.release();
                    }
                }, TimeUnit.SECONDS.toMillis(60), TimeUnit.MILLISECONDS);
            }

            @Override
            public void onFailure(@Nonnull Throwable t) {
                WiperNotificationService.LOG.debug("Failed to autoconnect, can't show call notification. Error: {}", GeneralUtils.describeThrowable(t));
                releasable.release();
            }
        };
        // The connection result is delivered on the application's executor, not on the thread that
        // completed the binding future.
        Futures.addCallback(WiperClientService.autoConnect(), callback, application.getExecutor());
    }

    @Override
    public final void onFailure(@Nonnull Throwable t) {
        WiperNotificationService.LOG.debug("Failed to bind to service, can't show call notification. Error: {}", GeneralUtils.describeThrowable(t));
        this.releasable.release();
    }

}
