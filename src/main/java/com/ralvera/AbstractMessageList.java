/*
 * Holds a conversation's persisted messages in the order MessageIdComparator defines and keeps
 * their delivery and read status consistent. updateReadStatusUpTo raises one message and every
 * earlier message from the same sender, and addAll passes each incoming batch through the
 * attachment store, the transaction history and status reconciliation with copies already held
 * before storing it. updateReadStatusUpTo and forEachPreviousMessage do their work on the
 * inherited dispatcher. loaded completes with the first restore from storage.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public abstract class AbstractMessageList extends PersistentStore {
    
    private static final MessageIdComparator ORDERING_PLACEHOLDER = new MessageIdComparator();
    /**
     * Also returned by ordering(); addAll sorts stored pairs with it.
     */
    private static final Ordering<PersistentChatMessage> MESSAGE_ORDERING = Ordering.from(ORDERING_PLACEHOLDER);
    
    private final ObservableValue<AbstractMessageList> observers = new ObservableValue<>(this);
    private final AttachmentRepository attachmentStore;
    private final Supplier<ChatHistory> attachmentCache;
    /**
     * Completes with the outcome of restore(); a later restore cannot change it, because a
     * SettableFuture accepts only its first setFuture.
     */
    private final SettableFuture<Void> loaded = SettableFuture.create();
    
    
    public AbstractMessageList(AsyncPersister<PersistentChatMessage> storage, AttachmentRepository attachmentStore,
            Supplier<ChatHistory> attachmentCache) {
        
        super(storage);
        this.attachmentStore = Checks.checkNotNull(attachmentStore);
        this.attachmentCache = Checks.checkNotNull(attachmentCache);
    }
        
    /**
     * Returns absent when messageId is not in the list, true when at least one message was raised
     * and false when none needed it. Example: items [A1, B1, A2, A3] with messageId naming A2: the
     * first three items are taken, A1 and A2 survive the sender filter, and those canUpdateStatus
     * accepts for isAtLeast are raised; A3 is untouched. Listeners hear of it only when something
     * changed and notify is true.
     */
    public final Optional<Boolean> updateReadStatusUpTo(final FlakeId messageId,
            final MessageDeliveryStatus isAtLeast, boolean notify) {
        
        final Optional<Boolean> isUpdated = dispatcher.call(new ValueSupplier<Optional<Boolean>>() {
            @Override
            public final Optional<Boolean> compute() {
                final PersistentChatMessage message = (PersistentChatMessage) AbstractMessageList.this.get(messageId);
                
                Optional<Boolean> isUpdated;
                
                int messageIndex = indexOf(message);
                if (messageIndex == -1) {
                    isUpdated = Optional.absent();
                } else {
                    PersistentChatMessage item = (PersistentChatMessage) getAt(messageIndex);
                    // messages up to and including the given one from the same sender
                    List<PersistentChatMessage> messages = ImmutableList.copyOf(
                            FluentIterable.from(items).limit(messageIndex + 1)
                            .filter(PersistentChatMessage.isFrom(item.getFrom()))
                            .filter(PersistentChatMessage.canUpdateStatus(isAtLeast))
                            .transform(PersistentChatMessage.updateStatus(isAtLeast)));
                    
                    // This is the overridden addAll, so the raised copies go through the same
                    // attachment, transaction and status handling as any incoming batch before
                    // reaching the store.
                    addAll(messages);
                    isUpdated = Optional.of(!messages.isEmpty());
                }
                
                return isUpdated;
            }
        });
        
        if (isUpdated.or(false) && notify) {
            notifyObservers();
        }
        
        return isUpdated;
    }
    
    @Nullable
    public final PersistentChatMessage getMessageByID(FlakeId messageID) {
        return (PersistentChatMessage) get(messageID);
    }
    
    /**
     * Walks items from the last element toward the first, handing each to callback until it
     * returns false or the list runs out; runs on the dispatcher.
     */
    public final void forEachPreviousMessage(final Predicate<PersistentChatMessage> callback) {
        dispatcher.run(new Runnable() {
            @Override
            public final void run() {
                ListIterator<PersistentChatMessage> iterator = items.listIterator(size());
                
                while (iterator.hasPrevious() && callback.apply(iterator.previous()));
            }
        });
    }
    
    public final ListenableFuture<Void> getLoadedFuture() {
        return loaded;
    }

    @Override
    public final ListenableFuture<Void> restore() {
        final ListenableFuture<Void> restored = super.restore();
        loaded.setFuture(restored);
        return restored;
    }

    protected abstract void onMessageAdded(PersistentChatMessage message);
    
    /**
     * Steps run in this order: attachments go to attachmentStore, transactions are expanded into
     * ChatHistory, incoming messages already held are compared with their stored copies, and only
     * then does super.addAll store the batch.
     */
    @Override
    public final void addAll(Iterable messages) {
        // Every attachment of every incoming message is added, including those of messages already
        // stored.
        Iterable attachments = CollectionUtils.concat(CollectionUtils.transform(messages, PersistentChatMessage.getAttachments));
        attachmentStore.addAll(attachments);
        
        Iterable persistentTransactions = CollectionUtils.concat(CollectionUtils.transform(
                CollectionUtils2.zip(messages, CollectionUtils.filter(
                        CollectionUtils.transform(messages, ChatMessage.getTransactions), Predicates.notNull())),
                Functional.pairwise(Functional.expand(PersistentChatMessage.toPersistentTransaction))));
        
        // Pairs messages with their non-null transaction collections and expands each pair with
        // toPersistentTransaction before adding the results to the ChatHistory attachmentCache
        // currently supplies.
        attachmentCache.get().addAll(persistentTransactions);
        
        // pairs of (incoming message, already stored message), newest first
        ImmutableList conclusiveMessages = FluentIterable.from(CollectionUtils2.zip(messages,
                        CollectionUtils.transform(messages, Functional.chain(PersistentChatMessage.getID, optionalLookup))))
                .filter(Predicates.compose(OptionalUtils.isPresentPredicate, Functional.right()))
                .transform(Functional.mapBoth(Functions.identity(), Functional.unwrap()))
                .toSortedList(MESSAGE_ORDERING.onResultOf(Functional.left()).reverse());

        Predicate isRead = Predicates.compose(Predicates.equalTo(MessageDeliveryStatus.read), PersistentChatMessage.getStatus);
        Predicate isNotRead = Predicates.not(isRead);
        
        Iterator readMessages = FluentIterable.from(conclusiveMessages)
                .transform(Functional.left())
                .filter(isRead).iterator();
        // conclusiveMessages runs newest first, so the first read incoming message found is the
        // newest; raising it to read also raises every earlier message from the same sender,
        // without notifying.
        Optional<FlakeId> lastReadId = (readMessages.hasNext() ? Optional.of((PersistentChatMessage) readMessages.next()) : Optional.<PersistentChatMessage>absent())
                .transform(PersistentChatMessage.getID);
        
        if (lastReadId.isPresent()) {
            updateReadStatusUpTo(lastReadId.get(), MessageDeliveryStatus.read, false);
        }
        
        Predicate isDelivered = Predicates.compose(Predicates.equalTo(MessageDeliveryStatus.received),
                PersistentChatMessage.getStatus);
        Predicate storedIsDelivered = Predicates.compose(isDelivered, Functional.right());
        // only copies below received are lifted: one already read stays read
        Predicate isNotDelivered = Predicates.compose(PersistentChatMessage.canUpdateStatus(MessageDeliveryStatus.received), Functional.left());
        
        // Takes the newest incoming message whose stored copy is already received while it is
        // still below received; it is raised to received, the change runs back through its
        // sender's earlier messages, and onMessageAdded is told of the raised message.
        Optional replyToUpdate = CollectionUtils2.firstOrAbsent(ImmutableList.copyOf(FluentIterable.from(conclusiveMessages)
                .filter(storedIsDelivered)
                .filter(isNotDelivered)
                .transform(Functional.left())
                .transform(PersistentChatMessage.updateStatus(MessageDeliveryStatus.received))));
        
        if (replyToUpdate.isPresent()) {
            updateReadStatusUpTo(((PersistentChatMessage) replyToUpdate.get()).getID(), MessageDeliveryStatus.received, false);
            onMessageAdded((PersistentChatMessage) replyToUpdate.get());
        }
        
        
        // Same for read: the newest incoming message that is not read while its stored copy is
        // gets raised to read along with its sender's earlier messages, and onMessageAdded is
        // told.
        Predicate storedIsRead = Predicates.compose(isRead, Functional.right());
        Predicate incomingIsNotRead = Predicates.compose(isNotRead, Functional.left());
        
        Optional replyToMarkRead = CollectionUtils2.firstOrAbsent(ImmutableList.copyOf(FluentIterable.from(conclusiveMessages)
                .filter(storedIsRead)
                .filter(incomingIsNotRead)
                .transform(Functional.left())
                .transform(PersistentChatMessage.updateStatus(MessageDeliveryStatus.read))));
        
        if (replyToMarkRead.isPresent()) {
            updateReadStatusUpTo(((PersistentChatMessage) replyToMarkRead.get()).getID(), MessageDeliveryStatus.read, false);
            onMessageAdded((PersistentChatMessage) replyToMarkRead.get());
        }

        
        // The batch is stored as passed in, after the status updates above have already been
        // written.
        super.addAll(messages);
    }
    
    @Override
    public boolean addObserver(Observer observer) {
        return observers.addObserver(observer);
    }
    
    @Nullable
    public final Identifiable getMessage(Object id) {
        return getMessageByID((FlakeId) id);
    }
    
    @Override
    public final void clear() {
        super.clear();
    }
    
    /** The newest message the account sent in this conversation (by server id). */
    public final Optional<PersistentChatMessage> findLastMessage(final AccountId from) {
        // Ordering.max throws on an empty list, so an account with no messages here gets absent
        // before max is reached.
        final List<PersistentChatMessage> sent = ImmutableList.copyOf(CollectionUtils.filter(items,
                Predicates.compose(Predicates.equalTo(from), PersistentChatMessage.getFrom)));
        return sent.isEmpty() ? Optional.<PersistentChatMessage>absent()
                : Optional.of(PersistentChatMessage.orderByID.max(sent));
    }

    @Override
    public final Ordering<PersistentChatMessage> ordering() {
        return MESSAGE_ORDERING;
    }
    
    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }
    
    @Override
    public boolean removeObserver(Observer observer) {
        return observers.removeObserver(observer);
    }

}
