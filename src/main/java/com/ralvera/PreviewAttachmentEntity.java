/*
 * Stores a preview of an attachment as its own row in the preview table, linked to its parent
 * StoredAttachment. create copies an Attachment2 into a new entity and sets the link, and
 * toAttachment copies the fields back into a plain Attachment2 without it; the combiner and the
 * converter wrap these two methods as functions.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.EqualsAndHashCode;

@DatabaseTable(tableName = "preview")
@EqualsAndHashCode(callSuper = true, exclude = "attachment")
public class PreviewAttachmentEntity extends Attachment2 {

    public static final PreviewAttachmentConverter toAttachment = new PreviewAttachmentConverter();

    /**
     * Nullable link to the parent; equals and hashCode leave it out, so two previews with the same
     * fields compare equal whichever attachment they belong to.
     */
    @DatabaseField(columnName = "attachment_fk", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private StoredAttachment attachment;

    /**
     * Copies the fields of source into a new entity, then links it to its parent.
     */
    public static PreviewAttachmentEntity create(StoredAttachment attachment, Attachment2 source) {
        final PreviewAttachmentEntity entity = copy(source, new PreviewAttachmentEntity());
        entity.attachment = attachment;
        return entity;
    }

    public Attachment2 toAttachment() {
        return Attachment2.copy(this, new Attachment2());
    }

    public static final PreviewAttachmentCombiner create = new PreviewAttachmentCombiner();

    public static final class PreviewAttachmentCombiner implements BinaryFunction<StoredAttachment, Attachment2, PreviewAttachmentEntity> {

        @Override
        public PreviewAttachmentEntity apply2(StoredAttachment attachment, Attachment2 past) {
            return PreviewAttachmentEntity.create(attachment, past);
        }
    }

    public static final class PreviewAttachmentConverter implements Function<PreviewAttachmentEntity, Attachment2> {
        @Override
        public Attachment2 apply(PreviewAttachmentEntity input) {
            return input.toAttachment();
        }
    }
}
