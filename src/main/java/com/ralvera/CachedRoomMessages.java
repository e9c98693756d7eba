package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.utils.observers.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server messages of one room that this client holds, oldest first, one per message id, kept
 * in the client store. Adding a message that is already there replaces it (a newer copy, e.g. with
 * a new delivery status). Observers hear of every change.
 */
public abstract class CachedRoomMessages implements Observable<CachedRoomMessages>, Syncable {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final AsyncPersister<TRoomMessage> persister;
    private final AttachmentRepository attachments;
    /** Messages by id, ascending. */
    private final TreeMap<RoomMessageId, TRoomMessage> messages = new TreeMap<RoomMessageId, TRoomMessage>();
    private final ObservableValue<CachedRoomMessages> observers = ObservableValue.<CachedRoomMessages>of(this);
    private Predicate<TRoomMessage> statusFilter;

    protected CachedRoomMessages(final AsyncPersister<TRoomMessage> persister, final AttachmentRepository attachments) {
        this.persister = Preconditions.checkNotNull(persister);
        this.attachments = Preconditions.checkNotNull(attachments);
    }

    /**
     * The messages whose delivery status this list follows (a sender follows the receipts of
     * the messages it sent); asked once, on first use.
     */
    protected abstract Predicate<TRoomMessage> createVisibilityFilter();

    private synchronized Predicate<TRoomMessage> statusFilter() {
        if (statusFilter == null) {
            statusFilter = createVisibilityFilter();
        }
        return statusFilter;
    }

    // --- reading

    public final synchronized int size() {
        return messages.size();
    }

    public final synchronized boolean isEmpty() {
        return messages.isEmpty();
    }

    /** The message at the position, 0 being the oldest. */
    public final synchronized TRoomMessage getAt(final int position) {
        return ImmutableList.copyOf(messages.values()).get(position);
    }

    /** The newest message. */
    public final synchronized Optional<TRoomMessage> head() {
        return messages.isEmpty() ? Optional.<TRoomMessage>absent() : Optional.of(messages.lastEntry().getValue());
    }

    /** The newest message (as {@link #head()}). */
    public final Optional<TRoomMessage> getLastMessage() {
        return head();
    }

    @Nullable
    public final synchronized TRoomMessage findById(final RoomMessageId id) {
        return id == null ? null : messages.get(id);
    }

    public final synchronized ImmutableList<TRoomMessage> getAll() {
        return ImmutableList.copyOf(messages.values());
    }

    // --- changing

    /**
     * Adds the messages (ones without id are skipped: they are not on the server yet), replacing
     * the copies with the same id; stores them, and their attachments in the attachment repository.
     */
    public final void addAll(final Iterable<TRoomMessage> newMessages) {
        final List<TRoomMessage> added = new ArrayList<TRoomMessage>();
        synchronized (this) {
            for (final TRoomMessage message : newMessages) {
                if (message != null && message.getID() != null) {
                    messages.put(message.getID(), message);
                    added.add(message);
                }
            }
        }
        if (!added.isEmpty()) {
            attachments.addAll(Optional.presentInstances(Iterables.transform(added, TRoomMessage.getAttachment)));
            persister.add(added);
            notifyObservers();
        }
    }

    /**
     * Raises the delivery status of the followed messages up to and including the id (a status
     * never goes back: read stays read when "received" arrives later).
     */
    public final void setDeliveryStatus(final RoomMessageId upTo, final MessageDeliveryStatus status) {
        final List<TRoomMessage> changed = new ArrayList<TRoomMessage>();
        final Predicate<TRoomMessage> canUpdate = TRoomMessage.canUpdateStatus(status);
        final Function<TRoomMessage, TRoomMessage> update = TRoomMessage.updateStatus(status);
        synchronized (this) {
            for (final TRoomMessage message : messages.headMap(upTo, true).values()) {
                if (statusFilter().apply(message) && canUpdate.apply(message)) {
                    changed.add(update.apply(message));
                }
            }
        }
        if (!changed.isEmpty()) {
            persister.add(changed);
            notifyObservers();
        }
    }

    /**
     * Drops the messages up to the id ({@code inclusive}: that one too), here and in the store:
     * what a wipe of the conversation removes.
     */
    public final void resetTo(final RoomMessageId upTo, final boolean inclusive) {
        final List<TRoomMessage> removed;
        synchronized (this) {
            if (upTo == null) {
                removed = new ArrayList<TRoomMessage>(messages.values());
                messages.clear();
            } else {
                final Map<RoomMessageId, TRoomMessage> head = messages.headMap(upTo, inclusive);
                removed = new ArrayList<TRoomMessage>(head.values());
                head.clear();
            }
        }
        if (!removed.isEmpty()) {
            persister.remove(removed);
        }
        notifyObservers();
    }

    /** Forgets every message, here and in the store. */
    public final void clear() {
        resetTo(null, true);
    }

    // --- restoring

    /** Reads the stored messages of the room back in. */
    public ListenableFuture<Void> restoreMessages() {
        return Futures.transform(persister.load(), new Function<Iterable<TRoomMessage>, Void>() {
            @Override
            public Void apply(final Iterable<TRoomMessage> stored) {
                synchronized (CachedRoomMessages.this) {
                    for (final TRoomMessage message : stored) {
                        if (message.getID() != null && !messages.containsKey(message.getID())) {
                            messages.put(message.getID(), message);
                        }
                    }
                }
                notifyObservers();
                return GeneralUtils.nullVoid;
            }
        });
    }

    /** Same as {@link #restoreMessages()}. */
    public final ListenableFuture<Void> refresh() {
        return restoreMessages();
    }

    @Override
    public final ListenableFuture<Void> restore() {
        return restoreMessages();
    }

    @Override
    public final ListenableFuture<Void> persist() {
        return persister.save(getAll());
    }

    @Override
    public final boolean addObserver(final Observer<? super CachedRoomMessages> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super CachedRoomMessages> observer) {
        return observers.removeObserver(observer);
    }
}
