/*
 * Downloads message attachments in the background, one at a time. Incoming chat and room messages
 * push attachment IDs into roomQueue. requeueSorted resolves those IDs through the attachments
 * manager, keeps the attachments the media settings allow and the store has not yet recorded, and
 * sorts them. autoDownload then prepends their smallest previews, followed by the attachments, to
 * pendingQueue. processNext starts the head of pendingQueue whenever no download is in flight, and
 * DownloadCallback retries that item or removes it and advances; connectivity returning and
 * attachment-repository updates both restart this cycle.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import android.content.Context;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.ContentType;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentDownloader implements Observer {
	private static final Logger logger = LoggerFactory.getLogger(AttachmentDownloader.class);

	/**
	 * Shared executor that runs the queued work, the download transforms and their callbacks.
	 */
	public final static ListeningExecutorService executor = WiperApplication.getInstance().executor;

	/**
	 * Shared with RoomMessageRunnable, which sorts with it before calling autoDownload.
	 */
	final static Ordering<Attachment> attachmentOrdering =
			Ordering.from(new ContentTypeOrdering());

	// Voice notes first, then by detected content type.
	final static class ContentTypeOrdering implements Comparator<Attachment> {
		@Override
		public final int compare(final Attachment a1, final Attachment a2) {
			// Two voice notes compare equal; otherwise ObjectUtils.compare places a null detected
			// type before any non-null one.
			return a1.isVoiceNote() && a2.isVoiceNote()
					? 0
					: a1.isVoiceNote()
						? -1
						: a2.isVoiceNote()
							? 1
							: ObjectUtils.compare(ContentType.detect(a1.getContentType()),
									ContentType.detect(a2.getContentType()));
		}
	}

	/**
	 * Builds a new store on each call; the constructor wraps it in Suppliers.memoize, so each
	 * downloader creates exactly one store, on the first getStore.
	 */
	final static class StoreSupplier implements Supplier<DownloadedAttachmentStore> {
		private final ClientComponent factory;

		public StoreSupplier(final ClientComponent factory) {
			this.factory = factory;
		}

		@Override
		public final DownloadedAttachmentStore get() {
			return new DownloadedAttachmentStore(factory);
		}
	}

	/**
	 * Maps an attachment to its smallest preview, or to absent when its preview list is empty.
	 */
	private static final Function<Attachment, Optional<Attachment.AttachmentPreview>> optionalFunction =
			Functions.compose(new AttachmentListFunction(), Attachment.GET_PREVIEWS);

	/**
	 * Files waiting to download, previews and attachments alike; the head is the one processNext
	 * starts, and it stays queued until its download succeeds or runs out of retries.
	 */
	private final ObservableCollections.ObservableList<FileSource> pendingQueue =
			ObservableCollections.observableList(new ArrayList<FileSource>());

	/**
	 * IDs announced by messages that still have to be resolved through the manager; IDs that do
	 * not yet resolve to a valid attachment stay here for a later requeue.
	 */
	private final ObservableCollections.ObservableList<FlakeId> roomQueue =
			ObservableCollections.observableList(new ArrayList<FlakeId>());

	private final Context context = WiperApplication.getInstance().getApplicationContext();
    private final AppSettings settings = WiperApplication.getInstance().storage;
    private final Predicate<Attachment> attachmentSource =
			new MediaTypeFilter(context, settings);

	/**
	 * Keeps attachments the media filter accepts and whose ID is not yet in the downloaded store.
	 */
	final Predicate<Attachment> attachmentFilter = Predicates.and(attachmentSource,
			Predicates.not(new NotDownloadedPredicate()));

	final class NotDownloadedPredicate implements Predicate<Attachment> {
		@Override
		public final boolean apply(@Nonnull final Attachment attachment) {
			// True when the store already records the ID, so negating it in attachmentFilter drops
			// attachments that were already downloaded.
			return getStore().contains(attachment.getID());
		}
	}

	private final Function<List<FlakeId>, Iterable<Attachment>> messagesToAttachments =
			new AttachmentSplitter();

	final class AttachmentSplitter implements Function<List<FlakeId>, Iterable<Attachment>> {
		@Override
		public Iterable<Attachment> apply(final List<FlakeId> input) {
			final List<FlakeId> list = input;
			// The resolved attachments are copied into a list before removeAll, so only IDs that
			// produced a valid attachment leave the queue.
			final ArrayList<Attachment> attachments = Lists.newArrayList(
					CollectionUtils.filter(CollectionUtils.transform(list, roomResolver),
							Attachment.IS_VALID));
			// Mutates the list that roomQueue.read hands in, so resolved IDs are dequeued as part
			// of reading them.
			list.removeAll(ImmutableList.copyOf(
					Optional.presentInstances(CollectionUtils.transform(attachments, Attachment.GET_ID))));
			return attachments;
		}
	}

	private final DownloadRecordWriter recordWriter = new DownloadRecordWriter();

	/**
	 * Records the attachment ID with the file's absolute path and passes the file on unchanged, so
	 * the next transform in startDownload receives it.
	 */
	final class DownloadRecordWriter implements BinaryFunction<File, Attachment, File> {
		@Override
		public File apply2(File file, Attachment attachment) {
			getStore()
			.addValue(DownloadedAttachment.create(attachment.getID(), file.getAbsolutePath()));
			return file;
		}
	}

	private final RoomResolver roomResolver = new RoomResolver();

	final class RoomResolver implements Function<FlakeId, Attachment> {
		@Override
		public final Attachment apply(final FlakeId roomRef) {
			// Reads the manager field at call time, so it works even though this resolver is
			// created before the constructor assigns manager.
			return manager.getAttachment(roomRef);
		}
	}

	final class MessageListener implements ChatMessageListener, RoomMessageListener2 {
		/**
		 * Runs on the caller's thread and ends in autoDownload, which asserts it is off the UI
		 * thread, so listener callbacks and requestMissingMedia must arrive off that thread.
		 */
		private void addAttachments(final Iterable<Attachment> attachments) {
			final ImmutableList<FlakeId> fromAttachmentIds =
					ImmutableList.copyOf(Optional.presentInstances(CollectionUtils.transform(attachments, Attachment.GET_ID)));
			prependAll(AttachmentDownloader.this.roomQueue, fromAttachmentIds);
			AttachmentDownloader.this.requeueSorted();
		}

		@Override
		public void onMessageReceived(final Chat chat, final StoredChatMessage message) {
			final List<Attachment> list = message.getAttachments();
			// Attachments are skipped when the message has none, or when the sender lookup yields
			// a blocked contact.
			if (!(list.isEmpty() || OptionalUtils.matches(
					UiUtils.getContactForAddress(message.getSenderID()), Contact.isBlockedFilter))) {
				addAttachments(list);
			}
		}

		@Override
		public void onMessage(final RoomChat roomChat, final RoomMessage roomMessage) {
			// The room message's attachment is optional; asSet yields zero or one element, so a
			// message queues at most one attachment.
			for (final Attachment attachment : roomMessage.getAttachment().asSet()) {
				addAttachments(Collections.singleton(attachment));
			}
		}
	}

	/**
	 * Inserts all items at index 0 in one read call, ahead of what is already queued and in their
	 * given order: queue [C] with items [A, B] becomes [A, B, C]. Empty input skips the read
	 * entirely.
	 */
	private static <T> void prependAll(final ObservableCollections.ObservableList<T> queue,
			final List<T> items) {
		if (!items.isEmpty()) {
			queue.read(new Function<List<T>, Boolean>() {
				@Override
				public final Boolean apply(final List<T> input) {
					return input.addAll(0, items);
				}
			});
		}
	}

	@Override
	public final void handleUpdate(final Object data) {
		// Called by the attachment repository this object observes, so repository changes get
		// another chance to resolve IDs still waiting in roomQueue.
		requeueSorted();
	}

	public final void addMessages(final Iterable<StoredChatMessage> messages) {
		// Runs on the executor: flattens the messages' attachments, filters and sorts them, then
		// hands them to autoDownload.
		executor.execute(new Runnable() {
			@Override
			public final void run() {
				final ImmutableList<Attachment> list = attachmentOrdering
						.immutableSortedCopy(CollectionUtils.filter(CollectionUtils2
								.flatMap(messages, StoredChatMessage.attachmentsFunction), attachmentFilter));
				autoDownload(list);
			}
		});
	}

	/** Queues the attachments of the room's loaded messages for download, as new room messages are. */
	public final void requestMissingMedia(final RoomChat room) {
		// Subject to the same off-UI-thread rule as addAttachments.
		listener.addAttachments(Optional.presentInstances(CollectionUtils.transform(room, RoomMessage.ATTACHMENT_FUNCTION)));
	}

	public final void clearQueues() {
		// Clears asynchronously on the executor, so callers such as shutdown return before the
		// queues are actually empty.
		executor.execute(new Runnable() {
			@Override
			public final void run() {
				AttachmentDownloader.this.pendingQueue.read(new ClearFunction());
				AttachmentDownloader.this.roomQueue.read(new ClearFunction());
			}
		});
	}

    public final DownloadedAttachmentStore getStore() {
		// Memoized, so every call returns the same store instance.
		return this.storeSupplier.get();
	}

	public final MessageListener listener = new MessageListener();
	private final MediaScanNotifier mediaScanNotifier = new MediaScanNotifier();

	final class MediaScanNotifier implements BinaryFunction<File, Attachment, File> {
		@Override
		public File apply2(File file, Attachment attachment) {
			// Adds the file to the media store only when the save-to-gallery setting is on; either
			// way it returns the file for the callback.
			if (settings.isSaveIncomingToGallery()) {
				AndroidHelpers.addToMediaStore(context, file.getAbsolutePath(), attachment.getContentType());
			}
			return file;
		}
	}

	public AttachmentDownloader(ChatManager chatManager,
								AccountStore2 accountStore,
								AttachmentsManager manager,
								ClientComponent factory,
								ConnectivityState connectivity) {
		this.manager = manager;
		this.connectivity = connectivity;
		// Registers for repository updates (handleUpdate); shutdown removes this registration.
		manager.getRepository().addObserver(this);
		storeSupplier = Suppliers.memoize(new StoreSupplier(factory));

		// A failure while offline leaves its item at the head of pendingQueue with nothing in
		// flight; this observer starts it again once connectivity returns.
		connectivity.addObserver(new Observer() {
			@Override
			public void handleUpdate(Object data) {
			if (((ConnectivityState) data).isConnected()) {
				processNext();
			}
			}
		});

		chatManager.addMessageListener(listener);
		accountStore.addRoomListener(listener);
	}

	/**
	 * Stops the downloads of a session that ends: detaches from the chats, rooms and attachment
	 * repository, drops the queues and cancels the download in progress.
	 */
	public final void shutdown(final ChatManager chatManager, final AccountStore2 accountStore) {
		chatManager.removeMessageListener(listener);
		accountStore.removeRoomListener(listener);
		manager.getRepository().removeObserver(this);
		clearQueues();
		// Cancelling makes DownloadCallback.onFailure receive a CancellationException, which only
		// logs, so no retry follows.
		for (final ListenableFuture<File> pending : download.asSet()) {
			pending.cancel(true);
		}
		download = Optional.absent();
	}

	public final AttachmentsManager manager;
	/**
	 * Future of the download in flight, absent when idle; processNext checks currentDownload, not
	 * this field, to keep one download at a time.
	 */
	public Optional<? extends ListenableFuture<File>> download = Optional.absent();
	private Optional<DownloadCallback> currentDownload = Optional.absent();
	private final ConnectivityState connectivity;
	private final Supplier<DownloadedAttachmentStore> storeSupplier;

	final class DownloadCallback implements FutureCallback<File> {
		private final FileSource item;
		/**
		 * 1 for the first try; onFailure retries while attempt is at most 2, giving three tries in
		 * all.
		 */
		private final int       attempt;

		public DownloadCallback(final FileSource item, final int attempt) {
			this.item = item;
			this.attempt = attempt;
		}

		@Override
		public final void onSuccess(File result) {
			logger.debug("Download success {}", result.getAbsoluteFile());
			// Both are cleared before removeAndProcessNext, because processNext starts nothing
			// while currentDownload is present.
			AttachmentDownloader.this.currentDownload = Optional.absent();
			AttachmentDownloader.this.download = Optional.absent();
			removeAndProcessNext(this.item);
		}

		@Override
		public final void onFailure(@Nonnull final Throwable error) {
			AttachmentDownloader.this.currentDownload = Optional.absent();
			AttachmentDownloader.this.download = Optional.absent();
			if (error instanceof CancellationException) {
				logger.debug("Download attachment task was cancelled");
			} else if (AttachmentDownloader.this.connectivity.isConnected()) {
				// Reached only when connected; failures while disconnected neither retry nor
				// remove the item, so it stays at the head for the connectivity observer.
				logger.error("Download failure {}", GeneralUtils.describeThrowable(error));

				// Example: attempt 1 fails and retries as 2, attempt 2 fails and retries as 3,
				// attempt 3 fails and the item is removed so the queue advances.
				if (this.attempt <= 2) {
					startDownload(this.item, this.attempt + 1);
				} else {
					removeAndProcessNext(this.item);
				}
			}
		}
	}

	/**
	 * Removes the item from the pending queue and then advances.
	 */
	private void removeAndProcessNext(final FileSource attachment) {
		pendingQueue.read(new RemoveFunction(Collections.singletonList(attachment)));
		processNext();
	}

	private void startDownload(final FileSource item, final int attempt) {
	    final DownloadCallback callback = new DownloadCallback(item, attempt);
		currentDownload = Optional.of(callback);
		// Only Attachment items get the record-writer and media-scan steps; other sources such as
		// previews are just fetched. Each transform passes the file on, and all steps run on the
		// executor.
		if (item instanceof Attachment) {
			final Attachment attachment = (Attachment) item;
			download =
				Optional.<ListenableFuture<File>>of(Futures.transform(Futures.transform(
							attachment.getFile(), FunctionCombinators.bindSecond(recordWriter, attachment), executor),
						FunctionCombinators.bindSecond(mediaScanNotifier, attachment), executor));
		} else {
			download = Optional.<ListenableFuture<File>>of(item.getFile());
		}
		Futures.addCallback(download.get(), callback, executor);
	}

	void autoDownload(final List<Attachment> list) {
		// Must run off the UI thread, as this assertion checks; the listener path reaches here on
		// its caller's thread.
		UiThreadAssertions.assertOffUiThread();
		final WiperClient2 client = WiperApplication.getInstance().getCurrentSession();
		final boolean enoughSpace;
		if (client == null) {
			logger.error("Wiper client is absent");
			enoughSpace = false;
		} else {
			// Usable bytes divided by 1048576 gives whole mebibytes; for example, 150 free gives
			// 150, which is below 200, so nothing is queued.
			enoughSpace = client.api.getClientStore().getDirectories().getCacheDir().getUsableSpace() / (1024L * 1024L)
					>= 200L;
		}
		
		if (enoughSpace) {
			// Skips attachments already in the pendingQueue snapshot, so repeated requeues do not
			// queue them twice.
			final Iterable<Attachment> iterable =
					CollectionUtils.filter(list, Predicates.not(Predicates.in(this.pendingQueue.snapshot)));

			// Takes each remaining attachment's smallest preview and drops attachments that have
			// none. Example: A with 100x100 and 50x50 previews and B with none yields [A's 50x50
			// preview, A, B] at the front of the queue.
			final FluentIterable fluentIterable = FluentIterable.from(iterable)
					.transform(optionalFunction).filter(OptionalUtils.isPresentPredicate)
					.transform(OptionalUtils.optionalValueFunction());
			// the previews first (they show the messages), then the attachments themselves
			prependAll(this.pendingQueue,
					ImmutableList.copyOf(Iterables.concat(fluentIterable, iterable)));
			processNext();
		} else {
			logger.debug("No enough disk space to auto download attachments.");
		}
	}

	private void requeueSorted() {
		// Reading through AttachmentSplitter also removes the resolved IDs from roomQueue.
		final Iterable<Attachment> attachments = this.roomQueue.read(this.messagesToAttachments);
		final List<Attachment> list =
				attachmentOrdering.immutableSortedCopy(CollectionUtils.filter(attachments, attachmentFilter));
		autoDownload(list);
	}

	static final class AttachmentListFunction
			implements Function<List<Attachment.AttachmentPreview>, Optional<Attachment.AttachmentPreview>> {
		@Override
		public final Optional<Attachment.AttachmentPreview> apply(final List<Attachment.AttachmentPreview> input) {
			// the smallest preview (by pixels) is enough to show the attachment
			Optional<Attachment.AttachmentPreview> smallest = Optional.absent();
			for (final Attachment.AttachmentPreview preview : input) {
				// Width times height is computed as long so large previews cannot overflow int; on
				// a tie the earlier preview is kept.
				if (!smallest.isPresent() || (long) preview.getWidth() * preview.getHeight()
						< (long) smallest.get().getWidth() * smallest.get().getHeight()) {
					smallest = Optional.of(preview);
				}
			}
			return smallest;
		}
	}

	/**
	 * Synchronized so concurrent calls check currentDownload and start the head one at a time.
	 */
	private synchronized void processNext() {
		final List queue = this.pendingQueue.snapshot;
		if (!(queue.isEmpty() || this.currentDownload.isPresent())) {
			// Starts at attempt 1; the item stays in the queue while it downloads.
			startDownload((FileSource) queue.get(0), 1);
		}
	}
}
