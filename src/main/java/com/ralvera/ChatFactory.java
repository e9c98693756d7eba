package com.ralvera;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

public final class ChatFactory {

    public final WiperClientApi clientContext;
    public final AttachmentsManager attachments;
    public final ContactsManager contactsController;
    public final PlaylistService mediaController;
    public final ReceiptSyncManager receiptDeliveryHandler;
    public final Supplier<ChatHistory> chatTransactionsStorageSupplier;
    public final WipedChatsManager wipedChatHandler;


    public ChatFactory(WiperClientApi app,
            AttachmentsManager attachments,
            ContactsManager controller,
            PlaylistService media,
            ReceiptSyncManager delivery,
            Supplier<ChatHistory> supplier,
            WipedChatsManager wipes) {

        this.clientContext = Preconditions.checkNotNull(app);
        this.attachments = Preconditions.checkNotNull(attachments);
        this.contactsController = Preconditions.checkNotNull(controller);
        this.mediaController = Preconditions.checkNotNull(media);
        this.receiptDeliveryHandler = Preconditions.checkNotNull(delivery);
        this.chatTransactionsStorageSupplier = Preconditions.checkNotNull(supplier);
        this.wipedChatHandler = Preconditions.checkNotNull(wipes);
    }


    public static final class Builder {

        public WiperClientApi clientContext;
        public AttachmentsManager attachments;
        public ContactsManager contactsController;
        public PlaylistService mediaController;
        public ReceiptSyncManager receiptDeliveryHandler;
        public Supplier<ChatHistory> chatTransactionsStorageSupplier;
        public WipedChatsManager wipedChatHandler;

        @Override
        public final String toString() {
            return "ChatFactory.Builder(clientContext=" + clientContext + ", attachments=" + attachments
                    + ", contactsController=" + contactsController + ", mediaController=" + mediaController
                    + ", receiptDeliveryHandler=" + receiptDeliveryHandler + ", chatTransactionsStorageSupplier="
                    + chatTransactionsStorageSupplier + ", wipedChatHandler=" + wipedChatHandler + ")";
        }

    }

}
