/*
 * Persisted form of an attachment that adds to FullAttachment a set of preview entities, loaded
 * eagerly in id order, and a foreign link to a chat or room message. Conversion runs both ways:
 * create(FullAttachment) turns a transient attachment into a stored one, toFullAttachment turns it
 * back, and isomorphism pairs the two for stores. The message-bound creators run the plain
 * conversion and then attach their message. Further functions expose the preview list and turn
 * persisted upload data into an upload source.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.FunctionCombinators.deferredApply;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "attachment")
public class StoredAttachment extends FullAttachment {
	private static final Logger log = LoggerFactory.getLogger(StoredAttachment.class);
	
	public static final Function<StoredAttachment, Collection<? extends PreviewAttachmentEntity>> getPreviews = new PreviewsGetter();
	public static final Function<StoredAttachment, FullAttachment> toFullAttachment = new FullAttachmentConverter();
	
	/**
	 * Returns a converter bound to this chat message; the message is null-checked only when the
	 * converter is applied, not here.
	 */
	public static Function<FullAttachment, StoredAttachment> create(final PersistentChatMessage chatMessage) {
		return new ChatMessageAttachmentCreator(chatMessage);
	}
	
	public static Function<FullAttachment, StoredAttachment> create(final PersistentRoomMessage roomMessage) {
		return new RoomMessageAttachmentCreator(roomMessage);
	}
	
	public static StoredAttachment create(FullAttachment transcient) {
		StoredAttachment stored = new StoredAttachment();
		// ImmutableList.copyOf walks the lazy Lists.transform view, so every preview is converted
		// once, here, and later reads do not run the conversion again.
		stored.previews = ImmutableList.copyOf(Lists.transform(transcient.getPreviews(), 
			deferredApply(PreviewAttachmentEntity.create, stored)));
		copy(transcient, stored);
		return stored;
	}
	
	public static final Function<FullAttachment, StoredAttachment> create = new AttachmentCreator();
	public static final Function<PersistentUploadData, UploadSource> toUploadData = new UploadDataConverter();
	/**
	 * Static fields initialise in textual order, so this line must stay below create and
	 * toFullAttachment, or it would receive null functions.
	 */
	public static final Converter<FullAttachment, StoredAttachment> isomorphism = Converters.ofFunctions(create, toFullAttachment);
	
	/**
	 * eager with maxEagerLevel 1 loads the previews together with the attachment, one level deep,
	 * in id order.
	 */
	@ForeignCollectionField(eager = true, maxEagerLevel = 1, orderColumnName = "id")
	private @Nonnull Collection<PreviewAttachmentEntity> previews;
    @DatabaseField(columnName = "chat_message_fk", canBeNull = true, persisterClass = UFlakeIDPersister.class, foreign = true, foreignAutoRefresh = true)
    private PersistentChatMessage chatMessage;
	@DatabaseField(columnName = "room_message_fk", canBeNull = true, persisterClass = UFlakeIDPersister.class, foreign = true, foreignAutoRefresh = true)
	private PersistentRoomMessage roomMessage;
	
	public void setChatMessage(PersistentChatMessage chatMessage) {
		this.chatMessage = chatMessage;
	}

	public void setRoomMessage(PersistentRoomMessage roomMessage) {
		this.roomMessage = roomMessage;
	}
	
	public FullAttachment toFullAttachment() {
		FullAttachment transcient = new FullAttachment();
		// The previews go into a fresh ArrayList, so changes to the returned attachment's list do
		// not reach this entity's collection.
		transcient.setPreviews(Lists.newArrayList(CollectionUtils.transform(previews, PreviewAttachmentEntity.toAttachment)));
		copy(this, transcient);
		return transcient;
	}
	
	static final class ChatMessageAttachmentCreator extends AttachmentCreator {
		private final PersistentChatMessage chatMessage;

		public ChatMessageAttachmentCreator(PersistentChatMessage chatMessage) {
			super();
			this.chatMessage = chatMessage;
		}
		
		@Override
		public final @Nonnull StoredAttachment createAttachment(FullAttachment input) {
			// The base conversion runs first and the chat message is set on the result afterwards;
			// a null message fails here on each call.
			StoredAttachment stored = super.createAttachment(input);
			stored.chatMessage = checkNotNull(chatMessage);
			return stored;
		}
		
		@Override public @Nonnull StoredAttachment apply(FullAttachment input) {
			return createAttachment(input);
		}

	}
	
	static final class RoomMessageAttachmentCreator extends AttachmentCreator {
		private final PersistentRoomMessage roomMessage;

		public RoomMessageAttachmentCreator(PersistentRoomMessage roomMessage) {
			super();
			this.roomMessage = roomMessage;
		}
		
		@Override
		public final @Nonnull StoredAttachment createAttachment(FullAttachment input) {
			// Same order as the chat creator, but the room message foreign key is set instead.
			StoredAttachment stored = super.createAttachment(input);
			stored.roomMessage = checkNotNull(roomMessage);
			return stored;
		}
		
		@Override public @Nonnull StoredAttachment apply(FullAttachment input) {
			return createAttachment(input);
		}
	}
	
	public static class AttachmentCreator implements Function<FullAttachment, StoredAttachment> {
		
		@Override public @Nonnull StoredAttachment apply(FullAttachment input) {
			return createAttachment(input);
		}

		/**
		 * Subclasses override this hook and apply routes through it, so each creator returns an
		 * attachment already linked to its message.
		 */
		public @Nonnull StoredAttachment createAttachment(FullAttachment input) {
			return create(input);
		}
	}
	
	public static final class FullAttachmentConverter implements Function<StoredAttachment, FullAttachment> {
		@Override public FullAttachment apply(StoredAttachment entity) {
			return entity.toFullAttachment();
		}
	}
	
	public static final class UploadDataConverter implements Function<PersistentUploadData, UploadSource> {
		@Override public UploadSource apply(PersistentUploadData input) {
			// A null meta info becomes an absent Optional, and the URI string is used as the file
			// path as it stands.
			return FileUploadData.of(new File(input.getUri()), Optional.fromNullable(input.getMetaInfo()));
		}
	}
	
	static final class PreviewsGetter implements Function<StoredAttachment, Collection<? extends PreviewAttachmentEntity>> {
		@Override public final Collection<? extends PreviewAttachmentEntity> apply(@Nonnull StoredAttachment entity) {
			return entity.previews;
		}
	}

	@Override
	protected boolean canEqual(Object other) {
		// Keeps equals symmetric when a subclass narrows equality, because both sides must accept
		// each other.
		return other instanceof StoredAttachment;
	}

	@Override
	public boolean equals(Object o) {
		// Equality covers the base attachment's fields, the room message and the previews.
		if (o == this) return true;
		if (!(o instanceof StoredAttachment)) return false;
		StoredAttachment other = (StoredAttachment) o;
		if (!other.canEqual((Object)this)) return false;
		if (!super.equals(o)) return false;
		Object this$roomMessage = this.roomMessage;
		Object other$roomMessage = other.roomMessage;
		if (this$roomMessage == null ? other$roomMessage != null : !this$roomMessage.equals(other$roomMessage)) return false;
		Object this$previews = this.previews;
		Object other$previews = other.previews;
		if (this$previews == null ? other$previews != null : !this$previews.equals(other$previews)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields as equals using the multiplier 59, so equal objects hash alike.
		int result = 59 + super.hashCode();
		result = result * 59 + (this.roomMessage == null ? 0 : this.roomMessage.hashCode());
		result = result * 59 + (this.previews == null ? 0 : this.previews.hashCode());
		return result;
	}
}
