package com.ralvera;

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
    private static final Ordering<MessageItem> MESSAGE_ORDERING = Ordering.from(ORDERING_PLACEHOLDER);
    
    private final ObservableValue<AbstractMessageList> observers = new ObservableValue<>(this);
    private final AttachmentRepository attachmentStore;
    private final Supplier<ChatHistory> attachmentCache;
    
    
    public AbstractMessageList(Storage<MessageItem> storage, AttachmentRepository attachmentStore,
            Supplier<ChatHistory> attachmentCache) {
        
        super(storage);
        this.attachmentStore = Checks.checkNotNull(attachmentStore);
        this.attachmentCache = Checks.checkNotNull(attachmentCache);
    }
        
    public final Optional<Boolean> updateReadStatusUpTo(final FlakeId messageId,
            final MessageDeliveryStatus isAtLeast, boolean notify) {
        
        final Optional<Boolean> isUpdated = executor.call(new ValueSupplier<Optional<Boolean>>() {
            @Override
            public final Optional<Boolean> compute() {
                final MessageItem message = (MessageItem) get(messageId);
                
                Optional<Boolean> isUpdated;
                
                int messageIndex = indexOf(message);
                if (messageIndex == -1) {
                    isUpdated = Optional.absent();
                } else {
                    MessageItem item = (MessageItem) itemAt(messageIndex);
                    // messages after the given one from the same sender
                    List<MessageItem> messages = ImmutableList.copyOf(
                            FluentIterable.from(Iterables2.skip(FluentIterable.from(items).iterable, messageIndex + 1))
                            .filter(MessageItem.isFrom(item.getFrom()))
                            .filter(MessageItem.canUpdateStatus(isAtLeast))
                            .transform(MessageItem.updateStatus(isAtLeast)).iterable);
                    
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
    public final MessageItem getMessageByID(FlakeId messageID) {
        List<MessageItem> items = super.loadAll(Collections.singleton(messageID));
        return items.isEmpty() ? null : items.iterator().next();
    }
    
    public final void forEachPreviousMessage(final Predicate<MessageItem> callback) {
        executor.run(new Runnable() {
            @Override
            public final void run() {
                ListIterator<MessageItem> iterator = items.listIterator(size());
                
                while (iterator.hasPrevious() && callback.apply(iterator.previous()));
            }
        });
    }
    
    protected abstract void onMessageAdded(MessageItem message);
    
    @Override
    public final void addAll(Iterable messages) {
        Iterable attachments = Iterables2.concat(Iterables2.transform(messages, MessageItem.getAttachments));
        attachmentStore.saveAll(attachments);
        
        Iterable persistentTransactions = Iterables2.concat(Iterables2.transform(
                Sequences.zip(messages, Iterables2.filter(
                        Iterables2.transform(messages, MessageItem.getTransactions), Predicates.d())),
                Functional.pairwise(Functional.expand(MessageItem.toPersistentTransaction))));
        
        attachmentCache.get().saveAll(persistentTransactions);
        
        // pairs of (incoming message, already stored message), newest first
        ImmutableList conclusiveMessages = FluentIterable.from(Sequences.zip(messages,
                        Iterables2.transform(messages, Functional.chain(MessageItem.getID, keyFunction))))
                .filter(Predicates.compose(ValuePredicates.HAS_VALUE, Functional.right()))
                .transform(Functional.mapBoth(Functions.identity(), Functional.unwrap()))
                .toSortedList(MESSAGE_ORDERING.onResultOf(Functional.left()).reverse());

        Predicate isRead = Predicates.compose(Predicates.equalTo(MessageDeliveryStatus.read), MessageItem.getStatus);
        Predicate isNotRead = Predicates.not(isRead);
        
        Iterator readMessages = FluentIterable.from(conclusiveMessages)
                .transform(Functional.left())
                .filter(isRead).iterable.iterator();
        Optional lastReadId = (readMessages.hasNext() ? Optional.of(readMessages.next()) : Optional.absent())
                .transform(MessageItem.getID);
        
        if (lastReadId.isPresent()) {
            updateReadStatusUpTo((FlakeId) lastReadId.get(), MessageDeliveryStatus.read, false);
        }
        
        Predicate isDelivered = Predicates.compose(Predicates.equalTo(MessageDeliveryStatus.received),
                MessageItem.getStatus);
        Predicate isDelivered2 = Predicates.compose(isDelivered, Functional.right());
        Predicate isNotDelivered = Predicates.compose(Predicates.not(isDelivered), Functional.left());
        
        Optional replyToUpdate = Sequences.firstElement(ImmutableList.copyOf(FluentIterable.from(conclusiveMessages)
                .filter(isDelivered2)
                .filter(isNotDelivered)
                .transform(Functional.left())
                .transform(MessageItem.updateStatus(MessageDeliveryStatus.received)).iterable));
        
        if (replyToUpdate.isPresent()) {
            updateReadStatusUpTo(((MessageItem) replyToUpdate.get()).getID(), MessageDeliveryStatus.received, false);
            onMessageAdded((MessageItem) replyToUpdate.get());
        }
        
        
        Predicate isRead2 = Predicates.compose(isRead, Functional.right());
        Predicate isNotRead2 = Predicates.compose(isNotRead, Functional.left());
        
        Optional replyToMarkRead = Sequences.firstElement(ImmutableList.copyOf(FluentIterable.from(conclusiveMessages)
                .filter(isRead2)
                .filter(isNotRead2)
                .transform(Functional.left())
                .transform(MessageItem.updateStatus(MessageDeliveryStatus.read)).iterable));
        
        if (replyToMarkRead.isPresent()) {
            updateReadStatusUpTo(((MessageItem) replyToMarkRead.get()).getID(), MessageDeliveryStatus.read, false);
            onMessageAdded((MessageItem) replyToMarkRead.get());
        }

        
        super.addAll(messages);
    }
    
    @Override
    public boolean addObserver(Observer observer) {
        return observers.addObserver(observer);
    }
    
    @Override
    @Nullable
    public final Identifiable getMessage(Object id) {
        return getMessageByID((FlakeId) id);
    }
    
    @Override
    public final void clear() {
        super.clear();
    }
    
    @Override
    protected final Ordering<MessageItem> ordering() {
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
