/*
 * Maps an attachment that is not yet sent to a row of the unsent attachments table, keyed by its
 * uri. The row can point to a chat message or a room message through its two foreign keys, and
 * PersistentChatMessage reads these rows as an eager collection sorted by the uri column. create
 * builds a row from an UploadSource but leaves both message links empty.
 */
package com.ralvera;

import com.ralvera.core.db.persister.TMetaInfoPersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@DatabaseTable(tableName = "unsent_attachments")
@ToString
@Data
@EqualsAndHashCode(exclude = "undeliveredChatMessage")
public class PersistentUploadData {

    @DatabaseField(columnName = "chat_message_fk", foreign = true, foreignAutoRefresh = true)
    private PersistentChatMessage undeliveredChatMessage;

    @DatabaseField(columnName = "room_message_fk", foreign = true, foreignAutoRefresh = true)
    private PersistentRoomMessage undeliveredRoomMessage;

    /**
     * The uri is the primary key, so two uploads with the same path map to one row.
     */
    @DatabaseField(id = true, columnName = FIELD_URI)
    private String uri;

    @DatabaseField(columnName = FIELD_FILE_NAME)
    private String fileName;

    @DatabaseField(columnName = FIELD_LENGTH)
    private long length;

    @DatabaseField(columnName = FIELD_COPY, persisterClass = UFlakeIDPersister.class)
    private FlakeId attachmentToCopy;

    /**
     * Absent optional values from create end up here and in attachmentToCopy as null; the
     * meta_info column allows null explicitly.
     */
    @DatabaseField(columnName = FIELD_META_INFO, persisterClass = TMetaInfoPersister.class, canBeNull = true)
    private MetaInfo metaInfo;

    final static String FIELD_URI             = "uri";
    final static String FIELD_FILE_NAME       = "file_name";
    final static String FIELD_LENGTH          = "size";
    final static String FIELD_COPY            = "attachment_to_copy";
    final static String FIELD_META_INFO       = "meta_info";

    public static PersistentUploadData create(UploadSource uploadSource) {
        final PersistentUploadData unsentAttachmentEntity = new PersistentUploadData();

        unsentAttachmentEntity.setUri(uploadSource.getPath());
        unsentAttachmentEntity.setFileName(uploadSource.getName());
        unsentAttachmentEntity.setLength(uploadSource.getLength());
        unsentAttachmentEntity.setMetaInfo(uploadSource.getAdditionalMeta().orNull());
        unsentAttachmentEntity.setAttachmentToCopy(uploadSource.getThumbnailOptional().orNull());

        return unsentAttachmentEntity;
    }
}
