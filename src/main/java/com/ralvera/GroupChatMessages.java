package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.core.struct.TRoomMessageData;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the cached room history, the unsent local messages, the delivery receipts and the inbox
 * and outbox playlists of one room in step. Positions 0 up to size() - 1 cover the cached messages
 * first, then the local ones.
 */
public abstract class GroupChatMessages extends HistoryFetchable {
    private static final Logger log = LoggerFactory.getLogger(GroupChatMessages.class);

    private static final Predicate<FullAttachment> attachmentFilter = new ValidAttachmentPredicate();

    protected final Function<TRoomMessage, RoomMessage> toProxy = new Function<TRoomMessage, RoomMessage>() {
        @Override
        public RoomMessage apply(@Nonnull final TRoomMessage input) {
            return new RoomMessageProxy(input);
        }
    };

    private final Function<TRoomMessage, RoomMessage> toRoomMessage = new Function<TRoomMessage, RoomMessage>() {
        @Override
        public RoomMessage apply(@Nonnull final TRoomMessage input) {
            return toRoomMessage(input);
        }
    };

    private final Function<TRoomMessage, PlaylistType> playlistTypeOf = new Function<TRoomMessage, PlaylistType>() {
        @Override
        public PlaylistType apply(final TRoomMessage input) {
            // A message counts as outbox when the user context reports it as the user's own, and
            // as inbox otherwise. This decides which playlist its music is written to.
            return userContext.isOwnMessage(input) ? PlaylistType.outbox : PlaylistType.inbox;
        }
    };

    private final FlakeId roomId;
    private final RoomReceiptsSyncManager deliveries;

    final RoomMessageFilter userContext;
    protected final CachedRoomMessages messageList;
    protected final AttachmentsManager attachments;
    protected final LocalMessageStore localStore;

    private final PlaylistService playlists;
    private final WiperApiProvider service;
    private final Predicate<TRoomMessage> hiddenFilter;
    private final Function<FullAttachment, FullAttachment> attachmentMapper;

    private final MessageListFunction historyPager;

    public GroupChatMessages (final WiperClientApi source, final AttachmentsManager attachments, final PlaylistService playlists,
                              final WiperApiProvider service, final RoomReceiptsSyncManager deliveries,
                              final RoomMessageFilter userContext, final FlakeId roomId) {
        super(source);

        this.roomId = Preconditions.checkNotNull(roomId);
        this.deliveries = Preconditions.checkNotNull(deliveries);
        this.attachments = Preconditions.checkNotNull(attachments);
        this.playlists = Preconditions.checkNotNull(playlists);
        this.service = Preconditions.checkNotNull(service);
        this.userContext = Preconditions.checkNotNull(userContext);
        this.messageList = new RestoringMessages(source.getClientStore());
        // The inverse of ownMessagePredicate, so own messages are neither shown nor counted when
        // acknowledging.
        this.hiddenFilter = Predicates.not(userContext.ownMessagePredicate);
        this.attachmentMapper = new AttachmentRefreshFunction(attachments);
        this.localStore = new LocalMessageStore(source, attachments, roomId, service, userContext);
        // History pages pass through addMessagesAndNotify with acknowledge false, so fetched
        // history does not fire onMessageReceived.
        this.historyPager = new MessageListFunction() {
            @Override
            protected void onMessages(final List<TRoomMessage> result) {
                addMessagesAndNotify(result, false);
            }
        };
    }

    /**
     * Requests room messages starting at the given message and passes the result to the history pager
     * @param borderId ID of the message the request starts from.
     * @param offset Offset of items.
     * @param limit Limit of items to fetch.
     * @return Borders of these messages.
     */
    private ListenableFuture<SelectRoomMessagesMessages.SelectRoomMessagesResult> fetchMessages (final RoomMessageId borderId, final int offset, final int limit) {
        // The history pager runs on the source executor once the request completes, so fetched
        // messages are stored and acknowledged there rather than on the caller's thread.
        return Futures.transform(service.getConnection().executeRequest(new SelectRoomMessagesMessages.SelectRoomMessagesRequest(roomId, borderId, offset, limit)), historyPager, source.getCallbackExecutor());
    }

