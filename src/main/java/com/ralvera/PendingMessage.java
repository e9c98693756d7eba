/*
 * Holds the state of a message waiting to reach the server: its payload, an attachment source not
 * yet uploaded, the upload in progress and its creation time. AttachmentCacher records uploads in
 * pendingUpload, and UploadResultHandler later clears the pending state and writes the uploaded
 * attachment into the payload. PendingUpload exposes that upload's state to readers. Changes to
 * the pending fields run through serialExecutor, and subclasses supply send.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessageData;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class PendingMessage implements Identifiable<String> {

	final TRoomMessageData data;
	final Function<FullAttachment, Attachment> uploadMapper;
	private final Executor executor;

	/**
	 * Serializes changes to pendingAttachment and pendingUpload between AttachmentCacher and the
	 * upload callbacks.
	 */
	final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();

	/**
	 * Source still to be uploaded; cleared when its upload succeeds, kept when it fails so a later
	 * send uploads it again.
	 */
	Optional<UploadSource> pendingAttachment = Optional.absent();
	/**
	 * The source currently uploading, paired with its upload future; absent when none is recorded.
	 */
	Optional<ImmutablePair<UploadSource, ProgressFuture<FullAttachment>>> pendingUpload = Optional.absent();
	final Function<UploadSource, Attachment> pendingFactory = new PendingUploadFactory();

	/**
	 * Not final, because a resend restamps it.
	 */
	protected Timestamp created;

	public PendingMessage(TRoomMessageData data, Optional<UploadSource> pendingAttachment , Timestamp created, Function<FullAttachment, Attachment> uploadMapper, Executor executor) {
		this.created = Checks.checkNotNull(created);
		this.data = Checks.checkNotNull(data);
		this.pendingAttachment = pendingAttachment;
		this.executor = Checks.checkNotNull(executor);
		this.uploadMapper = Checks.checkNotNull(uploadMapper);
	}


	/**
	 * Shared stateless helpers: sendFunction sends a message, pendingFilter keeps messages with an
	 * unsent attachment, and idFunction gives the local ID.
	 */
	public static final Function<PendingMessage, ListenableFuture<Void>> sendFunction = new SendRunner();
	public static final Predicate<PendingMessage> pendingFilter = new PendingFilter();
	public static final Function<PendingMessage, String> idFunction = new Function<PendingMessage, String>() {
		@Override public String apply(@Nonnull PendingMessage input) { return input.data.localID; }
	};

	public abstract ListenableFuture<Void> send();

	public final Optional<GeoLocation2> getLocation() {
		return Optional.fromNullable(data.location);
	}

	public final Optional<MediaItem> getMedia() {
		// The payload stores a track; it is converted to a MediaItem when present.
		return Optional.fromNullable(data.tune).transform(MediaItem.fromTrack);
	}

	public final Optional<FullAttachment> getAttachment() {
		return Optional.fromNullable(data.attachment);
	}

	public final Timestamp getCreated() { return created; }

	@Override
	public String getID() {
		return data.localID;
	}



	final class PendingUpload extends AbstractAttachment {

		public PendingUpload(UploadSource attachment) { super(attachment); }

		@Override
		public boolean isUploading() {
			// True only while the recorded upload is for this same source.
			return pendingUpload.isPresent() && ObjectUtils.equals(pendingUpload.get().getLeft(), attachedData);
		}

		@Override
		public ProgressFuture<Attachment> getUploadProgress() {
			// Progress is the recorded upload mapped through uploadMapper on the message's
			// executor; with no upload recorded, the result is null.
			return pendingUpload.transform(new Function<ImmutablePair<UploadSource, ProgressFuture<FullAttachment>>, ProgressFuture<Attachment>>() {
				@Override
				public ProgressFuture<Attachment> apply(@Nonnull ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> input) {
					return ProgressFutures.transform(input.getRight(), PendingMessage.this.uploadMapper, PendingMessage.this.executor);
				}
			}).orNull();
		}
	}

	final class PendingUploadFactory implements Function<UploadSource, Attachment> {

		@Override
		public Attachment apply(UploadSource input) {
			return new PendingUpload(input);
		}
	}

	public final class UploadResultHandler implements FutureCallback<FullAttachment> {

		private final UploadSource source;

		public UploadResultHandler(UploadSource source) { this.source = source; }

		@Override
		public void onSuccess(final FullAttachment result) {
			serialExecutor.run(new Runnable() {
				@Override
				public void run() {
					// Each pending field is cleared only when it refers to this source, so a newer
					// source recorded meanwhile is kept; the result goes into the payload either
					// way.
					for (UploadSource pendingSource : pendingAttachment.asSet()) {
						if (ObjectUtils.equals(pendingSource, source)) {
							pendingAttachment = Optional.absent();
						}
					}
					for (ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> uploadData : pendingUpload.asSet()) {
						if (ObjectUtils.equals(uploadData.getLeft(), source)) {
							pendingUpload = Optional.absent();
						}
					}

					data.attachment = result;
				}
			});
		}

		@Override
		public void onFailure(Throwable t) {
			serialExecutor.run(new Runnable() {
				@Override
				public void run() {
					// A failure clears only the recorded upload; pendingAttachment stays, so
					// PendingFilter still selects the message and its next send uploads again.
					for (ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> uploadData : pendingUpload.asSet()) {
						if (ObjectUtils.equals(uploadData.getLeft(), source)) {
							pendingUpload = Optional.absent();
						}
					}
				}
			});
		}
	}



	static final class PendingFilter implements Predicate<PendingMessage> {

		@Override
		public boolean apply(PendingMessage input) {
			return input.pendingAttachment.isPresent();
		}
	}

	static final class SendRunner implements Function<PendingMessage, ListenableFuture<Void>> {

		@Override
		public ListenableFuture<Void> apply(PendingMessage input) {
			return input.send();
		}
	}


}
