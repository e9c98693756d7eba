/*
 * Holds one chat message that has not been delivered yet: its ID, text, media items, the
 * attachment data still to upload and the attachments already uploaded. Callers register each
 * in-flight upload with watchForUpload, and the callback added there moves that data from uploads
 * to uploadedAttachments on success, or only drops its pending entry on failure. getAttachments
 * merges both lists into Attachment views, and the local views read pendingUploads to report
 * whether they are uploading and how far along they are. Subclasses decide how to send again
 * through resend, which the static resend function exposes to Guava transforms.
 */
package com.ralvera.client.chat.impl.delivery;

import com.ralvera.Timestamp;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.LocalAttachment;
import com.ralvera.client.chat.NewMessage;
import com.ralvera.client.chat.impl.MessageData;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.Identifiable;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutures;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;

// Models an undelivered chat message and tracks the uploads of its attachments
public abstract class UndeliveredChatMessageBase implements MessageData, Identifiable<String> {

	// === Fields ===

	public static final Function<UndeliveredChatMessageBase, ListenableFuture<Void>> resend = new Resend();

	/**
	 * Links each upload data to its in-flight upload future. An entry lives from watchForUpload
	 * until that upload finishes, and LocalAttachmentWithUpload reads it without taking the lock,
	 * which the concurrent map permits.
	 */
	private final Map<UploadData, ProgressListenableFuture<TFullAttachment>> pendingUploads = Maps.newConcurrentMap();

	private final Function<UploadData, Attachment> toLocalAttachment = new ToLocalAttachment();

	private final String xmppID;
	private final String text;
	private final Collection<MediaItem> tuneItems;
    protected final List<UploadData> uploads;
    protected final List<TFullAttachment> uploadedAttachments;
    protected Timestamp timestamp;

    private final Function<TFullAttachment, Attachment> attachmentGetter;
    private final Executor callbackExecutor;

	// === Constructors ===

    protected UndeliveredChatMessageBase(String xmppID,
                                         String text,
                                         Collection<MediaItem> tuneItems,
                                         Iterable<UploadData> uploadDatas,
                                         Iterable<TFullAttachment> uploadedAttachments,
                                         Timestamp timestamp,
                                         Function<TFullAttachment, Attachment> attachmentGetter,
                                         Executor callbackExecutor)
    {
		this.xmppID = xmppID;
		this.text = text;
        // The copies decouple the message from the caller's collections. The copy-on-write lists
        // let getAttachments and outside readers iterate while upload callbacks on other threads
        // remove and add entries, without ConcurrentModificationException.
        this.tuneItems = ImmutableList.copyOf(tuneItems);
        this.uploads = Lists.newCopyOnWriteArrayList(uploadDatas);
        this.uploadedAttachments = Lists.newCopyOnWriteArrayList(uploadedAttachments);
        this.timestamp = Validate.notNull(timestamp);
        this.attachmentGetter = Validate.notNull(attachmentGetter);
        this.callbackExecutor = Validate.notNull(callbackExecutor);
    }

	/**
	 * Keeps the given collections as they are, with no copy and no null checks, so the message
	 * shares them with the caller.
	 */
	public UndeliveredChatMessageBase (String xmppID, String text, Collection<MediaItem> tuneItems, List<UploadData> uploads, List<TFullAttachment> uploadedAttachments,
                                      Function<TFullAttachment, Attachment> attachmentGetter, Executor callbackExecutor) {
		this.xmppID = xmppID;
		this.text = text;
		this.tuneItems = tuneItems;
		this.uploads = uploads;
		this.uploadedAttachments = uploadedAttachments;
        this.attachmentGetter = attachmentGetter;
        this.callbackExecutor = callbackExecutor;
	}

	protected UndeliveredChatMessageBase(NewMessage newMessage,
                                         Timestamp now,
                                         Function<TFullAttachment, Attachment> attachmentGetter,
                                         Executor callbackExecutor)
    {
		// A fixed prefix plus a random UUID gives each new message its own ID. Every attachment
		// starts in uploads and none in uploadedAttachments.
		this("wiper-android-" + UUID.randomUUID().toString(), newMessage.getText(),
				newMessage.getSharingItemsList(), newMessage.getAttachmentsData(), Collections.<TFullAttachment>emptySet(), now, attachmentGetter, callbackExecutor);

	}

