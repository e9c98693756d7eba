package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.db.persister.TMetaInfoPersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Attachment metadata, stored in the preview table and keyed by its id. JSON output leaves out
 * null fields.
 */
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "preview")
public class Attachment2 {
    /**
     * Extracts the id. The input must not be null.
     */
    public static final Function<Attachment2, FlakeId> getID = new Function<Attachment2, FlakeId>() {
        @Override
        public FlakeId apply(@Nonnull Attachment2 input) {
            return input.getID();
        }
    };

    @Getter
    @Setter
    @JsonProperty("id")
    @DatabaseField(columnName = "id", id = true, persisterClass = UFlakeIDPersister.class)
    private FlakeId ID;

    @Getter
    @Setter
    @JsonProperty("vpath")
    @DatabaseField(columnName = "vpath")
    private String vPath;

    @Getter
    @Setter
    @JsonProperty("content-type")
    @DatabaseField(columnName = "content_type")
    private String contentType;

    @Getter
    @Setter
    @JsonProperty("content-length")
    @DatabaseField(columnName = "content_length")
    private Long contentLength;

    @Getter
    @Setter
    @JsonProperty("original-name")
    @DatabaseField(columnName = "original_name")
    private String originalName;

    @Getter
    @Setter
    @JsonProperty("meta-info")
    @DatabaseField(columnName = "meta_info", persisterClass = TMetaInfoPersister.class)
    private MetaInfo metaInfo;


    /**
     * Valid only when both the id and the vpath are set. The other fields are optional.
     */
    @JsonIgnore
    public boolean isValid() {
        return ID != null && vPath != null;
    }

    @JsonIgnore
    public boolean isVoiceNote() {
        // Returns false when no meta info is present.
        return this.metaInfo != null && this.metaInfo.isVoiceNote();
    }

    /**
     * The meta info reference is shared with the source. The target is returned so calls can be
     * chained.
     */
    public static <T extends Attachment2> T copy(Attachment2 source, T target) {
        target.setContentLength(source.getContentLength());
        target.setContentType(source.getContentType());
        target.setID(source.getID());
        target.setMetaInfo(source.getMetaInfo());
        target.setOriginalName(source.getOriginalName());
        target.setVPath(source.getVPath());
        return target;
    }
}
