/*
 * Keeps outgoing messages that failed to send in an ordered in-memory cache keyed by string, and
 * mirrors changes into an AsyncPersister of PersistentChatMessage rows. Messages go one way
 * through toChatMessage when they are added, removed or persisted. They come back the other way
 * through the caller's MessageListener when restore loads saved rows. Every row it writes carries
 * failed status, the sender account as recipient and this store's whisper flag.
 */
package com.ralvera;

import com.ralvera.AbstractChat.OutgoingMessage;
import com.google.common.collect.Lists;
import static com.ralvera.CollectionUtils.transform;
import static com.ralvera.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.Collections;
import java.util.List;

public final class FailedMessageStore extends OrderedCache<String, OutgoingMessage> implements Syncable {
    /**
     * Turns a saved row back into an OutgoingMessage during restore; the caller supplies it, so
     * the store never builds messages itself.
     */
    public static interface MessageListener extends Function<PersistentChatMessage, OutgoingMessage> {}

    private final AsyncPersister<PersistentChatMessage> store;
    private final MessageListener listener;
    
    /**
     * Wraps toChatMessage as a Function for the lazy transforms in addAll, persist and the remove
     * methods.
     */
    private final Function<OutgoingMessage, PersistentChatMessage> toMessage = new ToChatMessageFunction();
    final class ToChatMessageFunction implements Function<OutgoingMessage, PersistentChatMessage> {
        @Override
        public final PersistentChatMessage apply(OutgoingMessage input) {
            return toChatMessage(input);
        }
    }
    
    private final Function<Iterable<PersistentChatMessage>, Void> bulkSave = new BulkSaveFunction();
    final class BulkSaveFunction implements Function<Iterable<PersistentChatMessage>, Void> {
        @Override
        public final Void apply(Iterable<PersistentChatMessage> input) {
            // Calls the parent addAll, not this class's override, so messages just loaded from the
            // store go into the cache without being added to the store a second time.
            FailedMessageStore.super.addAll(transform(input, listener));
            return GeneralUtils.nullVoid;
        }
    }
    
    /**
     * Written as the recipient of every row, while the sender comes from the message's chat jid.
     */
    private final AccountId senderAccount;
    /**
     * Copied onto each row, so one store instance writes either only whisper rows or only usual
     * rows.
     */
    private final boolean whisper;

    public FailedMessageStore(AsyncPersister<PersistentChatMessage> store, MessageListener listener, AccountId senderAccount, boolean whisper) {
        this.store = checkNotNull(store);
        this.listener = checkNotNull(listener);
        this.senderAccount = checkNotNull(senderAccount);
        this.whisper = whisper;
    }

    /**
     * Builds a new row on each call, with no id, expiry or call record, status failed, its created
     * time from the message's last activity, and the message's sourceId as its XMPP id.
     */
    private PersistentChatMessage toChatMessage(OutgoingMessage message) {
        final PersistentChatMessage result = new PersistentChatMessage();
        
        result.setCreated(message.getLastActivity());
        result.setExpireAt(null);
        
        result.setFrom(message.chat.getJid());
        result.setID(null);
        result.setStatus(MessageDeliveryStatus.failed);
        
        result.setText(message.text);
        
        result.setTo(senderAccount);
        result.setWhisper(whisper);
        result.setXmppID(message.sourceId);
        
        result.setCallRecord(null);
        // orNull turns an absent location into null on the row.
        result.setLocation(message.location.orNull());
        
        // Lists.transform returns a lazy view, so each read of these lists runs the wrapper again
        // and builds fresh objects, each pointing back to this row.
        result.setUndeliveredAttachments(Lists.transform(message.getPendingUploads(),
                new UndeliveredWrapper(result)));
        
        result.setPersistentAttachments(Lists.transform(message.getCompletedAttachments(),
                new AttachmentWrapper(result)));
        
        result.setTunes(message.media);
        
        result.setTransactions(message.getTransactions());

        return result;
    }
    /**
     * Turns a finished attachment into a StoredAttachment linked to the row it belongs to.
     */
    static final class AttachmentWrapper implements Function<FullAttachment, StoredAttachment> {
        private final PersistentChatMessage chatMessage;

        public AttachmentWrapper(PersistentChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public final StoredAttachment apply(FullAttachment input) {
            final StoredAttachment s = StoredAttachment.create(input);
            s.setChatMessage(chatMessage);
            return s;
        }
    }

    /**
     * Does the same linking for uploads that had not finished when the message failed.
     */
    static final class UndeliveredWrapper implements Function<UploadSource, PersistentUploadData> {
        private final PersistentChatMessage chatMessage;

        public UndeliveredWrapper(PersistentChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public final PersistentUploadData apply(UploadSource input) {
            final PersistentUploadData unsent = PersistentUploadData.create(input);
            unsent.setUndeliveredChatMessage(chatMessage);
            return unsent;
        }
    }

    /**
     * Lazy conversion: each iteration of the result runs toChatMessage again and builds new rows.
     */
    private Iterable<PersistentChatMessage> toChatMessages(Iterable<? extends OutgoingMessage> messages) {
        return transform(messages, toMessage);
    }
    
    @Override
    public final ListenableFuture<Void> restore() {
        return store == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) :
            Futures.transform(store.load(), bulkSave);
    }
    
    @Override
    public final OutgoingMessage removeValue(String key, boolean notify) {
        OutgoingMessage message = super.removeValue(key, notify);
        if (message != null) {
            store.remove(Collections.singleton(toChatMessage(message)));
        }
        
        return message;
    }

    @Override
    public final List<OutgoingMessage> removeValues(Iterable<String> keys, boolean notify) {
        // only the messages this store held: the keys it doesn't know give no entry
        final List<OutgoingMessage> messages = Lists.newArrayList(com.google.common.collect.Iterables.filter(
                super.removeValues(keys, notify), com.google.common.base.Predicates.notNull()));
        if (!messages.isEmpty()) { 
            store.remove(transform(messages, toMessage));
        }
        
        return messages;
    }
    
    @Override
    public final void addAll(Iterable<? extends OutgoingMessage> input) {
        if (store != null) store.add(toChatMessages(input));
        super.addAll(input);
    }
    
    @Override
    public final ListenableFuture<Void> persist() {
        return store == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) :
            store.save(toChatMessages(map.values()));
    }
    
    /**
     * Taking all values out also removes them from the store.
     */
    @Override
    public final List<OutgoingMessage> removeAllValues() {
        // The store is asked to remove the converted rows even when the returned list is empty.
        final List<OutgoingMessage> messages = super.removeAllValues();
        store.remove(toChatMessages(messages));
        
        return messages;
    }
}