    private static boolean hasInvalidAttachment (final TRoomMessage input) {
        final Optional<FullAttachment> attachment = Optional.fromNullable(input.getAttachment());
        // A message with no attachment never matches, so it is never remapped and never triggers a
        // fetch from here.
        return attachment.isPresent() ? Predicates.not(attachmentFilter).apply(attachment.get()) : false;
    }

    @Override
    protected final RoomMessageId getStartId () {
        // Paging starts from the head of the cache and falls back to getFallbackId() only while
        // the cache is empty.
        return messageList.head().transform(TRoomMessage.getID).or(Optional.fromNullable(getFallbackId())).orNull();
    }

    @Override
    protected final RoomMessageId getHeldOlderThan (final Object id) {
        RoomMessageId held = null;
        for (TRoomMessage message : messageList.getAll()) {
            held = compare(message.getID(), id) < 0 ? message.getID() : held;
        }
        return held;
    }

    @Override
    protected final ListenableFuture<? extends AbstractFetchable.Borders<?>> fetchHistory (Object borderId, int offset, int limit) {
        // The cast holds only if the caller passes a RoomMessageId as the border.
        return fetchMessages((RoomMessageId) borderId, offset, limit);
    }

    /**
     * @return ID used when no cached message is available
     */
    protected abstract RoomMessageId getFallbackId ();

    /**
     * Adds messages to room messages and sends notifications
     * @param newMessages Messages that will appended to messages store
     * @param acknowledge {@code true} means that {@link #onMessageReceived} will be called on the messages that are not the user's own (isIncoming false),
     *                                {@code false} means no-op.
     */
    public final void addMessagesAndNotify (final Iterable<TRoomMessage> newMessages, boolean acknowledge) {
        // set room ids
        final Iterable<TRoomMessage> filtered = Iterables.transform(newMessages, new TRoomMessage.RoomIDUpdater(roomId));

        // acknowledge
        acknowledgeReceived(filtered);

        // sync playlists with music messages
        for (Map.Entry<PlaylistType, List<TRoomMessage>> entry : CollectionUtils2.groupBy(Iterables.filter(filtered, TRoomMessage.hasMusic), playlistTypeOf).entrySet()) {
            // The music of this batch is added to the playlist of its type. A type with no
            // music messages in the batch has no group, so its playlist stays as it was.
            playlists.addTracks(entry.getKey(), ImmutableSet.copyOf(Optional.presentInstances(FluentIterable.from(entry.getValue()).transform(TRoomMessage.getMusic))));
        }

        // Messages are filtered lazily, so this walks newMessages again, and the room ID is set on
        // each one again.
        if (acknowledge) {
            for (RoomMessage message : Iterables.transform(filtered, toRoomMessage)) {
                if (!message.isIncoming()) {
                    onMessageReceived(message);
                }
            }
        }
    }

    /**
     * Called when a sent message has been stored locally
     * @param data Message data
     */
    protected abstract void onMessageSent(RoomMessage data);

    protected abstract void onRawMessageReceived(TRoomMessage message);

    protected ListenableFuture<Void> updateDeliveryStatus (final RoomMessageId messageId, final MessageDeliveryStatus status) {
        RoomReceipt receipt = new RoomReceipt(roomId, messageId, status, Timestamp.ofMillis(source.getServerClock().getServerTime()));
        // The receipt is queued before sending, so it stays recorded even if the send fails.
        return deliveries.send(receipt);
    }

    /**
     * Send message to room
     *
     * @param data Message data
     */
    public ListenableFuture<RoomMessage> send (final NewMessage data) {
        return Futures.transformAsync(localStore.send(data), new AsyncFunction<Pair<RoomMessage, ListenableFuture<TRoomMessage>>, RoomMessage>() {
            @Override
            public ListenableFuture<RoomMessage> apply(@Nonnull final Pair<RoomMessage, ListenableFuture<TRoomMessage>> input) {
                // The local copy is reported before the server confirms it. The confirmation below
                // is matched to it by local ID.
                onMessageSent(input.getLeft());
                // The sender already took the confirmed message out of the local store and added it
                // to the room's messages (onMessageReady).
                return Futures.transform(input.getRight(), new Function<TRoomMessage, RoomMessage>() {
                    @Override
                    public RoomMessage apply(final TRoomMessage message) {
                        return new RoomMessageProxy(message);
                    }
                });
            }
        });
    }

