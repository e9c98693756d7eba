package com.ralvera;

import com.google.common.base.Supplier;

/**
 * A one-to-one chat whose messages stay in the history.
 */
public final class DirectChat extends Chat2 {

    public DirectChat(WiperClientApi context,
            AttachmentsManager attachments,
            ContactsManager contacts,
            PlaylistService media,
            ReceiptSyncManager receiptHandler,
            AccountId localUser,
            AccountId contact,
            String chatId,
            Supplier<ChatHistory> streamSupplier,
            WipedChatsManager chatStateStorage) {
        super(context, attachments, contacts, media, receiptHandler, localUser, contact, chatId, streamSupplier, chatStateStorage);
    }

    @Override
    public boolean isWhisper() {
        return false;
    }
}
