/*
 * Attachment record mapped both to the ORMLite table "preview" and to JSON with hyphenated keys.
 * The id and meta info columns go through custom persister classes. Lombok supplies the accessors
 * that isValid and copy rely on.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.db.persister.TMetaInfoPersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import com.ralvera.FlakeId;

@DatabaseTable(tableName = "preview") @Data
public class TAttachment {
    /**
     * Only the id and virtual path are required. Content type, length, original name and meta info
     * may all be null.
     */
    public boolean isValid() {
        return (ID != null) && (vPath != null);
    }
    
    /**
     * Copies all six fields by assignment, so metaInfo ends up shared between the two objects. The
     * target is returned typed as T, so subclasses can copy into their own type in one expression.
     */
    protected static <T extends TAttachment> T copy(TAttachment from, T to) {
        to.setContentLength(from.getContentLength());
        to.setContentType(from.getContentType());
        to.setID(from.getID());
        to.setMetaInfo(from.getMetaInfo());
        to.setOriginalName(from.getOriginalName());
        to.setVPath(from.getVPath());
        
        return to;
    }
    
    /**
     * This column is the table's primary key.
     */
    @DatabaseField(columnName="id", id=true, persisterClass=UFlakeIDPersister.class) @JsonProperty("id")
    private FlakeId ID;
    
    @DatabaseField(columnName="vpath") @JsonProperty("vpath")
    private String vPath;
    
    @DatabaseField(columnName="content_type") @JsonProperty("content-type")
    private String contentType;
    
    @DatabaseField(columnName="content_length") @JsonProperty("content-length")
    private Long contentLength;
    
    @DatabaseField(columnName="original_name") @JsonProperty("original-name") 
    private String originalName;
    
    @DatabaseField(columnName="meta_info", persisterClass=TMetaInfoPersister.class) @JsonProperty("meta-info")
    private TMetaInfo metaInfo;
}