    public final RoomMessage getMessage (final RoomMessageId id) {
        return toRoomMessage(messageList.findById(id));
    }

    public final RoomMessage getMessageByLocalId(String id) {
        final ChatRoomMessages.OutgoingMessage pending = localStore.store.get(id);
        return pending == null ? null : ChatRoomMessages.RoomMessageAdapter.of(pending);
    }

    public final RoomMessage getItem (final int position) {
        return getMessageAt(position);
    }

    public final RoomMessage getMessageAt (final int position) {
        int cached = messageList.size();

        // Cached messages come first. For example, with 10 cached messages, position 12 reads
        // local message 2.
        if (position < cached) {
            return toRoomMessage(messageList.getAt(position));
        } else {
            return ChatRoomMessages.RoomMessageAdapter.of(localStore.store.getAt(position - cached));
        }
    }

    public void setDeliveryStatus (final RoomMessageId messageId, final MessageDeliveryStatus status) {
        messageList.setDeliveryStatus(messageId, status);
    }

    protected void addMessages (final Iterable<TRoomMessage> newMessages) {
        messageList.addAll(newMessages);
    }

    protected abstract void onMessageReceived(RoomMessage data);

    public final void markRead (final RoomMessageId messageId) {
        updateDeliveryStatus(messageId, MessageDeliveryStatus.read);
    }

    protected void onRoomSwitched (final AccountId newUser, final RoomMessageId startId) {
        // The result of this comparison is ignored.
        ObjectUtils.equals(newUser, userContext.accountInfo.getOrganization());

        // Listeners are notified before the cache is reset to startId and the local store reloads.
        onHistoryCleared();
        messageList.resetTo(startId, true);
        localStore.refresh();
    }

    /**
     * Acknowledge messages by sending status update upstream
     * @param messages Messages for status update
     */
    protected final void acknowledgeReceived (final Iterable<TRoomMessage> messages) {
        // Every message is stored with the room's id, including own messages. Only the receipt skips them.
        addMessages(Iterables.transform(messages, new TRoomMessage.RoomIDUpdater(roomId)));

        // upcast range to maximum message
        for (TRoomMessage last : Optional.fromNullable(CollectionUtils2.max(Iterables.filter(messages, hiddenFilter),
                TRoomMessage.orderByID)).asSet()) {
            updateDeliveryStatus(last.getID(), MessageDeliveryStatus.received);
        }
    }

    protected final RoomMessage toRoomMessage (final TRoomMessage message) {
        // A null message gives null, not a proxy.
        return Optional.fromNullable(message).transform(toProxy).orNull();
    }

    /**
     * Wipes the room conversation, or clears local messages when nothing is cached
     */
    public final ListenableFuture<Void> drain () {
        ListenableFuture<Void> result;
        Optional<TRoomMessage> firstMessage = messageList.head();

        if (firstMessage.isPresent()) {
            final RoomMessageId id = firstMessage.get().getID();

            // The wipe starts at the head message. The wipe event is then handled on the main
            // executor, and the room is reset to that head before the event itself is stored.
            result = Futures.transform(Futures.transform(service.getConnection().executeRequest(new WipeRoomConversation.WipeRoomConversationRequest(roomId, id)),
                    WipeRoomConversation.WipeRoomConversationResult.getWipeEvent, service.session.getCallbackExecutor()),
                    new Function<TRoomMessage, Void>() {
                @Override
                public Void apply(@Nonnull TRoomMessage input) {
                    reset();
                    onRoomSwitched(userContext.accountInfo.getOrganization(), id);
                    addMessages(Collections.singleton(input));
                    return GeneralUtils.nullVoid;
                }
            });
        } else if (localStore.store.size() > 0) {
            onHistoryCleared();
            localStore.refresh();
            result = Futures.immediateFuture(GeneralUtils.nullVoid);
        } else {
            result = Futures.empty();
        }

        return result;
    }

    /**
     * @return Head of the cached messages as a room message
     */
    public Optional<RoomMessage> peek () {
        return messageList.head().transform(toProxy);
    }

