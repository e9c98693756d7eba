/*
 * An ORMLite attachment row that extends TFullAttachment with a foreign link to its chat message
 * and an eagerly loaded collection of preview rows. create(TFullAttachment) turns each source
 * preview into a PersistentPreview that points back to the new attachment, then copies the
 * remaining fields. toFullAttachment goes the other way and returns a plain TFullAttachment. The
 * nested functions wrap these conversions for Guava transforms, and create(PersistentChatMessage)
 * also sets the owning message.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.MoreFunctions;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

@DatabaseTable( tableName = "attachment" )
public class PersistentAttachment extends TFullAttachment {

    /**
     * The foreign key column is read and written through UFlakeIDPersister, not the default type
     * mapping.
     */
    @DatabaseField( columnName = "chat_message_fk", foreign = true, foreignAutoRefresh = true
            , persisterClass = UFlakeIDPersister.class )
    private PersistentChatMessage chatMessage;

    /**
     * Previews load with the attachment, are ordered by id, and eager loading goes no deeper than
     * one level from here.
     */
    @ForeignCollectionField( eager = true, maxEagerLevel = 1, orderColumnName = "id" )
    private Collection<PersistentPreview> previews;

    public TFullAttachment toFullAttachment() {
        TFullAttachment result = new TFullAttachment();

        // Each preview becomes a new TAttachment in a fresh list, so the result shares no preview
        // objects with this row.
        result.setPreviews(Lists.newArrayList(Iterables.transform(previews, PersistentPreview.toAttachment)));

        copy(this, result);

        return result;
    }

    public static PersistentAttachment create( TFullAttachment source ) {
        PersistentAttachment result = new PersistentAttachment();

        // copyOf runs the lazy Collections2 view once, so each preview is created a single time
        // with result as its parent. The list that results cannot be changed.
        result.previews = ImmutableList.copyOf(Collections2.transform(source.getPreviews(),
                MoreFunctions.bind(PersistentPreview.create, result)));

        copy(source, result);

        return result;
    }

    /**
     * The returned function sets every attachment it creates to belong to chatMessage.
     */
    public static Function<TFullAttachment, PersistentAttachment> create( PersistentChatMessage chatMessage ) {
        return new ToPersistentAttachmentOfMessage(chatMessage);
    }

    @Override
    public boolean canEqual( Object other ) {
        return other instanceof PersistentAttachment;
    }

    @Override
    public boolean equals( Object o ) {
        if (o == this) return true;
        if (!(o instanceof PersistentAttachment)) return false;
        final PersistentAttachment other = (PersistentAttachment) o;
        // The canEqual check makes equality symmetric with subclasses that override canEqual.
        if (!other.canEqual((Object) this)) return false;
        // Compares the inherited fields and the previews; the chatMessage link never affects
        // equality.
        if (!super.equals(o)) return false;
        final Collection<PersistentPreview> this$previews = this.previews;
        final Collection<PersistentPreview> other$previews = other.previews;
        if (this$previews == null ? other$previews != null : !this$previews.equals(other$previews)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Like equals, leaves out chatMessage, so equal attachments always have equal hash codes.
        int result = super.hashCode() + 31;
        final Collection<PersistentPreview> $previews = this.previews;
        result = result * 31 + ($previews == null ? 0 : $previews.hashCode());
        return result;
    }

    public void setChatMessage( PersistentChatMessage chatMessage ) {
        this.chatMessage = chatMessage;
    }

    public static class ToFullAttachment implements Function<PersistentAttachment, TFullAttachment> {

        @Override
        public TFullAttachment apply( PersistentAttachment input ) {
            return input.toFullAttachment();
        }
    }

    public static class ToPersistentAttachment implements Function<TFullAttachment, PersistentAttachment> {

        @Override
        public @Nonnull PersistentAttachment apply( TFullAttachment input ) {
            return create(input);
        }
    }

    /**
     * Builds the attachment through the parent's create, then sets its owning message.
     */
    private static class ToPersistentAttachmentOfMessage extends ToPersistentAttachment {
        private final PersistentChatMessage message;

        public ToPersistentAttachmentOfMessage( PersistentChatMessage message ) {
            this.message = message;
        }

        @Override
        public @Nonnull PersistentAttachment apply( TFullAttachment input ) {
            PersistentAttachment result = super.apply(input);
            // The null check runs at each apply, not at construction, so a null message only fails
            // when the function is used.
            result.chatMessage = Validate.notNull(message);
            return result;
        }
    }

    private static class GetPreviews implements Function<PersistentAttachment, Collection<? extends PersistentPreview>> {

        @Override
        public Collection<? extends PersistentPreview> apply( PersistentAttachment input ) {
            return input.previews;
        }
    }

    // *************************************************************************
    // S T A T I C
    // *************************************************************************

    public static final Function<PersistentAttachment, Collection<? extends PersistentPreview>> getPreviews
            = new GetPreviews();

    public static final Function<PersistentAttachment, TFullAttachment> toFullAttachment = new ToFullAttachment();

    /**
     * Shares the name create with the two static methods; create(...) calls go to the methods,
     * while the bare name refers to this field.
     */
    public static final Function<TFullAttachment, PersistentAttachment> create = new ToPersistentAttachment();
}