	// === Methods ===

	// Indexed entity

	@Override
	public String getID() {
		return xmppID;
	}

	// === Message Data

	public List<Attachment> getAttachments() {
        // Both transforms are lazy, and each pass wraps every upload data in a new
        // LocalAttachmentWithUpload.
        Iterable<Attachment> localWrappedAttachments = Iterables.transform(uploads, toLocalAttachment);
        Iterable<Attachment> remoteAttachments = Iterables.transform(uploadedAttachments, attachmentGetter);

        // Uploaded attachments come first, then local ones. The copy is a snapshot, so later
        // upload completions do not change a list that was already returned.
        return ImmutableList.copyOf(Iterables.concat(remoteAttachments, localWrappedAttachments));
	}

    /**
     * The put replaces any earlier future for the same data. The callback, however, is added only
     * for the first one, so watching D with F1 and then with F2 stores F2, but the completion of
     * F1 decides when D leaves uploads.
     */
    public void watchForUpload(UploadData data, ProgressListenableFuture<TFullAttachment> upload) {
        Object existingUpload;
        synchronized (this) {
            existingUpload = this.pendingUploads.put(data, upload);
        }

        // Do not add multiple listeners for same upload data
        if (existingUpload == null) {
            Futures.addCallback(upload, new UploadFinishedCallback(data));
        }
    }

    /**
     * Runs under the same lock as watchForUpload's put. From then on the attachment is built
     * through attachmentGetter rather than shown as a local upload.
     */
    private void attachmentUploaded(UploadData uploadData, TFullAttachment result) {
        synchronized (this) {
            this.uploads.remove(uploadData);
            this.pendingUploads.remove(uploadData);
            this.uploadedAttachments.add(result);
        }
    }

    /**
     * The data stays in uploads, so it is still listed and persisted as a local attachment, while
     * isUploading now returns false.
     */
    private void uploadFailed(UploadData uploadData) {
        synchronized (this) {
            this.pendingUploads.remove(uploadData);
        }
    }

	@Override
	public String getText() {
		return text;
	}

	@Override
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public Collection<MediaItem> getTuneItems() {
		return tuneItems;
	}

	@Override
	public List<TFullAttachment> getUploadedAttachments() {
		// Returns the live list, so the caller sees later upload completions.
		return uploadedAttachments;
	}

    public List<UploadData> getUploads() {
        return uploads;
    }

    @Override
	public String getXmppID() {
		return xmppID;
	}

    /**
     * Each subclass defines how the message is sent again; the future completes when that attempt
     * ends.
     */
    public abstract ListenableFuture<Void> resend();

	// === Internals ===

	private static class Resend implements Function<UndeliveredChatMessageBase, ListenableFuture<Void>>{
		@Override
		public ListenableFuture<Void> apply(UndeliveredChatMessageBase input) {
			return input.resend();
		}
	}

    private class ToLocalAttachment implements Function<UploadData, Attachment> {
        @Override
        public Attachment apply(UploadData input) {
            return new LocalAttachmentWithUpload(input);
        }
    }

    private class LocalAttachmentWithUpload extends LocalAttachment {

        public LocalAttachmentWithUpload(UploadData attachedData) {
            super(attachedData);
        }

        @Override
        public boolean isUploading() {
            return pendingUploads.containsKey(getAttachedData());
        }

        @Override
        public ProgressListenableFuture<Attachment> getUploadProgress() {
            // Returns null when no upload is in flight for this data. Otherwise it maps the upload
            // result through attachmentGetter on callbackExecutor.
            ProgressListenableFuture<TFullAttachment> upload = pendingUploads.get(getAttachedData());
            if(upload == null) {
                return null;
            } else {
                return ProgressListenableFutures.transform(upload, attachmentGetter, callbackExecutor);
            }
        }
    }

    /**
     * Bound to one upload data; both outcomes update the enclosing message.
     */
    public class UploadFinishedCallback implements FutureCallback<TFullAttachment> {
        private final UploadData uploadData;

        @Override
        public void onSuccess(TFullAttachment result) {
            attachmentUploaded(uploadData, result);
        }

        @Override
        public void onFailure(Throwable t) {
            uploadFailed(uploadData);
        }

        public UploadFinishedCallback(UploadData uploadData) {
            this.uploadData = uploadData;
        }
    }
}
