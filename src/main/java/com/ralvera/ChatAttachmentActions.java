/*
 * Opens an attachment's file once its loading future completes. For attachments that are not
 * AbstractAttachment, it also records the downloaded file in the store and, if the setting is on,
 * in the gallery. createLoader attaches both callbacks to the same future: the open callback runs
 * on the main thread and the record callback on the application executor.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import android.app.Activity;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.utils.AndroidFileUtils;

import java.io.File;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatAttachmentActions implements ChatMessageBaseView.FileLoaderFactory {
	private static final Logger logger = LoggerFactory.getLogger(ChatAttachmentActions.class);

	private final DownloadedAttachmentStore store;

	/**
	 * Private; instances come from of.
	 */
	private ChatAttachmentActions(final DownloadedAttachmentStore store) {
		this.store = store;
	}

	public static ChatAttachmentActions of(final DownloadedAttachmentStore store) {
		return new ChatAttachmentActions(store);
	}

	@Override
	public final ListenableFuture<File> apply(@Nonnull final Attachment attachment) {
		// Returns the same future as createLoader, typed as a plain ListenableFuture.
		return createLoader(attachment);
	}

	@Override
	public final ProgressFuture<File> createLoader(@Nonnull final Attachment attachment) {
		final ProgressFuture<File> future = attachment.getFile();
		final String contentType = attachment.getContentType();
		// The content type is stored in OpenFileCallback's fileName field and passed to openFile.
		Futures.addCallback(future, new OpenFileCallback(contentType),
				MainThreadExecutor.getInstance());
		// AbstractAttachment instances skip recording; every other attachment records its ID and
		// path once the file arrives.
		if (!(attachment instanceof AbstractAttachment)) {
			Futures.addCallback(future, new DownloadFileCallback(attachment),
					WiperApplication
					.getInstance().executor);
		}
		return future;
	}

	static final class OpenFileCallback implements FutureCallback<File> {
		private final String fileName;

		OpenFileCallback(final String fileName) {
			this.fileName = fileName;
		}

		@Override
		public final void onSuccess(final File result) {
			final Optional<Activity> activity = WiperApplication
					.getInstance().activityStack.foreground;
			// Opening needs a foreground activity; without one the file is still fetched, but only
			// an error is logged.
			if (activity.isPresent()) {
				AndroidFileUtils.openFile(activity.get(), result, this.fileName);
			} else {
				logger.error("Foreground activity is absent for open file action");
			}
		}

		@Override
		public final void onFailure(@Nonnull final Throwable error) {
			// Uses the application context, so the error can be shown without a foreground
			// activity.
			logger.error("Open file failure ", error);
			AndroidHelpers
			.showException(WiperApplication.getInstance().getApplicationContext(), error);
		}
	}

	final class DownloadFileCallback implements FutureCallback<File> {
		private final Attachment attachment;

		public DownloadFileCallback(final Attachment attachment) {
			this.attachment = attachment;
		}

		@Override
		public final void onSuccess(final File result) {
			final String absPath = result.getAbsolutePath();
			ChatAttachmentActions.this.store
			.addValue(DownloadedAttachment.create(this.attachment.getID(), absPath));
			final WiperApplication instance = WiperApplication.getInstance();
			// Gallery insertion follows the same save-to-gallery setting as the background
			// downloader.
			if (instance.storage.isSaveIncomingToGallery()) {
				AndroidHelpers.addToMediaStore(instance, absPath, this.attachment.getContentType());
			}
		}

		@Override
		public final void onFailure(@Nonnull final Throwable error) {
			ChatAttachmentActions.logger.error("Download file failure ", error);
		}
	}
}
