package com.ralvera;

public final class ChatFactory {

    public final WiperClientApi clientContext;
    public final AttachmentsManager attachments;
    public final ContactsManager contactsController;
    public final PlaylistService mediaController;
    public final ReceiptSyncManager receiptDeliveryHandler;
    public final awz<ChatHistory> chatTransactionsStorageSupplier;
    public final WipedChatsManager wipedChatHandler;


    public ChatFactory(WiperClientApi app,
            AttachmentsManager attachments,
            ContactsManager controller,
            PlaylistService media,
            ReceiptSyncManager delivery,
            awz<ChatHistory> supplier,
            WipedChatsManager wipes) {

        this.clientContext = drx.a(app);
        this.attachments = drx.a(attachments);
        this.contactsController = drx.a(controller);
        this.mediaController = drx.a(media);
        this.receiptDeliveryHandler = drx.a(delivery);
        this.chatTransactionsStorageSupplier = drx.a(supplier);
        this.wipedChatHandler = drx.a(wipes);
    }


    public static final class Builder {

        public WiperClientApi clientContext;
        public AttachmentsManager attachments;
        public ContactsManager contactsController;
        public PlaylistService mediaController;
        public ReceiptSyncManager receiptDeliveryHandler;
        public awz<ChatHistory> chatTransactionsStorageSupplier;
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
