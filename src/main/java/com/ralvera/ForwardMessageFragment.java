/*
 * Forwards a stored item to the group the user picks. onCreateView reads a ForwardCommand from the
 * fragment arguments, and onGroupSelected turns it into a new message for the chosen chat. A
 * geolocation command copies the location from a stored chat message, and an attachment command
 * wraps a stored attachment as a file. Every outcome that reaches the switch, including failed
 * lookups, becomes a future passed to one shared static callback. The screen then closes and the
 * chosen group chat opens whether or not anything was sent.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.chats.ForwardCommand;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Collections;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardMessageFragment extends SendToGroupFragment implements GroupSelectionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForwardMessageFragment.class);
    /**
     * Static and stateless, so one instance serves every send and holds no reference to a fragment
     * that is finished right after the send starts.
     */
    private static final FutureCallback<RoomMessage> forwardCallback = new ForwardCallback();

    private ForwardCommand forwardCommand;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The command may be absent, and onGroupSelected then logs and sends nothing.
        this.forwardCommand = getArguments().getParcelable("com.ralvera.android.forward.command");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onGroupSelected(RoomChat chat) {
        WiperApplication app = WiperApplication.getInstance();
        WiperClient2 client = app.getCurrentSession();

        if (client == null) {
            LOGGER.error("Failed to forward message, client doesn't exist");
        } else if (this.forwardCommand == null) {
            LOGGER.error("Forward command can not be null");
        } else {
            ForwardCommand command = this.forwardCommand;

            ListenableFuture<RoomMessage> forwardFuture;
            // Every branch sets forwardFuture, so a failed lookup or an unknown type becomes a
            // failed future rather than a thrown exception, and reaches onFailure just like a
            // failed send.
            switch (command.type) {
                case GEOLOCATION:
                    // Both ids arrive as strings in the command; together they locate the stored
                    // chat message.
                    AccountId accountId = AccountId.parse(command.accountId);
                    FlakeId messageId = FlakeId.fromString(command.itemId);

                    final StoredChatMessage message = client.chatManager.findMessage(accountId, messageId);
                    if (message == null) {
                        forwardFuture = Futures.immediateFailedFuture(new IllegalArgumentException("Unable to find chat for account id " +
                                accountId +
                                ", message id " +
                                messageId));

                    } else {
                        final NewMessage.Builder builder = new NewMessage.Builder();
                        // Only the location is copied, so the stored message's other content is
                        // not part of the new message.
                        builder.location = message.getLocation().get();

                        forwardFuture = chat.send(builder.build());
                    }
                    break;

                case ATTACHMENT:
                    FlakeId attachmentId = FlakeId.fromString(command.itemId);
                    final Attachment attachment = client.attachments.getAttachment(attachmentId);

                    if (attachment == null) {
                        forwardFuture = Futures.immediateFailedFuture(new IllegalArgumentException("Unable to find attachment with id "
                                                                                   + attachmentId));
                    } else {
                        // The new message carries exactly one file, built from the stored
                        // attachment and its id.
                        AttachmentFile file = PlaceholderAttachmentFile.create(attachment, attachmentId);

                        final NewMessage.Builder builder = new NewMessage.Builder();
                        builder.attachments = Collections.singletonList(file);

                        forwardFuture = chat.send(builder.build());

                    }
                    break;
                default:
                    forwardFuture = Futures.immediateFailedFuture(new UnsupportedOperationException("There's no command for this forward type "
                                                                                    + command.type));
            }

            // Sending goes on after the screen closes. Exceptions only surface through the shared
            // callback.
            Futures.addCallback(forwardFuture, forwardCallback);
        }
        // The activity is finished before navigating, so the picker closes and the group chat
        // opens in its place.
        getActivity().finish();
        getNavigator().openGroupChat(chat.getID());
    }

    private static final class ForwardCallback implements FutureCallback<RoomMessage> {

        @Override
        public void onSuccess(@Nullable RoomMessage result) {
            // Nothing to do once the message has been forwarded
        }

        @Override
        public void onFailure(Throwable t) {
            LOGGER.error("Failed to forward message {}", GeneralUtils.describeThrowable(t));
            // Every failure, whether a missing item, an unsupported type or a failed send, ends
            // with the connection-lost notice.
            UiUtils.showConnectionLost();
        }
    }

}
