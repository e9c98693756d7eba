package com.ralvera.client.chat.impl;

import com.ralvera.AccountId;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.chat.impl.delivery.ReadReceiptDeliveryHandler;
import com.ralvera.client.chat.impl.usual.UsualChat;
import com.ralvera.client.chat.impl.whisper.WhisperChat;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.media.storage.MediaStorage;
import com.ralvera.core.struct.TAccount;

import org.apache.commons.lang3.Validate;

/**
 * Makes the chats of the legacy client: a whisper chat or a usual one with the given opponent,
 * all sharing the client's context, attachments, contacts, media storage and read receipts.
 */
public class ChatFactory {
    private final WiperClientContext clientContext;
    private final Attachments attachments;
    private final ContactsController contactsController;
    private final MediaStorage mediaStorage;
    private final ReadReceiptDeliveryHandler readReceiptDeliveryHandler;

    private ChatFactory(Builder builder) {
        this.clientContext = Validate.notNull(builder.clientContext);
        this.attachments = Validate.notNull(builder.attachments);
        this.contactsController = Validate.notNull(builder.contactsController);
        this.mediaStorage = Validate.notNull(builder.mediaStorage);
        this.readReceiptDeliveryHandler = Validate.notNull(builder.readReceiptDeliveryHandler);
    }

    public static Builder builder() {
        return new Builder();
    }

    public AbstractChat createChat(TAccount opponent, AccountId myID, boolean whisper) {
        return whisper
                ? new WhisperChat(clientContext, attachments, contactsController, mediaStorage,
                        readReceiptDeliveryHandler, opponent.getID(), opponent.getJID(), myID)
                : new UsualChat(clientContext, attachments, contactsController, mediaStorage,
                        readReceiptDeliveryHandler, opponent.getID(), opponent.getJID(), myID);
    }

    public static class Builder {
        private WiperClientContext clientContext;
        private Attachments attachments;
        private ContactsController contactsController;
        private MediaStorage mediaStorage;
        private ReadReceiptDeliveryHandler readReceiptDeliveryHandler;

        private Builder() {
        }

        public Builder setClientContext(WiperClientContext clientContext) {
            this.clientContext = clientContext;
            return this;
        }

        public Builder setAttachments(Attachments attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder setContactsController(ContactsController contactsController) {
            this.contactsController = contactsController;
            return this;
        }

        public Builder setMediaStorage(MediaStorage mediaStorage) {
            this.mediaStorage = mediaStorage;
            return this;
        }

        public Builder setReadReceiptDeliveryHandler(ReadReceiptDeliveryHandler readReceiptDeliveryHandler) {
            this.readReceiptDeliveryHandler = readReceiptDeliveryHandler;
            return this;
        }

        public ChatFactory build() {
            return new ChatFactory(this);
        }
    }
}
