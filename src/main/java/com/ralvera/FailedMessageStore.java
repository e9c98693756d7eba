package com.ralvera;

import com.google.common.collect.Lists;
import static com.ralvera.CollectionUtils.transform;
import static com.ralvera.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.Collections;
import java.util.List;

/**
 * Ordered cache of outgoing messages that failed to send, mirrored into an async persister so they
 * survive restarts. Entries leave the persister as they are read back out.
 */
public final class FailedMessageStore extends OrderedCache<String, OutgoingMessage> implements Restorable {
    public static interface MessageListener extends Function<ChatMessageEntity, OutgoingMessage> {}

    private final AsyncPersister<ChatMessageEntity> store;
    private final MessageListener listener;
    
    private final Function<OutgoingMessage, ChatMessageEntity> toMessage = new ToChatMessageFunction();
    final class ToChatMessageFunction implements Function<OutgoingMessage, ChatMessageEntity> {
        @Override
        public final ChatMessageEntity apply(OutgoingMessage input) {
            return toChatMessage(input);
        }
    }
    
    /**
     * Adds restored rows through the superclass addAll, so they are not written back to the store
     * again.
     */
    private final Function<Iterable<ChatMessageEntity>, Void> bulkSave = new BulkSaveFunction();
    final class BulkSaveFunction implements Function<Iterable<ChatMessageEntity>, Void> {
        @Override
        public final Void apply(Iterable<ChatMessageEntity> input) {
            FailedMessageStore.super.addAll(transform(input, listener));
            return GeneralUtils.nullVoid;
        }
    }
    
    private final AccountId senderAccount;
    private final boolean whisper;

    public FailedMessageStore(AsyncPersister<ChatMessageEntity> store, MessageListener listener, AccountId senderAccount, boolean whisper) {
        this.store = checkNotNull(store);
        this.listener = checkNotNull(listener);
        this.senderAccount = checkNotNull(senderAccount);
        this.whisper = whisper;
    }

    /**
     * Builds the stored row for a failed message: its status is always failed, and the id and
     * expiry are left null.
     */
    private ChatMessageEntity toChatMessage(OutgoingMessage message) {
        final ChatMessageEntity result = new ChatMessageEntity();
        
        result.setCreated(message.getLastActivity());
        result.setExpireAt(null);
        
        result.setFrom(message.chat.getJid());
        result.setID(null);
        result.setStatus(MessageDeliveryStatus.failed);
        
        result.setText(message.name);
        
        // The account given to the constructor is saved as the recipient, and the chat's jid as
        // the sender.
        result.setTo(senderAccount);
        result.setWhisper(whisper);
        result.setXmppID(message.sourceId);
        
        result.setCallRecord(null);
        result.setLocation(message.extra.orNull());
        
        // Pending uploads are saved as unsent attachments and completed ones as stored
        // attachments, each linked back to this row.
        result.setUndeliveredAttachments(Lists.transform(message.getChatIds(),
                new UndeliveredWrapper(result)));
        
        result.setPersistentAttachments(Lists.transform(message.getMessages(),
                new AttachmentWrapper(result)));
        
        result.setTunes(message.messages);
        
        result.setTransactions(message.getTransactions());

        return result;
    }
    static final class AttachmentWrapper implements Function<FullAttachment, StoredAttachment> {
        private final ChatMessageEntity chatMessage;

        public AttachmentWrapper(ChatMessageEntity chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public final StoredAttachment apply(FullAttachment input) {
            final StoredAttachment s = StoredAttachment.create(input);
            s.setChatMessage(chatMessage);
            return s;
        }
    }

    static final class UndeliveredWrapper implements Function<UploadSource, UnsentAttachmentEntity> {
        private final ChatMessageEntity chatMessage;

        public UndeliveredWrapper(ChatMessageEntity chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public final UnsentAttachmentEntity apply(UploadSource input) {
            final UnsentAttachmentEntity unsent = UnsentAttachmentEntity.create(input);
            unsent.setUndeliveredChatMessage(chatMessage);
            return unsent;
        }
    }

    private Iterable<ChatMessageEntity> toChatMessages(Iterable<? extends OutgoingMessage> messages) {
        return transform(messages, toMessage);
    }
    
    /**
     * restore completes immediately when there is no store; otherwise it loads the saved rows and
     * adds them to the cache.
     */
    @Override
    public final ListenableFuture<Void> restore() {
        return store == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) :
            Futures.transform(store.load(), bulkSave);
    }
    
    /**
     * A message that is taken out is also deleted from the store, matched by the row rebuilt from
     * it.
     */
    @Override
    public final OutgoingMessage getValue(String key, boolean remove) {
        OutgoingMessage message = super.getValue(key, remove);
        if (message != null) {
            store.remove(Collections.singleton(toChatMessage(message)));
        }
        
        return message;
    }

    @Override
    public final List<OutgoingMessage> loadEntries(Iterable<String> keys, boolean clear) {
        final List<OutgoingMessage> messages = super.loadEntries(keys, clear);
        if (!messages.isEmpty()) { 
            store.remove(transform(messages, toMessage));
        }
        
        return messages;
    }
    
    /**
     * Writes to the store before the in-memory cache so the persisted copy is queued first.
     */
    @Override
    public final void addAll(Iterable<? extends OutgoingMessage> input) {
        if (store != null) store.add(toChatMessages(input));
        super.addAll(input);
    }
    
    @Override
    public final ListenableFuture<Void> persist() {
        return store == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) :
            store.save(toChatMessages(entries.values()));
    }
    
    /**
     * Reading all values also removes them from the store.
     */
    @Override
    public final List<OutgoingMessage> getValues() {
        final List<OutgoingMessage> messages = super.getValues();
        store.remove(toChatMessages(messages));
        
        return messages;
    }
}
