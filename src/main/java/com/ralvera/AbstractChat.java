/*
 * Sends outgoing chat messages for one conversation and keeps unconfirmed ones visible to the UI.
 * enqueue resolves a new message's attachment files into upload sources, wraps them in an
 * OutgoingMessage, records it in failedMessageStore and starts it in sendQueue. The queue's
 * operation, loadMessages, loads and moves each pending upload through cacheLoader, then builds
 * and sends the XMPP stanza. A successful send removes the message from failedMessageStore and
 * calls onMessageSent; a failure leaves it there, so MessageView reports send_failed until it is
 * resent or dismissed. deleteAttachments, reset and MessageSendTask change store and queue
 * together on executor, and observers hear of these changes.
 */
package com.ralvera;

import org.jivesoftware.smackx.amp.packet.AMPExtension;
import com.google.common.collect.Collections2;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.xmpp.smack.extension.amp.AMPDeliveryCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChat implements Observable<AbstractChat> {
    
    public static final Logger LOG = LoggerFactory.getLogger(AbstractChat.class);
    /**
     * Turns stored PersistentChatMessage entities back into OutgoingMessage instances for
     * failedMessageStore.
     */
    public final MessageFactory messageFactory = new MessageFactory();
    /**
     * Registry of in-flight sends keyed by OutgoingMessage; its operation for a message is
     * loadMessages, and MessageView.getStatus asks it whether a message is still sending.
     */
    public final SendQueue sendQueue = new SendQueue();
    
    /**
     * Registry of attachment loads keyed by UploadSource, so AttachmentLoader's getOrStart joins a
     * source that is already loading instead of starting it again.
     */
    private final CacheLoader cacheLoader = new CacheLoader();
    /**
     * Listeners of this chat; the constructor also registers this delegate on failedMessageStore,
     * so changes there reach the same listeners.
     */
    private final ObservableDelegate<AbstractChat, Object> observers = new ObservableDelegate<>(this);
    
    /**
     * Serializes changes that touch both failedMessageStore and sendQueue: deleteAttachments,
     * reset and MessageSendTask all run through it.
     */
    final SynchronizedExecutor executor = SynchronizedExecutor.create();
    /**
     * Given to every OutgoingMessage; maps a FullAttachment to whatever attachmentsManager holds
     * under the same id.
     */
    private final Function<FullAttachment, Attachment> uploadIdMapper = new UploadIdMapper();
    /**
     * Attached to each cache load as it starts: a finished upload goes into the attachments
     * repository, a failed one is only logged.
     */
    private final FutureCallback<FullAttachment> uploadCallback = new UploadCallback();
    
    public final WiperClientApi appContext;
    private final AttachmentsManager attachmentsManager;
    private final AccountId jid;
    
    private final String to;
    private final boolean ampEnabled;
    public final MessageConverter messageConverter;
    
    /**
     * Messages accepted but not yet confirmed sent, kept in the client store's chat storage for
     * this account, the peer returned by getJid() and the AMP flag.
     */
    public final FailedMessageStore failedMessageStore;
    final AttachmentMover attachmentMover;
    
    
    public AbstractChat(WiperClientApi appContext, AccountId jid, String to,
            AttachmentsManager attachmentsManager, boolean ampEnabled, MessageConverter messageConverter) {

        this.appContext = Checks.checkNotNull(appContext);
        this.attachmentsManager = Checks.checkNotNull(attachmentsManager);
        this.jid = Checks.checkNotNull(jid);
        this.to = Checks.checkNotNull(to);
        this.ampEnabled = ampEnabled;
        this.messageConverter = Checks.checkNotNull(messageConverter);
        this.failedMessageStore = new FailedMessageStore(appContext.getClientStore().getChatStorage(jid, getJid(), ampEnabled),
                messageFactory, jid, ampEnabled);
        
        this.attachmentMover = attachmentsManager.attachmentMover;
        
        // With the delegate registered here, the store's own notifications reach this chat's
        // listeners without a separate relay.
        failedMessageStore.addObserver(observers);
    }
    
    /**
     * Runs as sendQueue's operation for a message. The outer ImmutableList.copyOf forces the lazy
     * transform, so every load is joined or started before the futures are combined. A message
     * with no pending uploads is sent at once; otherwise Futures.allAsList waits for all of them
     * and fails the whole send if any one fails.
     */
    public ListenableFuture<PersistentChatMessage> loadMessages(OutgoingMessage message) {
        // over a copy: an upload that is done leaves pendingUploads (LoadCallback, on another thread) while this goes on
        List<ProgressFuture<FullAttachment>> attachments = ImmutableList.copyOf(
                FluentIterable.from(ImmutableList.copyOf(message.getPendingUploads())).transform(new AttachmentLoader(message)));

        ListenableFuture<PersistentChatMessage> messageFuture;

        if (attachments.isEmpty()) {
            messageFuture = sendMessage(message);
        } else {
            ListenableFuture<List<FullAttachment>> attachmentsFuture = Futures.allAsList(attachments);
            // MessageSender ignores the resolved list; it only waits for it before sending.
            messageFuture = Futures.transformAsync(attachmentsFuture, new MessageSender(message));
        }

        return messageFuture;
    }

    /**
     * Entry point for a new message. Lists.transform is lazy, so allAsList is what runs
     * AttachmentLoadFunction on each file; if any fails, CacheFailureFallback logs it and its
     * returned future takes the place of the list. Otherwise OutgoingMessageFactory wraps the
     * message with its upload sources, and MessageSendFunction stores and queues it, yielding the
     * UI view together with the send future.
     */
    public final ListenableFuture<Pair<StoredChatMessage, ListenableFuture<PersistentChatMessage>>> enqueue(NewMessage message) {
        List<ListenableFuture<UploadSource>> sources = Lists.transform(message.getAttachments(), new AttachmentLoadFunction(this));
        ListenableFuture<List<UploadSource>> cached = Futures.catchingAsync(Futures.allAsList(sources), Throwable.class, new CacheFailureFallback(this));
        return Futures.transform(Futures.transform(cached, new OutgoingMessageFactory(this, message)), new MessageSendFunction(this));
    }

    public abstract AccountId getJid();
    
    public abstract ProgressFuture<FullAttachment> loadFromStore(UploadSource chatId);
    
    /**
     * Removes the given ids from failedMessageStore and passes each removed message to
     * sendQueue.send, which cancels its uploads and its queued operation. Runs on executor so
     * store and queue change together; the returned ids are those of the messages removeValues
     * gave back.
     */
    public final List<String> deleteAttachments(List<String> messageIDs) {
        final List<String> messageIds = messageIDs;
        
        List<String> deletedIds = executor.call(new ValueSupplier<List<String>>() {
            @Override
            public final List<String> compute() {
                List<OutgoingMessage> removed = failedMessageStore.removeValues(messageIds, false);
                
                for (OutgoingMessage message : removed) {
                    sendQueue.send(message);
                }
                
                return Lists.transform(removed, MessageSource.idFunction);
            }
        });
        

        // Notification happens after executor.call has returned, and only when at least one
        // message was removed.
        if (!deletedIds.isEmpty()) {
            notifyObservers();
        }

        return deletedIds;
    }
    
    public abstract void onMessageSent(PersistentChatMessage message);
    
    
    @Override
    public boolean addObserver(Observer<? super AbstractChat> observer) {
        return observers.addObserver(observer);
    }
    
    /**
     * Builds the stanza through the memoized createXmppMessage, hands it to the XMPP connection
     * handler, and converts the stanza the task yields into a PersistentChatMessage with
     * messageConverter on the callback executor. Sending the same OutgoingMessage again reuses the
     * same stanza and stanza id.
     */
    public ListenableFuture<PersistentChatMessage> sendMessage(OutgoingMessage message) {
        final Message xmppMessage = message.createXmppMessage();

        ListenableFuture sentFuture = appContext.getXmppConnectionHandler()
                .executeTask(new SendMessageRequest(xmppMessage));

        ListenableFuture<PersistentChatMessage> messageFuture = Futures
                .transform(sentFuture, new Function() {
                    @Override
                    public final Object apply(Object o) {
                        Message result = (Message) o;
                        return messageConverter.convert(result);
                    }
                }, appContext.getCallbackExecutor());

        return messageFuture;
    }
    
    /**
     * Drops every unconfirmed message and cancels every queued send in one executor step, then
     * notifies listeners once.
     */
    public final void reset() {
        executor.run(new Runnable() {
            @Override
            public final void run() {
                failedMessageStore.clear();
                sendQueue.cancelAll();
            }
        });
        
        notifyObservers();
    }
    
    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }
    
    @Override
    public boolean removeObserver(Observer<? super AbstractChat> observer) {
        return observers.removeObserver(observer);
    }
    
    
    /**
     * A message waiting to be sent, identified by sourceId: equality and hashing use only that id,
     * while ordering uses lastActivity.
     */
    public final class OutgoingMessage extends MessageSource implements Comparable<OutgoingMessage> {
        
        // enclosing chat, reachable from helpers outside this class
        final AbstractChat chat = AbstractChat.this;
        
        /**
         * Builds the stanza on first use and then caches it, so later changes to text, attachments
         * or lastActivity do not reach a stanza already built. With AMP enabled the stanza asks
         * for notify on none, stored, gateway and direct delivery and adds a receipt request and
         * WhisperExtension; without it, only none, stored and direct. The stanza id is sourceId,
         * so every send of this message carries the same id.
         */
        private final Supplier<Message> messageSupplier = Suppliers.memoize(new Supplier() {
            @Override
            public final Object get() {
                boolean amp = ampEnabled;
                String recipient = to;
                MessageSource content = OutgoingMessage.this;
                Message message = new Message(recipient);
                String text = content.text;
                XHTMLExtension extension = new XHTMLExtension();
                extension.addBody("<body xmlns='http://www.w3.org/1999/xhtml'>" + text + "</body>");
                message.addExtension(extension);
                message.addExtension(MediaItemsMapper.toExtension(content.getMedia()));
                message.addExtension(AttachmentsMapper.toExtension(content.getCompletedAttachments()));
                message.addExtension(TransactionsMapper.toExtension(content.getTransactions()));
                message.addExtension(new DelayExtension(content.getLastActivity().toDate()));
                message.addExtension((ExtensionElement) content.getLocation().transform(GeoLocation2.toGeoLocation).orNull());
                message.addExtension(MessageConverter.DEFAULT_EXTENSION);
                if (amp) {
                    AMPExtension ampExtension = new AMPExtension();
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.none)));
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.stored)));
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.gateway)));
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.direct)));
                    message.addExtension(ampExtension);
                    message.addExtension(new RequestReceipt());
                    // the whisper chat's mark, as its chat states and receipts carry it
                    message.addExtension(new WhisperExtension());
                } else {
                    AMPExtension ampExtension = new AMPExtension();
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.none)));
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.stored)));
                    ampExtension.addRule(new AMPExtension.Rule(AMPExtension.Action.notify,
                            new AMPDeliveryCondition(AMPDeliveryCondition.Value.direct)));
                    message.addExtension(ampExtension);
                }
                message.setStanzaId(sourceId);
                return message;
            }
        });
        
        /**
         * Rebuilds a message from storage: undelivered attachments become pending uploads and
         * persisted ones completed attachments, keeping the stored XMPP id and creation time.
         */
        public OutgoingMessage(PersistentChatMessage entity) {
            super(entity.getXmppID(),
                    entity.getText(),
                    entity.getTunes(),
                    Collections2.transform(entity.getUndeliveredAttachments(), StoredAttachment.toUploadData),
                    Collections2.transform(entity.getPersistentAttachments(), StoredAttachment.toFullAttachment),
                    entity.getTransactions(),
                    entity.getCreated(),
                    Optional.fromNullable(entity.getLocation()),
                    uploadIdMapper,
                    appContext.getCallbackExecutor());
        }

        /**
         * A new message takes its timestamp from the server clock and starts with no completed
         * attachments; everything to upload is in pendingUploads.
         */
        public OutgoingMessage(NewMessage message, List<UploadSource> pendingUploads) {
            super(message.getFormattedText(),
                    message.media,
                    pendingUploads,
                    Collections.<FullAttachment>emptySet(),
                    message.transactions,
                    Timestamp.ofMillis(appContext.getServerClock().getServerTime()),
                    message.location,
                    uploadIdMapper,
                    appContext.getCallbackExecutor());
        }
        
        /**
         * ObjectUtils.compare ranks a null lastActivity before any other value.
         */
        @Override
        public final int compareTo(OutgoingMessage other) {
            return ObjectUtils.compare(lastActivity, other.lastActivity);
        }
        
        @Override
        public final boolean equals(Object object) {
            // Any MessageSource with the same sourceId counts as equal, not only another
            // OutgoingMessage; hashCode agrees by hashing the same id.
            return object instanceof MessageSource
                    ? ObjectUtils.equals(sourceId, ((MessageSource) object).sourceId)
                    : false;
        }
        
        @Override
        public final int hashCode() {
            return sourceId.hashCode();
        }
        
        public final Message createXmppMessage() {
            return messageSupplier.get();
        }
        
        /**
         * Backs MessageView.resend: moves lastActivity to the current server time so the message
         * sorts as newest, tells listeners, then applies sendQueue.keyFunction to this message on
         * the background executor and reduces the outcome to a Void future.
         */
        @Override
        public final ListenableFuture<Void> load() {
            this.lastActivity = Timestamp.ofMillis(appContext.getServerClock().getServerTime());
            AbstractChat.this.notifyObservers();

            return Futures.transform(
                    com.ralvera.Futures.dereference(appContext.getBackgroundExecutor()
                            .submit(Functional.deferredApply(sendQueue.keyFunction, this))),
                    Functions.constant(GeneralUtils.nullVoid)
            );
        }
        
    }
    
    /**
     * Each operation is a loadMessages call for one message.
     */
    public final class SendQueue extends OperationRegistry {
        @Override
        protected final ListenableFuture createOperation(Object o) {
            OutgoingMessage message = (OutgoingMessage) o;
            return loadMessages(message);
        }
        
        @Override
        protected final void onSuccess(Object o, Object o1) {
            MessageSource request = (OutgoingMessage) o;
            PersistentChatMessage result = (PersistentChatMessage) o1;
            String requestId = request.sourceId;
            failedMessageStore.removeValue(requestId, false);
            
            super.onSuccess(request, result);
            onMessageSent(result);
        }
        
        @Override
        protected final void onFailure(Object o, Throwable error) {
            super.onFailure((OutgoingMessage) o, error);
            
            observers.notifyObservers();
        }
        
        /**
         * Stops a message: cancels the load of each pending upload in cacheLoader, then the
         * message's own operation through the registry's cancel, and notifies listeners.
         */
        public final ListenableFuture<PersistentChatMessage> send(OutgoingMessage message) {
            for (UploadSource id : ImmutableList.copyOf(message.getPendingUploads())) {
                cacheLoader.cancel(id);
            }
            
            ListenableFuture<PersistentChatMessage> future = super.cancel(message);
            observers.notifyObservers();
            return future;
        }
        
        @Override
        public final ListenableFuture cancel(Object key) {
            return send((OutgoingMessage) key);
        }
    }
    
    /**
     * One load per UploadSource, done by the subclass's loadFromStore.
     */
    final class CacheLoader extends OperationRegistry {
        @Override
        protected final ListenableFuture createOperation(Object o) {
            UploadSource request = (UploadSource) o;
            return loadFromStore(request);
        }
        
        @Override
        protected final void onOperationStarted(ListenableFuture future, Object o) {
            Futures.addCallback((ProgressFuture) future, uploadCallback);
        }
    }
    
    /**
     * Maps one pending UploadSource of a message to a future of its moved attachment.
     */
    final class AttachmentLoader implements Function {
        // enclosing chat, reachable from helpers outside this class
        final AbstractChat chat = AbstractChat.this;
        private final OutgoingMessage outgoing;

        public AttachmentLoader(OutgoingMessage message) {
            outgoing = message;
        }

        /**
         * Joins or starts the load for the source, records that future on the message with
         * putInCache, then chains AttachmentMoveFunction so the result completes only after
         * attachmentMover has placed the file.
         */
        @Override
        public final Object apply(Object o) {
            UploadSource source = (UploadSource) o;
            ProgressFuture opFuture = (ProgressFuture) cacheLoader.getOrStart(source);
            outgoing.putInCache(source, opFuture);

            return ProgressFutures.transformAsync(opFuture, new AttachmentMoveFunction(this, source, opFuture));
        }
    }
    
    /**
     * Sends the message once every attachment future is done; its input is ignored.
     */
    final class MessageSender implements AsyncFunction<Object, PersistentChatMessage> {
        private final OutgoingMessage outgoing;

        public MessageSender(OutgoingMessage message) {
            outgoing = message;
        }

        @Override
        public final ListenableFuture<PersistentChatMessage> apply(Object input) {
            return sendMessage(outgoing);
        }
    }
    
    /**
     * A failure here is only logged; the send itself fails through allAsList in loadMessages,
     * since the same load feeds that chain.
     */
    final class UploadCallback implements FutureCallback {
        @Override
        public final void onSuccess(Object o) {
            FullAttachment result = (FullAttachment) o;
            attachmentsManager.getRepository().addValue(result);
        }
        
        @Override
        public final void onFailure(Throwable error) {
            LOG.error("Failed to upload file due to exception", error);
        }
    }
    
    final class UploadIdMapper implements Function {
        @Override
        public final Object apply(Object o) {
            FlakeId attachmentId = ((FullAttachment) o).getID();
            return attachmentsManager.getAttachment(attachmentId);
        }
    }
    
    
    final class MessageFactory implements FailedMessageStore.MessageListener {
        
        @Override
        public final OutgoingMessage apply(PersistentChatMessage entity) {
            return new OutgoingMessage(entity);
        }
    }
    
    
    /**
     * Read-only view of an OutgoingMessage for the message list UI; most getters read straight
     * from the wrapped message.
     */
    public static final class MessageView implements StoredChatMessage {
        private final OutgoingMessage outgoing;
        
        private MessageView(OutgoingMessage outgoing) {
            this.outgoing = outgoing;
        }
        
        public static MessageView of(OutgoingMessage outgoing) {
            return new MessageView(outgoing);
        }

        @Override
        public final AccountId getAuthor() {
            return outgoing.chat.getJid();
        }

        @Override
        public final String getText() {
            return outgoing.text;
        }

        /**
         * Status follows from membership: in failedMessageStore and in sendQueue means sending, in
         * the store but no longer queued means send_failed, and out of the store, as after
         * SendQueue.onSuccess, means stored.
         */
        @Override
        public final ChatMessage.Status getStatus() {
            OutgoingMessage message = outgoing;
                    
            String sourceId = message.sourceId;
            return message.chat.failedMessageStore.contains(sourceId)
                    ? (message.chat.sendQueue.contains(message)
                            ? ChatMessage.Status.sending
                            : ChatMessage.Status.send_failed)
                    : ChatMessage.Status.stored;
        }

        @Override
        public final Timestamp getTimestamp() {
            return outgoing.getLastActivity();
        }

        @Override
        public final boolean isIncoming() {
            return true;
        }
        
        /**
         * Delegates to the wrapped message's equals, so two views of messages with the same
         * sourceId are equal; hashCode uses the same message.
         */
        @Override
        public final boolean equals(Object object) {
            return object == this
                    ? true
                    : (object == null ? false : object.equals(outgoing));
        }

        /**
         * Runs OutgoingMessageCancelTask on the background executor, which removes the message
         * from failedMessageStore and cancels its uploads and send.
         */
        @Override
        public final void dismiss() {
            OutgoingMessage message = outgoing;
            message.chat.appContext.getBackgroundExecutor().execute(new OutgoingMessageCancelTask(message));
        }

        @Override
        public final AccountId getSenderID() {
            return outgoing.chat.jid;
        }
        
        @Override
        public final FlakeId getID() {
            return null;
        }
        
        @Override
        public final List<Attachment> getAttachments() {
            return outgoing.getAttachmentViews();
        }
        
        @Override
        public final int hashCode() {
            return outgoing.hashCode();
        }
        
        /**
         * See OutgoingMessage.load: the message's lastActivity moves to now before it is handed to
         * sendQueue.keyFunction again.
         */
        @Override
        public final ListenableFuture<Void> resend() {
            return outgoing.load();
        }

        @Override
        public final Collection<MediaItem> getMedia() {
            return outgoing.media;
        }
        
        @Override
        public final CallRecord getCallRecord() {
            return null;
        }

        @Override
        public final Collection<Transaction2> getTransactions() {
            return outgoing.getTransactions();
        }

        @Override
        public final Optional<GeoLocation2> getLocation() {
            return outgoing.location;
        }
        
    }
    
}
