/*
 * Keeps the undelivered messages of one conversation, keyed by message ID, in the inherited
 * contents map, and mirrors each change to an AsyncPersister. Outgoing messages are turned into
 * PersistentChatMessage records marked failed, with recipient and whisper flag taken from this
 * storage. Persisted records come back through the injected Converter. restore loads them into
 * memory without writing them back, while put, overwrite, remove and removeAll update memory and
 * persistence together.
 */
package com.ralvera.client.chat.impl.delivery;

import com.ralvera.GeneralUtils;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.cache.store.PersistentAttachment;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.client.chat.impl.delivery.ChatMessageDeliveryHandler.UndeliveredChatMessage;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.storage.PersistentStorage;
import com.ralvera.core.storage.SimpleListStorage;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class UndeliveredMessagesStorage
		extends SimpleListStorage<String, UndeliveredChatMessage>
		implements PersistentStorage, Iterable<UndeliveredChatMessage>
{
	// === Fields ===

	private final Function<UndeliveredChatMessage, PersistentChatMessage> convert = new Convert();

	private final AsyncPersister<PersistentChatMessage> persister;

	private final Converter fromPersistentTypeConverter;

	private final RestoreCallback restoreCallback = new RestoreCallback();

	private final AccountId opponentID;

	private final boolean isWhisper;

	// === Constructors ===

	public UndeliveredMessagesStorage(AsyncPersister<PersistentChatMessage> persister, Converter converter,
			AccountId opponentID, boolean whisper)
    {
		this.persister = Validate.notNull(persister);
        this.fromPersistentTypeConverter = Validate.notNull(converter);
		this.opponentID = Validate.notNull(opponentID);
		this.isWhisper = whisper;
	}

	// === Methods ===

	// ListStorage

	@Override
	public ListenableFuture<Void> restore() {
		// RestoreCallback loads the restored records through super.put instead of this class's
		// put, so records read from the persister are not queued for writing again.
		return persister == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) : Futures.transform(
				persister.restore(), restoreCallback);
	}

	@Override
	public ListenableFuture<Void> flush() {
		// Replaces the whole persisted set with the current contents. The conversion is lazy and
		// runs when the persister iterates.
		return persister == null ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) : persister.overwrite(convert(contents
				.values()));
	}

	@Override
	public void put(Iterable<? extends UndeliveredChatMessage> values) {
		// The persistent update is queued before the in-memory put and its observer handling.
		if (persister != null) {
			this.persister.putUpdate(convert(values));
		}
		super.put(values);
	}

    /**
     * The persisted set and the in-memory map are both replaced with values. Each value needs a
     * non-null ID, or Validate throws partway through refilling, after the persister call has
     * already been made. Observers are notified once, after the lock is released.
     */
    protected void overwrite(Iterable<? extends UndeliveredChatMessage> values) {
		persister.overwrite(convert(values));
		synchronized (this) {
			contents.clear();
			for (UndeliveredChatMessage value : values) {
				contents.put(Validate.notNull(value.getID()), value);
			}
		}
		onContentChanged();
		notifyObservers();
	}

	@Override
	public UndeliveredChatMessage remove(String key, boolean notifyObservers) {
		// A persistent removal is issued only when the key was present, and the removed message is
		// converted again to describe the record.
		UndeliveredChatMessage removedMessage = super.remove(key, notifyObservers);
		if (removedMessage != null) {
			persister.remove(Collections.singleton(convert(removedMessage)));
		}
		return removedMessage;
	}

	@Override
	public List<UndeliveredChatMessage> removeAll() {
		// Deletes from persistence exactly the messages the in-memory store just dropped.
		List<UndeliveredChatMessage> undeliveredChatMessages = super.removeAll();
		persister.remove(convert(undeliveredChatMessages));
		return undeliveredChatMessages;
	}

	/**
	 * Iterates over a snapshot of the messages.
	 */
	@Override
	public Iterator<UndeliveredChatMessage> iterator() {
		synchronized (this) {
			// The copy is taken under the same lock that overwrite uses, so it never reflects a
			// half-refilled map.
			return ImmutableList.copyOf(contents.values()).iterator();
		}
	}

	// === Internals ===

	// Converters
	public interface Converter extends Function<PersistentChatMessage, UndeliveredChatMessage> {
	}

	// GeneralUtils

	private Iterable<PersistentChatMessage> convert(Iterable<? extends UndeliveredChatMessage> messages) {
		// Lazy view: every iteration converts again and creates new PersistentChatMessage objects.
		return Iterables.transform(messages, convert);
	}

	/**
	 * The server ID, expiry and call record stay null, and the status is always failed. The
	 * attachment collections are lazy views over the message's live lists, so they show whatever
	 * those lists hold when the persister reads them.
	 */
	private PersistentChatMessage convert(UndeliveredChatMessage chatMessage) {
		PersistentChatMessage result = new PersistentChatMessage();
        result.setCreated(chatMessage.getTimestamp());
        result.setExpireAt(null);
        result.setFrom(chatMessage.getAuthorID());
        result.setID(null);
        result.setStatus(TChatMessage.Status.failed);
        result.setText(chatMessage.getText());
        result.setTo(this.opponentID);
        result.setWhisper(this.isWhisper);
        result.setXmppID(chatMessage.getXmppID());
        result.setCallRecord(null);
        result.setUndeliveredAttachments(Collections2.transform(chatMessage.getUploads(), new ToPersistentUploadData(result)));
        result.setPersistentAttachments(Collections2.transform(chatMessage.getUploadedAttachments(), new ToPersistentAttachment(result)));
        result.setTunes(chatMessage.getTuneItems());
		return result;
	}
    
    // === Helpers ===
    
    private static class ToPersistentAttachment implements Function<TFullAttachment, PersistentAttachment> {
        /**
         * Each created record points back to the message it belongs to.
         */
        private final PersistentChatMessage hostMessage;
        
        @Override
        public PersistentAttachment apply(TFullAttachment input) {
            PersistentAttachment persistentAttachment = PersistentAttachment.create(input);
            persistentAttachment.setChatMessage(hostMessage);
            return persistentAttachment;
        }

        public ToPersistentAttachment(PersistentChatMessage hostMessage) {
            this.hostMessage = hostMessage;
        }
    }
    
    private static class ToPersistentUploadData implements Function<UploadData, PersistentUploadData> {
        private final PersistentChatMessage hostMessage;
        
        @Override
        public PersistentUploadData apply(UploadData input) {
            PersistentUploadData persistentUploadData = PersistentUploadData.create(input);
            persistentUploadData.setUndeliveredChatMessage(hostMessage);
            return persistentUploadData;
        }

        public ToPersistentUploadData(PersistentChatMessage hostMessage) {
            this.hostMessage = hostMessage;
        }
    }

	/**
	 * Adapter so Guava transforms can use the private per-message convert.
	 */
	private class Convert implements Function<UndeliveredChatMessage, PersistentChatMessage> {
		@Override
		public PersistentChatMessage apply(UndeliveredChatMessage input) {
			return convert(input);
		}
	}

	private class RestoreCallback implements Function<Iterable<PersistentChatMessage>, Void> {
		@Override
		public Void apply(Iterable<PersistentChatMessage> result) {
			// Converts lazily while super.put iterates, then completes the restore future with no
			// value.
			UndeliveredMessagesStorage.super.put(Iterables.transform(result,
					UndeliveredMessagesStorage.this.fromPersistentTypeConverter));

			return GeneralUtils.nullVoid;
		}
	}
}
