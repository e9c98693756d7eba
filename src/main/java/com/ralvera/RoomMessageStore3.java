/*
 * Keeps outgoing room messages in an ordered in-memory cache keyed by string and mirrors that
 * cache to an AsyncPersister. Additions are queued to the persister and then inserted, and
 * removals also delete the stored copies. persist saves every cached entry, and restore loads
 * stored messages back through the EntryConverter and notifies observers. Cache entries become
 * PersistentRoomMessage through toMessage.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;

import java.util.Collections;
import java.util.List;

public final class RoomMessageStore3 extends OrderedCache<String, ChatRoomMessages.OutgoingMessage> implements Syncable {
    private final EntryToMessageFunction entryToMessage;
    private final NotifyingSaver notifier;
    private final AsyncPersister<PersistentRoomMessage> dao;
    private final EntryConverter converter;

    public RoomMessageStore3(AsyncPersister<PersistentRoomMessage> dao, EntryConverter converter) {
        super();

        this.entryToMessage = new EntryToMessageFunction();
        this.notifier = new NotifyingSaver();

        this.converter = Preconditions.checkNotNull(converter);
        this.dao = Preconditions.checkNotNull(dao);
    }

    /**
     * Builds the stored form of an entry: the ID stays null, the type is always message, and the
     * local and room IDs come from the entry. A pending upload and a finished attachment are each
     * wrapped and pointed back at this message, or left null when absent.
     */
    private static PersistentRoomMessage toMessage(ChatRoomMessages.OutgoingMessage entry) {
        PersistentRoomMessage result = new PersistentRoomMessage();
        result.setCreated(entry.getCreated());
        result.setFrom(entry.getSender());
        result.setID(null);
        result.setType(TRoomMessage.Type.message);
        result.setDataType(entry.data.type);
        result.setLocalID(entry.data.localID);
        result.setRoomID(entry.owner.roomId);
        result.setText(entry.data.text);
        result.setTune(entry.getMedia().orNull());
        result.setLocation(entry.getLocation().orNull());

        PersistentUploadData unsent = (PersistentUploadData) entry.pendingAttachment
                .transform(new UndeliveredAttachmentFunction(result))
                .orNull();
        result.setUndeliveredAttachment(unsent);

        StoredAttachment persistentAttachment = (StoredAttachment) entry.getAttachment()
                .transform(new RoomMessageAttachmentFunction(result))
                .orNull();
        result.setPersistentAttachment(persistentAttachment);

        return result;
    }

    private Iterable<PersistentRoomMessage> toMessages(Iterable<? extends ChatRoomMessages.OutgoingMessage> entries) {
        return CollectionUtils.transform(entries, entryToMessage);
    }

    @Override
    public final ListenableFuture<Void> restore() {
        // Completes once the stored messages are loaded and placed in the cache.
        return dao == null ? Futures.immediateFuture(GeneralUtils.nullVoid)
                : Futures.transform(dao.load(), notifier);
    }

    @Override
    public final List<ChatRoomMessages.OutgoingMessage> removeValues(Iterable<String> ids, boolean notify) {
        // Taking entries out of the cache (removeValue too goes through here) also deletes their
        // stored copies; absent ids give null entries, which have no stored copy.
        List<ChatRoomMessages.OutgoingMessage> entries = super.removeValues(ids, notify);
        final List<ChatRoomMessages.OutgoingMessage> found = ImmutableList.copyOf(Iterables.filter(entries, Predicates.notNull()));
        // The persister is called only when at least one entry was actually removed.
        if (!found.isEmpty()) {
            dao.remove(CollectionUtils.transform(found, entryToMessage));
        }
        return entries;
    }

    @Override
    public final void addAll(Iterable<? extends ChatRoomMessages.OutgoingMessage> entries) {
        // AsyncPersister is queued before the in-memory insert; both happen for every entry passed in.
        if (dao != null) {
            dao.add(toMessages(entries));
        }

        super.addAll(entries);
    }

    @Override
    public final ListenableFuture<Void> persist() {
        // Writes every entry currently in the cache, not only those added since the last save.
        return dao == null ? Futures.immediateFuture(GeneralUtils.nullVoid)
                : dao.save(toMessages(map.values()));
    }

    /**
     * Turns a pending UploadSource into its stored form, linked back to the given message.
     */
    static final class UndeliveredAttachmentFunction implements Function {
        private final PersistentRoomMessage roomMessage;

        public UndeliveredAttachmentFunction(PersistentRoomMessage roomMessage) {
            this.roomMessage = roomMessage;
        }

        @Override
        public final Object apply(Object input) {
            PersistentUploadData attachment =
                    PersistentUploadData.create((UploadSource) input);
            attachment.setUndeliveredRoomMessage(roomMessage);
            return attachment;
        }
    }

    /**
     * Turns a finished attachment into its stored form, linked back to the given message.
     */
    static final class RoomMessageAttachmentFunction implements Function {
        private final PersistentRoomMessage roomMessage;

        public RoomMessageAttachmentFunction(PersistentRoomMessage roomMessage) {
            this.roomMessage = roomMessage;
        }

        @Override
        public final Object apply(Object input) {
            StoredAttachment attachment = StoredAttachment.create((FullAttachment) input);
            attachment.setRoomMessage(roomMessage);
            return attachment;
        }
    }

    final class EntryToMessageFunction implements Function {
        @Override
        public final Object apply(Object input) {
            return toMessage((ChatRoomMessages.OutgoingMessage) input);
        }
    }

    /**
     * Adds through the superclass addAll, so restored entries enter the cache without being queued
     * to the persister again; observers are notified once per restore.
     */
    final class NotifyingSaver implements Function {
        @Override
        public final Object apply(Object input) {
            RoomMessageStore3.super.addAll(
                    CollectionUtils.transform((Iterable<PersistentRoomMessage>) input, converter));
            notifyObservers();
            return GeneralUtils.nullVoid;
        }
    }

    /**
     * Turns a stored message back into a cache entry during restore.
     */
    public interface EntryConverter extends Function<PersistentRoomMessage, ChatRoomMessages.OutgoingMessage> {}
}
