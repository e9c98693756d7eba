/*
 * Builds a ChatRoom for each RoomState it is applied to, giving every room the same shared stores,
 * APIs, sync source and managers passed in at construction. It implements the raw Guava Function,
 * so it fits anywhere room records are mapped to chats.
 */
package com.ralvera;

import com.google.common.base.Function;
import javax.annotation.Nonnull;

import lombok.NonNull;

public final class RoomChatFactory implements Function {
    @NonNull private final RoomCache2 roomsManager;
    @NonNull private final WiperApiProvider groupChatsApi;
    @NonNull private final RoomMessageFilter roomStatusProvider;
    @NonNull private final AccountManager2 accountController;
    @NonNull private final AttachmentsManager attachments;
    @NonNull private final PlaylistService mediaController;
    @NonNull private final RoomReceiptsSyncManager receiptDeliveryHandler;
    @NonNull private final WiperClientApi clientContext;
    @NonNull private final SyncStateSource roomsSync;

    public RoomChatFactory(@NonNull RoomCache2 roomsManager, @NonNull WiperApiProvider groupChatsApi,
                           @NonNull RoomMessageFilter roomStatusProvider,
                           @NonNull AccountManager2 accountController,
                           @NonNull AttachmentsManager attachments, @NonNull PlaylistService mediaController,
                           @NonNull RoomReceiptsSyncManager receiptDeliveryHandler, @NonNull WiperClientApi clientContext,
                           @NonNull SyncStateSource roomsSync) {
        super();

        this.roomsManager = roomsManager;

        // These explicit checks throw NullPointerException carrying the argument's name for six of
        // the inputs; roomsManager has already been stored above them.
        if (null == groupChatsApi) {
            throw new NullPointerException("groupChatsApi");
        }
        if (null == accountController) {
            throw new NullPointerException("accountController");
        }
        if (null == attachments) {
            throw new NullPointerException("attachments");
        }
        if (null == mediaController) {
            throw new NullPointerException("mediaController");
        }
        if (null == receiptDeliveryHandler) {
            throw new NullPointerException("receiptDeliveryHandler");
        }
        if (null == clientContext) {
            throw new NullPointerException("clientContext");
        }

        this.groupChatsApi = groupChatsApi;
        this.roomStatusProvider = roomStatusProvider;
        this.accountController = accountController;
        this.attachments = attachments;
        this.mediaController = mediaController;
        this.receiptDeliveryHandler = receiptDeliveryHandler;
        this.clientContext = clientContext;
        this.roomsSync = roomsSync;
    }


    @Nonnull
    @Override
    public final Object apply(@Nonnull Object input) {
        // Input that is not a RoomState fails here with ClassCastException. Each call creates a
        // new ChatRoom, which starts its own message-list refresh, so applying the same RoomState
        // twice yields two separate chats with separate listeners.
        RoomState room = (RoomState) input;
        return new ChatRoom(room, roomsManager, groupChatsApi,
                roomStatusProvider, accountController, attachments, mediaController, receiptDeliveryHandler, clientContext, roomsSync);
    }
}
