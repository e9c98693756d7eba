/*
 * Keeps the messages a chat room is still sending, and sends new ones. A send first loads the
 * message's attachments, builds an OutgoingMessage, adds it to the persistent store and starts it
 * in the MessageSender registry. That operation uploads and moves any pending attachment, then
 * builds a TRoomMessage and posts it to the server. Success removes the message from the store and
 * hands the server's copy to onMessageReady, while failure leaves it stored for resend or dismiss.
 * Store and sender changes go through serialExecutor, and changes are announced to the room's
 * observers.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.core.struct.TRoomMessageData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatRoomMessages implements Observable<ChatRoomMessages> {

	public static final Logger LOG = LoggerFactory.getLogger(ChatRoomMessages.class);

	/**
	 * Also registered on the store, so the store's change notifications reach this room's
	 * observers as well.
	 */
	private final ObservableDelegate<ChatRoomMessages, Object> observers;

	public final WiperClientApi session;
	final AttachmentsManager uploadService;

	public final RoomMessageStore3 store;
	/**
	 * Completes when the store has restored the messages it persisted for this room; started once,
	 * in the constructor.
	 */
	public final ListenableFuture<Void> initialLoad;

	/**
	 * Runs store and sender changes one at a time; purge, refresh, dismiss and
	 * RoomMessageSendFunction all go through it.
	 */
	final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();

	final FlakeId roomId;
	/**
	 * Supplies the server clock, the account used as sender and the generator of local message
	 * IDs.
	 */
	final RoomMessageFilter messageFilter;
	private final WiperApiProvider apiProvider;

	public ChatRoomMessages(
		WiperClientApi session,
		AttachmentsManager uploadService,
		FlakeId roomId, WiperApiProvider apiProvider, RoomMessageFilter messageFilter) {

		this.observers = new ObservableDelegate<>(this);

		this.sender = new MessageSender();

		this.session = session;
		this.uploadService = uploadService;

		this.roomId = roomId;
		this.apiProvider = apiProvider;
		this.messageFilter = messageFilter;

		// factory is set by a field initializer, and those run before the constructor body, so it
		// is already non-null here though declared further down.
		this.store = new RoomMessageStore3(session.getClientStore().getPersistentRoomMessages(roomId), factory);
		this.store.addObserver(observers);

		initialLoad = store.restore();
	}


	private final AttachmentLoader attachmentLoader = new AttachmentLoader();
	private final MessageFactory factory = new MessageFactory();
	private final Function<FullAttachment, Attachment> idMapper = new UploadIdMapper();
	private final FutureCallback<FullAttachment> uploadCallback = new UploadCallback();

	final MessageSender sender;

	// Payload type of a new message: text, then location, then media, then the pending attachment's MIME type.
	private static TRoomMessageData.Type messageType(NewMessage message, Optional<UploadSource> attachment) {
		TRoomMessageData.Type type;

		if (TextUtils2.hasText(message.text)) {
			type = TRoomMessageData.Type.text;
		} else if (message.location.isPresent()) {
			type = TRoomMessageData.Type.location;
		} else if (!message.media.isEmpty()) {
			type = RoomMessageFilter.mediaItemType(CollectionUtils.get(message.media, 0));
		} else if (attachment.isPresent()) {
			final UploadSource source = attachment.get();
			final String mimeType = source.getMimeType();
			final Optional<MetaInfo> meta = source.getAdditionalMeta();

			// An audio type counts as a voice note only when its meta says so; otherwise, for
			// example "audio/mpeg" without that flag, it fails the video and image tests and
			// becomes a file.
			if (TextUtils2.startsWith(mimeType, "audio/") && meta.isPresent() && meta.get().isVoiceNote()) {
				type = TRoomMessageData.Type.voice_note;
			} else if (TextUtils2.startsWith(mimeType, "video/")) {
				type = TRoomMessageData.Type.video;
			} else if (TextUtils2.startsWith(mimeType, "image/")) {
				type = TRoomMessageData.Type.image;
			} else {
				type = TRoomMessageData.Type.file;
			}
		} else {
			// A message with no text, location, media or attachment has no payload type and is
			// rejected here, before any OutgoingMessage exists.
			throw Exceptions.unsupported("no known content defined");
		}
		return type;
	}

	/**
	 * Starts the upload of one attachment; AttachmentLoader calls it when it creates an upload
	 * operation.
	 */
	public abstract ProgressFuture<FullAttachment> uploadAttachment(final UploadSource attachment);

	public final ListenableFuture<Pair<RoomMessage, ListenableFuture<TRoomMessage>>> send(final NewMessage message) {
		// allAsList fails as soon as any attachment load fails; the fallback logs that failure and
		// passes it on, so the whole send fails with it.
		ListenableFuture<List<UploadSource>> cached = com.google.common.util.concurrent.Futures.catchingAsync(
				Futures.allAsList(Lists.transform(message.getAttachments(), new AvatarLoadFunction(this))), Throwable.class, new RoomCacheFailureFallback(this));
		// The first loaded source becomes the OutgoingMessage's pending attachment; the message is
		// then stored and its send started, and the result pairs its RoomMessage view with the
		// server-side future.
		return Futures.transform(Futures.transform(cached, new RoomOutgoingMessageFactory(this, message)), new RoomMessageSendFunction(this));
	}

	/** Cancels every send and forgets the messages still being sent. */
	public final ListenableFuture<Void> purgeLocalRepository() {
		serialExecutor.run(new Runnable() {
			@Override
			public void run() {
				sender.cancelAll();
				store.clear();
			}
		});
		notifyObservers();
		// The returned future is already complete.
		return Futures.immediateFuture(GeneralUtils.nullVoid);
	}

	public final void refresh() {
        // Reloads the store from persistence and cancels every running send before observers are
        // told.
        serialExecutor.run(new Runnable() {
            @Override
            public void run() {
                store.restore();
                sender.cancelAll();
            }
        });

		notifyObservers();
	}

	/**
	 * Builds the wire message from the stored payload and posts it; the payload kind follows the
	 * same priority as messageType, with text first.
	 */
	final ListenableFuture<TRoomMessage> send(final OutgoingMessage outgoing) {
		TRoomMessage message = new TRoomMessage(); {
			message.setRoomID(roomId);
			message.setType(TRoomMessage.Type.message);
			// The local ID the outgoing message was stored under: the server's copy carries it back,
			// so the sender's copy and the server's are known as one message.
			message.setLocalID(outgoing.data.localID);
			// The creation time comes from the server clock, not the device clock.
			message.setCreated(Timestamp.ofMillis(messageFilter.serverClock.getServerTime()));
			message.setFrom(messageFilter.accountInfo.getOrganization());

			final String text = outgoing.data.text;
			final Optional<GeoLocation2> location = outgoing.getLocation();
			final Optional<MediaItem> media = outgoing.getMedia();
			final Optional<FullAttachment> attachment = outgoing.getAttachment();
			final boolean tune = media.isPresent();
			final boolean document = attachment.isPresent();

			if (TextUtils2.hasText(text)) {
				message.setDataType(TRoomMessageData.Type.text);
				message.setText(text);
			} else if (location.isPresent()) {
				message.setDataType(TRoomMessageData.Type.location);
				message.setLocation(location.get());
			} else if (tune) {
				MediaItem item = media.get();

				message.setDataType(RoomMessageFilter.mediaItemType(item));
				message.setTune(item);
			} else if (document) {
				final FullAttachment attachmentData = attachment.get();
				final Optional<MetaInfo> metaInfo = Optional.fromNullable(attachmentData.getMetaInfo());
				final boolean hasPreviews = !attachmentData.getPreviews().isEmpty();

				TRoomMessageData.Type type;
				// For an uploaded attachment, the kind comes from its meta. A voice-note flag
				// wins; with previews, a duration above zero means video and zero means image;
				// without meta or previews it is a file. For example, previews with duration 0
				// give image.
				if (metaInfo.isPresent()) {
					final MetaInfo meta = metaInfo.get();
					if (meta.isVoiceNote()) {
						type = TRoomMessageData.Type.voice_note;
					} else if (hasPreviews) {
						type = meta.duration > 0L
								? TRoomMessageData.Type.video
								: TRoomMessageData.Type.image;
					} else {
						type = TRoomMessageData.Type.file;
					}
				} else {
					type = TRoomMessageData.Type.file;
				}

				message.setDataType(type);
				message.setAttachment(attachmentData);
			}
		}

		// The request carries only the payload; the full message goes to FillSentMessageFunction
		// together with the response.
		ListenableFuture<SendMessage.SendMessageResult> future = apiProvider.getConnection().executeRequest(new SendMessage.SendMessageRequest(message.getData()));
        // The response (the server's id and time for the message) is handled on the session's
        // callback executor rather than on the connection's thread.
        ListenableFuture<TRoomMessage> resultFuture = Futures.transform(future, new FillSentMessageFunction(apiProvider, message), apiProvider.session.getCallbackExecutor());

        return resultFuture;
	}


	/**
	 * Converts each persisted store entry into an OutgoingMessage of this room; an undelivered
	 * attachment becomes its pending attachment again.
	 */
	final class MessageFactory implements RoomMessageStore3.EntryConverter {

		@Override
		public OutgoingMessage apply(@Nonnull PersistentRoomMessage persistent) {
			return new OutgoingMessage(persistent);
		}
	}




	/**
	 * Receives the server's copy of each successfully sent message, after it has been removed from
	 * the store.
	 */
	public abstract void onMessageReady(TRoomMessage message);

	/**
	 * Upload registry keyed by UploadSource; each operation it creates is an uploadAttachment
	 * call, and uploadCallback is attached when it starts.
	 */
	final class AttachmentLoader extends OperationRegistry<FullAttachment, ProgressFuture<FullAttachment>, UploadSource> {

		@Override
		protected ProgressFuture<FullAttachment> createOperation(UploadSource attachment) {
			return uploadAttachment(attachment);
		}

		@Override
		protected void onOperationStarted(ProgressFuture<FullAttachment> operation, UploadSource key) {
			Futures.addCallback(operation, uploadCallback);
		}
	}

	/**
	 * A finished upload is added to the upload service's repository; a failed one is only logged
	 * here, and the failure still reaches the message through its own future.
	 */
	final class UploadCallback implements FutureCallback<FullAttachment> {

		@Override
		public void onSuccess(FullAttachment result) {
			uploadService.getRepository().addValue(result);
		}

		@Override
		public void onFailure(@Nonnull Throwable t) {
			LOG.error("Failed to upload file due to exception", t);
		}
	}

	/**
	 * Looks up the service's Attachment for an uploaded file by its ID; it serves as the
	 * uploadMapper of every OutgoingMessage.
	 */
	final class UploadIdMapper implements Function<FullAttachment, Attachment> {

		@Override
		public Attachment apply(FullAttachment input) {
			FlakeId attachmentId = input.getID();
			return uploadService.getAttachment(attachmentId);
		}
	}



	/**
	 * Registry of running sends keyed by OutgoingMessage, whose equality uses only the local ID;
	 * RoomMessageAdapter checks it to tell sending from send_failed.
	 */
	final class MessageSender extends OperationRegistry<TRoomMessage, ListenableFuture<TRoomMessage>, OutgoingMessage> {

		@Override
		protected ListenableFuture<TRoomMessage> createOperation(OutgoingMessage message) {
			ListenableFuture<TRoomMessage> task;

			ChatRoomMessages chatRoom = ChatRoomMessages.this;
			// At most one future, since pendingAttachment is an Optional; it uploads that
			// attachment and then moves it.
			List<ListenableFuture<UploadSource>> cacheRequests = ImmutableList.<ListenableFuture<UploadSource>>copyOf(FluentIterable.from(message.pendingAttachment.asSet())
					.transform(chatRoom.new AttachmentCacher(message)));
			if (cacheRequests.isEmpty()) {
				task = chatRoom.send(message);
			} else {
				// The send waits for the cache step; the upload's UploadResultHandler writes the
				// uploaded attachment into the payload that send reads.
				task = Futures.chain(Futures.combine(cacheRequests), chatRoom.new SendMessageTask(message));
			}
			return task;
		}

		@Override
		protected void onSuccess(OutgoingMessage m, TRoomMessage message) {

			// Once the server has the message, its stored copy is dropped, so the adapter's status
			// becomes stored.
			String id  = m.data.localID;
			store.removeValue(id, false);

			super.onSuccess(m, message);
			onMessageReady(message);
		}

		@Override
		protected void onFailure(OutgoingMessage key, Throwable t) {
			// The message is not removed from the store, so it stays there for resend or dismiss;
			// observers are told of the change.
			super.onFailure(key, t);
			observers.notifyObservers();
		}

		/**
		 * Cancels the message's attachment uploads, then the send itself, then tells the
		 * observers.
		 */
		@Override
		public ListenableFuture<TRoomMessage> cancel(OutgoingMessage key) {
			for (UploadSource attachment : key.pendingAttachment.asSet())  {
				attachmentLoader.cancel(attachment);
			}

			ListenableFuture<TRoomMessage> future = super.cancel(key);
			observers.notifyObservers();

			return future;
		}

	}

	/**
	 * Runs the real send once the attachment futures have combined; their combined result is
	 * ignored.
	 */
	final class SendMessageTask implements AsyncFunction<Object, TRoomMessage> {

		private final OutgoingMessage outgoing;

		public SendMessageTask(OutgoingMessage outgoing) {
			this.outgoing = outgoing;
		}

		@Override
		public ListenableFuture<TRoomMessage> apply(Object input) {
			return send(outgoing);
		}
	}



	/**
	 * Uploads an attachment for a message and then saves it to local file storage; the resulting
	 * future completes with the locally stored source once both steps are done.
	 */
	final class AttachmentCacher implements Function<UploadSource, ProgressFuture<UploadSource>> {

		private final OutgoingMessage outgoing;

		public AttachmentCacher(OutgoingMessage outgoing) {
			this.outgoing = outgoing;
		}

		@Override
		public ProgressFuture<UploadSource> apply(@Nullable final UploadSource source) {
			// Gets this source's upload from attachmentLoader, which creates it through
			// uploadAttachment when it has to.
			final ProgressFuture<FullAttachment> uploadFuture = attachmentLoader.getOrStart(source);
			final PendingMessage pending = outgoing;

			// Records the new upload and returns the previously recorded one, or null when none
			// was recorded.
			ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> previous = pending.serialExecutor.call(new ValueSupplier<ImmutablePair<UploadSource, ProgressFuture<FullAttachment>>>() {
				@Override
				public ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> compute() {
					final ImmutablePair<UploadSource, ProgressFuture<FullAttachment>> value;

					if (pending.pendingUpload.isPresent()) {
						value = pending.pendingUpload.get();
						pending.pendingUpload = Optional.of(ImmutablePair.of(source, uploadFuture));
					} else {
						value = null;
						pending.pendingUpload = Optional.of(ImmutablePair.of(source, uploadFuture));
					}

					return value;
				}
			});

			// A result handler is added only when no upload was recorded before; otherwise only
			// the recorded pair is replaced.
			if (previous == null) {
				Futures.addCallback(uploadFuture, pending.new UploadResultHandler(source));
			}

			// After the upload, the attachment mover attaches the uploaded file to its source; the
			// send waits for that result.
			return ProgressFutures.transformAsync(uploadFuture, new AsyncFunction<FullAttachment, UploadSource>() {
				@Override
				public ListenableFuture<UploadSource> apply(FullAttachment attachment) {
					return uploadService.attachmentMover.attach(attachment, source);
				}
			});
		}
	}




	/**
	 * A message of this room not yet confirmed by the server; equality and hash use only the local
	 * ID, and ordering uses the creation time.
	 */
	public final class OutgoingMessage extends PendingMessage implements Comparable<OutgoingMessage> {

		// Enclosing room, reachable from the static adapter below.
		final ChatRoomMessages owner = ChatRoomMessages.this;

		/**
		 * For a new message, the payload gets a fresh local ID, the formatted text, the location,
		 * the first media item and no uploaded attachment; the creation time is the server time.
		 */
		public OutgoingMessage(NewMessage message, Optional<UploadSource> attachment) {
			super(TRoomMessageData.create(roomId,
				messageType(message, attachment),
				messageFilter.localIdGenerator.get(),
				message.getFormattedText(),
				message.location.orNull(),
				CollectionUtils.firstOrDefault(message.media, null),
				null),
				attachment, Timestamp.ofMillis(session.getServerClock().getServerTime()), idMapper, session.getCallbackExecutor());
		}

		/**
		 * Rebuilt from persistence: the stored payload and creation time are kept, and an
		 * undelivered attachment is pending again.
		 */
		public OutgoingMessage(PersistentRoomMessage persisted) {
			super(persisted.getData(),
				Optional.fromNullable(persisted.getUndeliveredAttachment()).transform(StoredAttachment.toUploadData),
				persisted.getCreated(), idMapper, session.getCallbackExecutor());
		}

		public AccountId getSender() {
			return messageFilter.accountInfo.getOrganization();
		}

		@Override
		public int compareTo(OutgoingMessage other) {
			return ObjectUtils.compare(created, other.created);
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			// Any PendingMessage with the same local ID is equal, so a copy rebuilt from
			// persistence equals the original.
			if (o instanceof PendingMessage) {
				PendingMessage other = (PendingMessage) o;
				result = ObjectUtils.equals(data.localID, other.data.localID);
			}
			return result;
		}

		@Override
		public int hashCode() { return data.localID.hashCode(); }

		@Override
		public String toString() { return getClass().getSimpleName() + "(" + data.toString() + ")"; }

		@Override
		public ListenableFuture<Void> send() {
			// A resend restamps the creation time, which moves the message later in the time
			// order; observers are told before the send starts.
			created = Timestamp.ofMillis(session.getServerClock().getServerTime());
			ChatRoomMessages.this.notifyObservers();
			// The send starts on the background executor; dereference flattens the nested future,
			// and toVoid drops the server copy.
			ListenableFuture<ListenableFuture<TRoomMessage>> wrapper = session.getBackgroundExecutor().submit(FunctionCombinators.deferredApply(sender.keyFunction, this));
			ListenableFuture<Void> adapted = Futures.toVoid(Futures.dereference(wrapper));

			return adapted;
		}
	}

	/**
	 * Presents an OutgoingMessage as a RoomMessage; it keeps no state of its own and reads
	 * everything through the wrapped message and its room.
	 */
	public static final class RoomMessageAdapter implements RoomMessage {

		private final OutgoingMessage message;

		private RoomMessageAdapter(OutgoingMessage message) {
			this.message = message;
		}

		public static RoomMessageAdapter of(OutgoingMessage message) {
			return new RoomMessageAdapter(message);
		}

		@Override
		public AccountId getAuthor() { return message.getSender(); }

		@Override
		public String getText() {
			return message.data.text;
		}

		@Override
		public ChatMessage.Status getStatus() {
			final OutgoingMessage outgoing = this.message;
			String id = outgoing.data.localID;
			// If the message is stored and still in the sender, it is sending. If it is stored but
			// no longer in the sender, the send failed. If it is gone from the store, it was
			// delivered, for example after MessageSender.onSuccess removed it.
			return outgoing.owner.store.contains(id)
					? outgoing.owner.sender.contains(outgoing) ? ChatMessage.Status.sending : ChatMessage.Status.send_failed
					: ChatMessage.Status.stored;
		}

		@Override
		public Timestamp getTimestamp() {
			return message.getCreated();
		}

		@Override
		public boolean isIncoming() {
			return true;
		}

		@Override
		public boolean equals(Object o) {
			// Calls the other object's equals with the wrapped message, so two adapters, or an
			// adapter and its OutgoingMessage, are equal when their local IDs match; hashCode
			// agrees.
			return o == this || o != null && o.equals(message);
		}

		/** Sends the message again (after its send failed). */
		public ListenableFuture<Void> resend() {
			return message.send();
		}

		@Override
		public void dismiss() {
			final OutgoingMessage outgoing = this.message;
			final ChatRoomMessages chatRoom = outgoing.owner;

			// Runs on the callback executor. Removal and cancel happen together on the serial
			// executor, and observers are notified only when the message was still stored.
			chatRoom.session.getCallbackExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final ChatRoomMessages chatRoom = outgoing.owner;
					final List<String> ids = Collections.singletonList(outgoing.data.localID);
					List<String> removed = chatRoom.serialExecutor.call(new ValueSupplier<List<String>>() {
						@Override
						public List<String> compute() {
							List<OutgoingMessage> removed = chatRoom.store.removeValues(ids, false);
							for (OutgoingMessage toSend : removed) {
								chatRoom.sender.cancel(toSend);
							}
							return Lists.transform(removed, PendingMessage.idFunction);
						}
					});

					if (!removed.isEmpty()) {
						chatRoom.notifyObservers();
					}
				}
			});
		}

		@Override
		public String getLocalID() {
			return message.data.localID;
		}

		@Override
		public RoomMessageId getID() {
			return null;
		}

		@Override
		public Type getType() {
			return Type.user;
		}

		@Override
		public int hashCode() {
			return message.hashCode();
		}

		@Override
		public TRoomMessageData.Type getPayloadType() {
			return message.data.type;
		}

		@Override
		public TRoomMessageData getPayload() {
			return message.data;
		}

		@Override
		public FlakeId getRoomID() {
			return message.owner.roomId;
		}

		@Override
		public Optional<MediaItem> getMediaItem() {
			return message.getMedia();
		}

		@Override
		public Optional<Attachment> getAttachment() {
			final OutgoingMessage outgoing = this.message;
			// An uploaded attachment is mapped to the service's Attachment; otherwise a
			// still-pending source is shown as a PendingUpload that reports its upload state.
			return Optional.fromNullable(outgoing.data.attachment).transform(outgoing.uploadMapper)
					.or(outgoing.pendingAttachment.transform(outgoing.pendingFactory));
		}

		@Override
		public Optional<GeoLocation2> getLocation() {
			return message.getLocation();
		}

		@Override
		public ListenableFuture<Void> getSendFuture() {
			// Gives the message's send from the sender registry, starting it if needed, without
			// the server copy.
			return Futures.toVoid(message.owner.sender.getOrStart(message));
		}
	}

	@Override
	public boolean addObserver(Observer<? super ChatRoomMessages> observer) {
		return observers.addObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super ChatRoomMessages> observer) {
		return observers.removeObserver(observer);
	}

}
