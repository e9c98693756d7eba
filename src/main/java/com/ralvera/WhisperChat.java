package com.ralvera;

import com.google.common.base.Supplier;

/**
 * A whisper chat: its messages expire and either side can wipe it.
 */
public final class WhisperChat extends Chat2 {

    public WhisperChat(WiperClientApi context,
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
        return true;
    }
}
