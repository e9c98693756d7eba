/*
 * Holds the user's outgoing chat messages until the server confirms them, and drives their
 * delivery. sendMessage escapes the text, records the message in both the list and the ID map, and
 * starts delivery. deliverIfNeeded reuses an in-flight future from ongoingSends or calls deliver.
 * deliver first uploads any attached data not yet mapped to an ID and then calls the subclass's
 * sendMessage. On success the message is dropped and passed to chatMessageDelivered; on failure it
 * stays listed with send_failed status and can be resent. Public mutators check the context's
 * threading assertion, and changes notify observers.
 */
package com.ralvera.client.chat.impl;

import com.ralvera.GeneralUtils;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.attachment.LocalAttachment;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutures;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatMessageDeliveryHandler implements Observable<ChatMessageDeliveryHandler> {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageDeliveryHandler.class);
    private static final ChatMessageSortPredicate SORT_PREDICATE = new ChatMessageSortPredicate();

    /**
     * Maps a finished upload to the Attachment registered under its ID; used to build
     * upload-progress futures.
     */
    private final Function<TFullAttachment, Attachment> attachmentGetter = new UploadedAttachmentGetter();

    /**
     * Display order of pending messages; undeliveredMessagesMap indexes the same objects by XMPP
     * ID, and add and remove always update both.
     */
    private final List<UndeliveredChatMessage> undeliveredMessages = Lists.newArrayList();
    private final Map<String, UndeliveredChatMessage> undeliveredMessagesMap = Maps.newHashMap();
    /**
     * A message is present here only while a send is in flight, which is what getStatus reads;
     * concurrent because callbacks touch it from the callback executor.
     */
    private final Map<UndeliveredChatMessage, ListenableFuture<TChatMessage>> ongoingSends = Maps.newConcurrentMap();

    private final ObservableSupport<ChatMessageDeliveryHandler> observableSupport = new ObservableSupport<>(this);

    private final WiperClientContext context;
    private final Attachments attachments;

    public ChatMessageDeliveryHandler(WiperClientContext context, Attachments attachments) {
        this.context = Validate.notNull(context);
        this.attachments = Validate.notNull(attachments);
    }

    public int size() {
        return undeliveredMessages.size();
    }

    public ChatMessage get(int i) {
        return undeliveredMessages.get(i);
    }

    /**
     * Only UndeliveredChatMessage instances can be in the list, so anything else yields -1 without
     * a search.
     */
    public int indexOf(ChatMessage object) {
        return (object instanceof UndeliveredChatMessage) ? undeliveredMessages.indexOf(object) : -1;
    }

    /**
     * An unknown ID is a no-op with no notification; for a known one the send is cancelled on the
     * background executor and observers are told.
     */
    public void remove(String xmppID) {
        context.getThreadingAssertion().check();

        UndeliveredChatMessage chatMessage = undeliveredMessagesMap.remove(xmppID);
        if (chatMessage != null) {
            undeliveredMessages.remove(chatMessage);
            final ListenableFuture<TChatMessage> pendingSend = ongoingSends.remove(chatMessage);
            if (pendingSend != null) {
                context.getBackgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        pendingSend.cancel(true);
                    }
                });
            }

            notifyObservers();
        }
    }

    public void removeAll() {
        context.getThreadingAssertion().check();

        for (UndeliveredChatMessage message : ImmutableList.copyOf(undeliveredMessages)) { // copy is needed to relieve from ConcurrentModificationException
            remove(message.getXmppID());
        }
    }

    public Pair<ListenableFuture<TChatMessage>, ChatMessage> sendMessage(String text, List<UploadData> attachedData) {
        context.getThreadingAssertion().check();

        // Text is XML-escaped once here, so the subclass send receives already escaped text.
        UndeliveredChatMessage chatMessage = new UndeliveredChatMessage(escapeText(text), attachedData);
        add(chatMessage);

        ListenableFuture<TChatMessage> send = deliverIfNeeded(chatMessage);
        // Sorting again here keeps the list ordered by the timestamp that deliverIfNeeded just
        // refreshed.
        sort();

        notifyObservers();
        return ImmutablePair.of(send, (ChatMessage) chatMessage);
    }

    private String escapeText(String text) {
        return StringUtils.escapeForXML(text);
    }

    private void add(UndeliveredChatMessage chatMessage) {
        undeliveredMessages.add(chatMessage);
        undeliveredMessagesMap.put(chatMessage.getXmppID(), chatMessage);
    }

    private ListenableFuture<TChatMessage> deliverIfNeeded(final UndeliveredChatMessage chatMessage) {
        context.getThreadingAssertion().check();

        // If a send is already running, the same future is returned, so repeated resends never
        // start a second delivery.
        ListenableFuture<TChatMessage> send = ongoingSends.get(chatMessage);
        if (send == null) {
            send = deliver(chatMessage);

            Futures.addCallback(send, new FutureCallback<TChatMessage>() {
                @Override
                public void onSuccess(TChatMessage sentChatMessage) {
                    // Removing by ID drops the message from the list, the map and ongoingSends,
                    // before the server's copy is handed to chatMessageDelivered.
                    ChatMessageDeliveryHandler.this.remove(chatMessage.getXmppID());
                    anyway();
                    chatMessageDelivered(sentChatMessage);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    log.debug("Got error while trying to deliver message", throwable);
                    // The message stays listed; dropping it from ongoingSends turns its status
                    // into send_failed so it can be resent.
                    ongoingSends.remove(chatMessage);
                    anyway();
                }

                private void anyway() {
                    context.getThreadingAssertion().check();
                    notifyObservers();
                }
            }, context.getCallbackExecutor());

            // Each attempt restamps the message with server time, so a resent message moves in the
            // sorted order.
            chatMessage.updateTimestamp();
            // A future that already completed is not recorded, so the message is not reported as
            // sending afterwards.
            if (! send.isDone()) {
                ongoingSends.put(chatMessage, send);
            }
            sort();
            notifyObservers();
        }

        return send;
    }

    protected ListenableFuture<TChatMessage> deliver(final UndeliveredChatMessage chatMessage) {
        List<ProgressListenableFuture<TFullAttachment>> fileUploads = uploadFilesIfRequired(chatMessage);
        // With nothing left to upload the message is sent at once; otherwise allAsList waits for
        // every upload, and if any upload fails the combined future fails and the message is not
        // sent.
        if (fileUploads.isEmpty()) {
            return sendMessage(chatMessage);
        }

        return Futures.transform(Futures.allAsList(fileUploads), new AsyncFunction<List<TFullAttachment>, TChatMessage>() {
            @Override
            public ListenableFuture<TChatMessage> apply(List<TFullAttachment> fullAttachments) throws Exception {
                return sendMessage(chatMessage);
            }
        });
    }

    /**
     * Only data without a recorded ID is uploaded, so a resend after a partial failure repeats
     * just the missing files: with three attachments and two already uploaded, one upload starts.
     */
    private List<ProgressListenableFuture<TFullAttachment>> uploadFilesIfRequired(UndeliveredChatMessage chatMessage) {
        final Map<UploadData, FlakeId> uploadedFileMap = chatMessage.uploadedFileMap;
        List<ProgressListenableFuture<TFullAttachment>> uploads = Lists.newArrayList();

        for (UploadData uploadData : chatMessage.getAttachedData()) {
            if (uploadedFileMap.get(uploadData) == null) {
                ProgressListenableFuture<TFullAttachment> uploadFuture = uploadAttachment(uploadData);
                chatMessage.pendingUploads.put(uploadData, uploadFuture);
                Futures.addCallback(uploadFuture, new AttachmentUploadCallback(chatMessage, uploadData));
                uploads.add(uploadFuture);
            }
        }
        return uploads;
    }

    protected abstract ProgressListenableFuture<TFullAttachment> uploadAttachment(UploadData uploadData);

    protected abstract AccountId getMyID();

    protected abstract ListenableFuture<TChatMessage> sendMessage(String xmppID, String escapeForXML, Collection<FlakeId> attachmentIDs);

    protected abstract void chatMessageDelivered(TChatMessage deliveredChatMessage);

    private ListenableFuture<TChatMessage> sendMessage(UndeliveredChatMessage chatMessage) {
        return sendMessage(chatMessage.getXmppID(), chatMessage.getText(), chatMessage.getAttachmentIDs());
    }

    private void sort() {
        Collections.sort(undeliveredMessages, SORT_PREDICATE);
    }

    @Override
    public void addObserver(Observer<? super ChatMessageDeliveryHandler> observer) {
        observableSupport.addObserver(observer);
    }
    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }
    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }
    @Override
    public void removeObserver(Observer<? super ChatMessageDeliveryHandler> observer) {
        observableSupport.removeObserver(observer);
    }
    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }


    /**
     * Records a finished upload on its message so later sends and attachment views use the server
     * ID; a failed upload is only logged.
     */
    private class AttachmentUploadCallback implements FutureCallback<TFullAttachment> {
        private final UndeliveredChatMessage chatMessage;
        private final UploadData uploadedAttachmentData;

        public AttachmentUploadCallback(UndeliveredChatMessage chatMessage, UploadData uploadedAttachmentData) {
            this.chatMessage = chatMessage;
            this.uploadedAttachmentData = uploadedAttachmentData;
        }

        @Override
        public void onSuccess(TFullAttachment uploadedAttachment) {
            // The uploaded attachment is stored first, so attachments.get can resolve the ID
            // recorded just after.
            attachments.getStorage().put(uploadedAttachment);
            chatMessage.pendingUploads.remove(uploadedAttachmentData);
            chatMessage.uploadedFileMap.put(uploadedAttachmentData, uploadedAttachment.getID());
        }
        @Override
        public void onFailure(Throwable throwable) {
            log.error("Failed to upload file due to exception", throwable);
        }
    }

    private class UploadedAttachmentGetter implements Function<TFullAttachment, Attachment> {
        @Override
        public Attachment apply(TFullAttachment fullAttachment) {
            return attachments.get(fullAttachment.getID());
        }
    }

    /**
     * Status, author and attachment views come from the enclosing handler's state; the maps are
     * concurrent because upload callbacks can run on other threads.
     */
    protected class UndeliveredChatMessage extends UndeliveredChatMessageBase {
        private final Map<UploadData, FlakeId> uploadedFileMap = Maps.newConcurrentMap();
        private final Map<UploadData, ProgressListenableFuture<TFullAttachment>> pendingUploads = Maps.newConcurrentMap();

        public UndeliveredChatMessage(String text, List<UploadData> attachedData) {
            super(text, attachedData);
        }

        @Override
        public Status getStatus() {
            // There is no delivered state: a delivered message is removed from the handler
            // entirely.
            return ongoingSends.containsKey(this) ? Status.sending : Status.send_failed;
        }
        @Override
        public AccountId getAuthorID() {
            return getMyID();
        }

        /**
         * Returns the values view of the map, holding IDs only for data that finished uploading.
         */
        public Collection<FlakeId> getAttachmentIDs() {
            return uploadedFileMap.values();
        }

        /**
         * Each attached data item appears as the registered attachment once its ID is known, and
         * as a local attachment that reports upload progress until then.
         */
        @Override
        public List<Attachment> getAttachments() {
            List<Attachment> attachedAttachments = Lists.newArrayList();
            for (UploadData uploadData : getAttachedData()) {
                final FlakeId attachmentID = uploadedFileMap.get(uploadData);
                if (attachmentID == null) {
                    attachedAttachments.add(new LocalAttachmentWithUpload(uploadData));
                } else {
                    attachedAttachments.add(attachments.get(attachmentID));
                }
            }
            return attachedAttachments;
        }

        @Override
        public ListenableFuture<Void> resend() {
            context.getThreadingAssertion().check();
            // Goes through deliverIfNeeded, so a send already in flight is reused, and maps its
            // result to a Void future.
            return Futures.transform(deliverIfNeeded(this), GeneralUtils.nullVoidFunction());
        }

        @Override
        public void dismiss() {
            context.getThreadingAssertion().check();
            // Removes from the list and the map, and cancels any running send for this message.
            ChatMessageDeliveryHandler.this.remove(getXmppID());
            // This runs even when the message was already removed, so observers are notified in
            // every case.
            notifyObservers();
        }

        public void updateTimestamp() {
            // Uses the server time supplier in milliseconds, so ordering follows the server clock.
            this.timestamp = Timestamp.ofMillis(context.getServerTimeSupplier().get());
        }

        private class LocalAttachmentWithUpload extends LocalAttachment {
            public LocalAttachmentWithUpload(UploadData uploadData) {
                super(uploadData);
            }

            @Override
            public boolean isUploading() {
                // True while the handler holds a pending upload future for this data.
                return pendingUploads.containsKey(getAttachedData());
            }

            @Override
            public ProgressListenableFuture<Attachment> getUploadProgress() {
                final ProgressListenableFuture<TFullAttachment> upload = pendingUploads.get(getAttachedData());
                // No pending upload gives null; otherwise the progress future is mapped to the
                // registered Attachment on the callback executor.
                return (upload == null) ? null : ProgressListenableFutures.transform(
                        upload,
                        attachmentGetter,
                        context.getCallbackExecutor()
                );
            }
        }
    }
}