    /** Messages of the room: the server's, then the ones still being sent. */
    public final int getItemCount () {
        int raw = messageList.size();

        return raw + localStore.store.size();
    }

    public Iterator<RoomMessage> iterator () {
        return new AbstractIterator<RoomMessage>() {
            private int index = 0;

            @Override
            protected RoomMessage computeNext () {
                // size() is read on every step, so messages added or removed while iterating
                // change where the iteration ends.
                if (index < getItemCount()) {
                    RoomMessage result = getMessageAt(index);
                    index++;
                    return result;
                } else {
                    endOfData();
                    return null;
                }
            }
        };
    }

    /** The current user's account id. */
    public final AccountId getSelfId () {
        return userContext.accountInfo.getOrganization();
    }

    /**
     * The server wiped the room's messages up to the one its wipe event names (up to the wipe
     * event itself when it names none); the wipe event stays as the room's only message.
     */
    public final void onWiped (final TRoomMessage wipeEvent) {
        final RoomMessageId upTo = Optional.fromNullable(wipeEvent.getTargetMessageID()).or(wipeEvent.getID());
        reset();
        onRoomSwitched(getSelfId(), upTo);
        addMessages(Collections.singleton(wipeEvent));
    }

    protected final Optional<TRoomMessage> getFirstRawMessage () {
        return messageList.isEmpty() ? Optional.<TRoomMessage>absent() : Optional.of(messageList.getAt(0));
    }

    /** Drops the messages still being sent (their sends are cancelled). */
    public final ListenableFuture<Void> purgeLocalMessages () {
        return localStore.purgeLocalRepository();
    }

    protected abstract void onHistoryCleared();

    public final class LocalMessageStore extends ChatRoomMessages {
        public LocalMessageStore(WiperClientApi source, AttachmentsManager attachments, FlakeId conversationId, WiperApiProvider service, RoomMessageFilter userContext) {
            super(source, attachments, conversationId, service, userContext);
        }

        @Override
        public ProgressFuture<FullAttachment> uploadAttachment(UploadSource upload) {
            return upload.attachToRoom(GroupChatMessages.this.source, userContext.accountInfo.getOrganization(), roomId);
        }

        @Override
        public void onMessageReady(TRoomMessage message) {
            // an attachment not known here is mapped to the local copy
            if (hasInvalidAttachment(message)) {
                message.setAttachment(attachmentMapper.apply(message.getAttachment()));
            }

            // still unknown: the attachment was not picked up, so the server's copy is fetched
            if (hasInvalidAttachment(message) || message.getID() == null) {
                log.debug("Found message which requires us to fetch chat history: {}", message);
                fetchMessages(message.getID(), 0, 1); // fetch the server's copy
            } else {
                log.debug("Got Ideal message: {}", message);
            }

            addMessages(Collections.singleton(message));
            onRawMessageReceived(message);
        }
    }

    final class RestoringMessages extends CachedRoomMessages {
        public RestoringMessages(ClientStore source) {
            // Registers itself as a store listener, so it keeps receiving changes for as long as
            // the store lives.
            super(source.getRoomMessages(roomId), attachments.getRepository());
            source.addListener(this);
        }

        @Override
        protected Predicate<TRoomMessage> createVisibilityFilter() {
            return Predicates.not(hiddenFilter);
        }

        @Override
        public ListenableFuture<Void> restoreMessages() {
            logger.info("trying to restore messages for group chat {}", roomId);

            return super.restoreMessages();
        }
    }

    final class RoomMessageProxy extends AbstractRoomMessageProxy {
        public RoomMessageProxy (final TRoomMessage message) {
            super(message, attachments);
        }

        @Override
        public boolean isIncoming () {
            // True for the user's own messages, the meaning every reader takes (the cells'
            // direction, receipts, notifications), as for a 1:1 chat's messages (Chat2).
            return userContext.isOwnMessage(message);
        }

        @Override
        public TRoomMessageData getPayload () {
            return message.getData();
        }

        @Override
        public String toString () {
            return "GroupChatMessages.RoomMessageProxy(super=" + super.toString() + ")";
        }
    }
}
