/*
 * Renders room service messages as a chat bubble whose text arrives asynchronously. bindView
 * clears the bubble, cancels any formatting still pending for the previous message, starts
 * RoomMessageFormatter.formatMessage for the new one and returns the bubble at once.
 * ServiceTextCallback fills in the text later, but only if the binder still exists and is still
 * bound to the same message. The message field and pendingText are the state shared between
 * binding and the callback.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import android.content.Context;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.chat.cell.ChatBubbleView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessageData;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceMessageViewBinder.class);
    /**
     * Callbacks from every instance run on the application's executor.
     */
    private static final Executor callbackExecutor = WiperApplication.getInstance().getExecutor();

    private final ChatBubbleView bubbleView;
    private RoomMessage message;
    /**
     * Absent until the first bind; it keeps the latest formatting future so that the next bind can
     * cancel it.
     */
    private Optional<ListenableFuture<String>> pendingText = Optional.absent();

    public ServiceMessageViewBinder(Context context) {
        super();

        this.bubbleView = ChatBubbleView.create(context);
    }

    @Override
    protected View bindView(WiperClient2 client, RoomMessage message, int newSize, Object payload) {
        // Cleared first so a reused bubble doesn't show the previous message's text while
        // formatting runs.
        this.bubbleView.setText("");
        this.message = message;

        for (ListenableFuture<String> future : pendingText.asSet()) {
            // cancel(false) doesn't interrupt running work; the cancelled future reaches onFailure
            // with a CancellationException, which is not logged.
            future.cancel(false);
        }

        // A user-updated payload that isn't about the current session's user, or whose role isn't
        // admin, only triggers a warning; it is still formatted and shown.
        if (this.message.getPayloadType() == TRoomMessageData.Type.room_user_updated) {
            TRoomMessageData userUpdate = this.message.getPayload();
            if (!Objects.equal(client.getSession().getId(), userUpdate.memberID) || userUpdate.memberRole != TRoom.Role.admin) {
                ServiceMessageViewBinder.LOGGER.warn("promoted message for not current user or user is not admin");
            }
        }

        ListenableFuture<String> textFuture = RoomMessageFormatter.formatMessage(client, message);
        this.pendingText = Optional.of(textFuture);

        Futures.addCallback(textFuture, new ServiceTextCallback(ServiceMessageViewBinder.this, this.message), callbackExecutor);

        return this.bubbleView;
    }

    static final class ServiceTextCallback implements FutureCallback<String> {
        /**
         * Weak, so a pending future doesn't keep a discarded binder and its bubble alive.
         */
        private final WeakReference<ServiceMessageViewBinder> viewRef;
        private final RoomMessage message;

        public ServiceTextCallback(ServiceMessageViewBinder view, RoomMessage message) {
            super();
            this.viewRef = new WeakReference<>(view);
            this.message = message;
        }

        @Override
        public void onSuccess(@Nonnull String text) {
            // The view may have been rebound to another message meanwhile; only show text for the one requested
            for (ServiceMessageViewBinder view : OptionalUtils.fromReference(this.viewRef).asSet()) {
                // message was captured at bind time; once a later bind changes view.message, this
                // late result is dropped.
                if (Objects.equal(view.message, message)) {
                    view.bubbleView.setText(text);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            if (!(t instanceof CancellationException)) {
                ServiceMessageViewBinder.LOGGER.error("Unable to get formatted service message for room message {}. {}", this.message, GeneralUtils.describeThrowable(t));
            }
        }

    }

    @Override
    protected View getMessageView() {
        return this.bubbleView;
    }

    @Override
    public GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.ServiceViewBinder;
    }

}
