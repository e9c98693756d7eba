/*
 * Keeps one conversation's outgoing chat messages that the server has not yet confirmed, and
 * drives their delivery. A new or restored message is put into the undelivered storage and handed
 * to the send watcher. The watcher uploads each pending attachment through the upload watcher,
 * waits for all uploads, then calls the abstract stanza sender; on success the message leaves
 * storage and chatMessageDelivered runs. Callers see messages only as ChatMessageProxy wrappers,
 * whose status comes from storage and send-watcher membership. Storage changes reach this
 * handler's observers through the shared delegate, and subclasses supply the uploader, the stanza
 * sender and the local account ID.
 */
package com.ralvera.client.chat.impl.delivery;

import com.ralvera.GeneralUtils;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.cache.store.PersistentAttachment;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.LegacyChatMessage;
import com.ralvera.client.chat.NewMessage;
import com.ralvera.client.chat.impl.MessageData;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.concurrent.OperationsWatcher;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for resending undelivered messages, including uploading messages' attachments
 */
public abstract class ChatMessageDeliveryHandler implements Observable<ChatMessageDeliveryHandler> {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageDeliveryHandler.class);
    /**
     * One converter instance serves both the storage, for entries it rebuilds itself, and
     * restore(), for lists passed in by callers.
     */
    private final RestorePersistentMessage restorePersistentMessage = new RestorePersistentMessage();
    private final SendMessageWatcher sendMessageWatcher = new SendMessageWatcher();
    private final UploadAttachmentWatcher uploadAttachmentWatcher = new UploadAttachmentWatcher();
    /**
     * Receives the storage's updates through the link made in the constructor and passes them,
     * along with the handler's own notifications, to external observers.
     */
    private final ObservableDelegate<ChatMessageDeliveryHandler, Object> observableSupport =
            new ObservableDelegate<>(this);
    /**
     * Given to every UndeliveredChatMessage so it can turn an uploaded attachment into an
     * Attachment by looking up its ID in the attachments registry.
     */
    private final Function<TFullAttachment, Attachment> attachmentGetter = new UploadedAttachmentGetter();
    private final FutureCallback<TFullAttachment> attachmentUploadCallback = new AttachmentUploadCallback();
    private final UndeliveredMessagesStorage storage;

    private final WiperClientContext context;
    private final Attachments attachments;

    private final AccountId opponentID;

    public ChatMessageDeliveryHandler(WiperClientContext context, AccountId opponentID,
                                      Attachments attachments, boolean whisper) {

        // Validate.notNull throws NullPointerException on a null argument, so no handler is built
        // without a context, attachments or opponent.
        this.context = Validate.notNull(context);
        this.attachments = Validate.notNull(attachments);
        this.opponentID = Validate.notNull(opponentID);

        // The store is looked up by opponent and by this account's ID, so each pair of accounts
        // has its own undelivered queue; the converter lets the storage rebuild messages from
        // persisted entries.
        this.storage = new UndeliveredMessagesStorage(
                context.getCache().getUndeliveredMessagesStore(opponentID, getMyID(), true),
                restorePersistentMessage,
                opponentID, whisper);

        // Without this link, puts and removals inside storage would not reach observers registered
        // on the handler.
        storage.addObserver(observableSupport);
    }

    public void restore(List<PersistentChatMessage> persistentUndeliveredChatMessage) {
        // Iterables.transform is lazy, so each persisted entry becomes an UndeliveredChatMessage
        // only as storage iterates the view. Restoring only stores the messages and does not start
        // sending them; resend or resendAll does that.
        storage.put(Iterables.transform(persistentUndeliveredChatMessage, restorePersistentMessage));
    }

    public int size() {
        return storage.size();
    }

    public ChatMessage get(int index) {
        // A new proxy is created on every call, so two calls for the same index return different
        // objects that share one delegate.
        return ChatMessageProxy.of(storage.get(index));
    }

    /**
     * Works only for proxies handed out by get or sendMessage, because the lookup unwraps the
     * delegate; any other ChatMessage implementation gives -1.
     */
    public int indexOf(ChatMessage chatMessage) {
        int indexOf;

        if (chatMessage instanceof ChatMessageProxy) {
            ChatMessageProxy proxy = (ChatMessageProxy) chatMessage;
            indexOf = storage.indexOf(proxy.delegate);
        } else {
            indexOf = -1;
        }

        return indexOf;
    }

    public void remove(String xmppID) {
        // Removal and cancellation share the handler's lock with sendMessage, so a message cannot
        // be removed between being put into storage and having its send started.
        synchronized (this) {
            UndeliveredChatMessage message = storage.remove(xmppID, true);
            if (message != null) {
                // SendMessageWatcher.cancelOperation first cancels each of the message's
                // attachment uploads and notifies observers itself, so observers are notified a
                // second time here. An unknown xmppID changes nothing and notifies no one.
                sendMessageWatcher.cancelOperation(message);
                notifyObservers();
            }
        }
    }

    public void removeAll() {
        synchronized (this) {
            // Clears storage and cancels all sends under the lock; observers are notified once,
            // after the lock is released, even when nothing was stored.
            storage.removeAll();
            sendMessageWatcher.cancelAll();
        }
        notifyObservers();
    }

    /**
     * Returns both the delivery future and a proxy the caller can show at once. The message is
     * stored before its send starts, so if sending fails it stays in storage, reported as
     * send_failed, ready for resend.
     */
    public Pair<ListenableFuture<TChatMessage>, ChatMessage> sendMessage(NewMessage newMessage) {
        // The message's timestamp is read from the server time supplier here, outside the lock.
        UndeliveredChatMessage undeliveredChatMessage = new UndeliveredChatMessage(newMessage);

        synchronized (this) {
            ListenableFuture<TChatMessage> send;

            storage.put(undeliveredChatMessage);
            send = sendMessageWatcher.runOrGetRunning(undeliveredChatMessage);
            return ImmutablePair.of(send, ChatMessageProxy.of(undeliveredChatMessage));
        }
    }

    // Upload all message's attachments, wait till finished and send chat message via XMPP
    protected ListenableFuture<TChatMessage> sendMessage(final UndeliveredChatMessage message) {

        // Each pending upload goes through the upload watcher and the message is told to watch its
        // future. toList builds the list eagerly, so every upload starts now and not when the
        // futures are first read.
        List<ProgressListenableFuture<TFullAttachment>> attachmentUploads =
                FluentIterable.from(message.getUploads())
                        .transform(new UploadAttachmentOf(message))
                        .toList();

        ListenableFuture<TChatMessage> future;

        // With no uploads the stanza is sent directly. Otherwise Futures.allAsList succeeds only
        // when every upload succeeds and fails as soon as one fails; then the stanza is never
        // sent. For example, if the second of two uploads fails, the returned future fails and the
        // message stays stored.
        if (attachmentUploads.isEmpty()) {
            future = sendMessageStanza(message);
        } else {
            ListenableFuture<List<TFullAttachment>> uploadsFinished = Futures.allAsList(attachmentUploads);
            future = Futures.transformAsync(uploadsFinished, new SendMessageStanza(message));
        }

        return future;
    }

    private ListenableFuture<TChatMessage> sendMessageStanza(UndeliveredChatMessage input) {
        // The cast selects the abstract MessageData overload; without it the call would resolve to
        // this same method and recurse without end.
        return sendMessageStanza((MessageData) input);
    }

    public ListenableFuture<Void> resendAll() {
        // UndeliveredChatMessageBase.resend is applied to each stored message as allAsList
        // iterates the lazy view. The combined future completes with GeneralUtils.nullVoid once
        // all resends succeed, and fails if any one fails.
        Iterable<ListenableFuture<Void>> resendOps = Iterables.transform(storage, UndeliveredChatMessageBase.resend);
        return Futures.transform(Futures.allAsList(resendOps), Functions.constant(GeneralUtils.nullVoid));
    }

    public void addObserver(Observer<? super ChatMessageDeliveryHandler> observer) {
        observableSupport.addObserver(observer);
    }

    /**
     * Called after a successful send, once the message has already been removed from storage.
     */
    protected abstract void chatMessageDelivered(TChatMessage message);
    /**
     * The constructor calls this to locate the store, so a subclass must be able to answer before
     * its own constructor body has run.
     */
    protected abstract AccountId getMyID();


    public void handleUpdate(Object updatedObject) {
        observableSupport.handleUpdate(updatedObject);
    }

    public void notifyObservers() {
        observableSupport.notifyObservers();
    }


    public int observersCount() {
        return observableSupport.observersCount();
    }

    public void removeObserver(Observer<? super ChatMessageDeliveryHandler> observer) {
        observableSupport.removeObserver(observer);
    }

    public void removeObservers() {
        observableSupport.removeObservers();
    }

    /**
     * Uploads raw attachment data
     *
     * @param uploadData Data to upload
     * @return Future of uploaded attachment
     */
    protected abstract ProgressListenableFuture<TFullAttachment> uploadAttachment(UploadData uploadData);

    /**
     * Should: build proper XMPP reply, execute, parse server result and return its TChatMessage representation
     *
     * @param data message to send
     * @return XMPP send message response
     */
    protected abstract ListenableFuture<TChatMessage> sendMessageStanza(MessageData data);

    private class RestorePersistentMessage implements UndeliveredMessagesStorage.Converter {

        @Override
        public UndeliveredChatMessage apply(PersistentChatMessage input) {
            return new UndeliveredChatMessage(input);
        }
    }

    /**
     * Upload futures are tracked by UploadData, which lets UploadAttachmentOf start or reuse each
     * upload and lets the send watcher cancel them by the same key. Each new upload gets
     * attachmentUploadCallback.
     */
    private class UploadAttachmentWatcher extends OperationsWatcher<TFullAttachment,
            ProgressListenableFuture<TFullAttachment>, UploadData>
    {
        @Override
        protected ProgressListenableFuture<TFullAttachment> runOperation(UploadData uploadData) {
            return uploadAttachment(uploadData);
        }

        @Override
        protected void addCallback(ProgressListenableFuture<TFullAttachment> newOperation, UploadData uploadData) {
            Futures.addCallback(newOperation, attachmentUploadCallback);
        }
    }

    /**
     * Tracks sends by UndeliveredChatMessage, whose equals and hashCode use only the xmppID.
     * getStatus reports sending while a message is held here.
     */
    private class SendMessageWatcher extends OperationsWatcher<TChatMessage, ListenableFuture<TChatMessage>, UndeliveredChatMessage> {

        @Override
        protected ListenableFuture<TChatMessage> runOperation(UndeliveredChatMessage undeliveredChatMessage) {
            return sendMessage(undeliveredChatMessage);
        }

        @Override
        public ListenableFuture<TChatMessage> cancelOperation(UndeliveredChatMessage undeliveredChatMessage) {
            // Uploads are cancelled before the send itself, so a dismissed message's attachments
            // stop as well.
            for(UploadData uploadData : undeliveredChatMessage.getUploads()) {
                uploadAttachmentWatcher.cancelOperation(uploadData);
            }
            ListenableFuture<TChatMessage> result = super.cancelOperation(undeliveredChatMessage);
            observableSupport.notifyObservers();
            return result;
        }

        @Override
        protected void onResult(UndeliveredChatMessage chatMessage, TChatMessage message) {
            super.onResult(chatMessage, message);
            // Removal comes before chatMessageDelivered, so by the time the subclass hears of
            // delivery the message is no longer among the undelivered ones.
            storage.remove(chatMessage.getXmppID(), false);
            chatMessageDelivered(message);
        }

        @Override
        protected void onFailure(UndeliveredChatMessage chatMessage, Throwable failure) {
            // A failed message stays in storage, so getStatus turns to send_failed; the
            // notification lets observers show that.
            super.onFailure(chatMessage, failure);
            observableSupport.notifyObservers();
        }
    }

    private class AttachmentUploadCallback implements FutureCallback<TFullAttachment> {

        @Override
        public void onSuccess(TFullAttachment result) {
            // Each finished upload is recorded in the attachments storage, whether or not the
            // message's send succeeds later.
            attachments.getStorage().put(result);
        }

        @Override
        public void onFailure(Throwable t) {
            log.error("Failed to upload file due to exception", t);
        }
    }

    /**
     * The list of uploaded attachments passed in by transformAsync is ignored; the stanza is built
     * from the message itself.
     */
    private class SendMessageStanza implements AsyncFunction<Object, TChatMessage> {

        private final UndeliveredChatMessage input;

        @Override
        public ListenableFuture<TChatMessage> apply(Object any) {
            return sendMessageStanza(input);
        }

        public SendMessageStanza(UndeliveredChatMessage input) {
            this.input = input;
        }
    }

    private class UploadedAttachmentGetter implements Function<TFullAttachment, Attachment> {

        @Override
        public Attachment apply(TFullAttachment input) {
            FlakeId attachmentID = input.getID();
            return attachments.get(attachmentID);
        }
    }

    private class UploadAttachmentOf implements Function<UploadData, ProgressListenableFuture<TFullAttachment>> {

        private final UndeliveredChatMessage chatMessage;

        public UploadAttachmentOf(UndeliveredChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public ProgressListenableFuture<TFullAttachment> apply(@Nullable UploadData dataToUpload) {
            ProgressListenableFuture<TFullAttachment> upload = uploadAttachmentWatcher.runOrGetRunning(dataToUpload);
            chatMessage.watchForUpload(dataToUpload, upload);
            return upload;
        }
    }

    /**
     * Ordered by timestamp and equal by xmppID; since each resend moves the timestamp, a message's
     * place in the order can change over its life.
     */
    protected class UndeliveredChatMessage extends UndeliveredChatMessageBase implements Comparable<UndeliveredChatMessage> {

        public UndeliveredChatMessage(NewMessage newMessage) {
            super(newMessage, Timestamp.ofMillis(context.getServerTimeSupplier().get()),
                    attachmentGetter, context.getCallbackExecutor());
        }

        public UndeliveredChatMessage(PersistentChatMessage persistentChatMessage) {
            // A restored message keeps its stored xmppID and creation time; attachments not yet
            // uploaded become UploadData to upload again, and uploaded ones become full
            // attachments.
            super(persistentChatMessage.getXmppID(), persistentChatMessage.getText(), persistentChatMessage.getTunes(),
                    Collections2.transform(persistentChatMessage.getUndeliveredAttachments(),
                            context.getConverter().toUploadData()),
                    Collections2.transform(persistentChatMessage.getPersistentAttachments(),
                            PersistentAttachment.toFullAttachment),
                    persistentChatMessage.getCreated(), attachmentGetter, context.getCallbackExecutor());
        }

        public ChatMessage.Status getStatus() {
            // In storage and held by the send watcher gives sending; in storage but not held gives
            // send_failed; no longer in storage gives stored.
            return storage.contains(getXmppID()) ?
                    sendMessageWatcher.contains(this) ? ChatMessage.Status.sending : ChatMessage.Status.send_failed
                    : ChatMessage.Status.stored;
        }

        public AccountId getAuthorID() {
            return getMyID();
        }

        public AccountId getOpponentID() {
            return opponentID;
        }

        @Override
        public ListenableFuture<Void> resend() {
            // The timestamp moves to the current server time before the send, so a resent message
            // sorts by its retry time.
            updateTimestamp();
            return Futures.transform(sendMessageWatcher.runOrGetRunning(this), GeneralUtils.nullVoidFunction());
        }

        public void dismiss() {
            // Goes through the handler's remove, which cancels any running send and its uploads.
            remove(getXmppID());
        }

        public void updateTimestamp() {
            timestamp = Timestamp.ofMillis(context.getServerTimeSupplier().get());
            notifyObservers();
        }

        @Override
        public int compareTo(UndeliveredChatMessage o) {
            // ObjectUtils.compare orders a null timestamp before any non-null one.
            return ObjectUtils.compare(timestamp, o.timestamp);
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals;

            // Any UndeliveredChatMessageBase with the same xmppID is equal, which matches hashCode
            // using only the xmppID.
            if (obj instanceof UndeliveredChatMessageBase) {
                UndeliveredChatMessageBase other = (UndeliveredChatMessageBase) obj;
                equals = ObjectUtils.equals(getXmppID(), other.getXmppID());
            } else {
                equals = false;
            }

            return equals;
        }

        @Override
        public int hashCode() {
            return getXmppID().hashCode();
        }
    }

    /**
     * Read-only view handed to callers: getID and getCallRecord return null and isIncoming returns
     * false; every other method reads from or acts on the delegate, and indexOf unwraps it.
     */
    private static class ChatMessageProxy implements LegacyChatMessage {

        private final UndeliveredChatMessage delegate;

        @Override
        public FlakeId getID() {
            return null;
        }

        @Override
        public String getXmppID() {
            return delegate.getXmppID();
        }

        @Override
        public String getText() {
            return delegate.getText();
        }

        @Override
        public ChatMessage.Status getStatus() {
            return delegate.getStatus();
        }

        @Override
        public Timestamp getTimestamp() {
            return delegate.getTimestamp();
        }

        @Override
        public boolean isIncoming() {
            return false;
        }

        @Override
        public AccountId getAuthor() {
            return delegate.getAuthorID();
        }

        @Override
        public AccountId getOpponentID() {
            return delegate.getOpponentID();
        }

        @Override
        public List<Attachment> getAttachments() {
            return delegate.getAttachments();
        }

        @Override
        public ListenableFuture<Void> resend() {
            return delegate.resend();
        }

        @Override
        public void dismiss() {
            delegate.dismiss();
        }

        @Override
        public Collection<MediaItem> getTuneItems() {
            return delegate.getTuneItems();
        }

        @Override
        public CallRecord getCallRecord() {
            return null;
        }

        private ChatMessageProxy(UndeliveredChatMessage delegate) {
            this.delegate = delegate;
        }

        public static ChatMessageProxy of(UndeliveredChatMessage delegate) {
            return new ChatMessageProxy(delegate);
        }
    }
}
