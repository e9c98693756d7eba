/*
 * Holds one attachment's identifier plus an optional name, content type, purpose and duration,
 * with Guava functions that map between attachments and their FlakeId. Lombok generates the
 * all-field constructor, equals, hashCode and toString from these five fields.
 */
package com.ralvera;

import com.google.common.base.Function;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode
@AllArgsConstructor
@ToString
public final class AttachmentInfo {

    public static final Function<AttachmentInfo, FlakeId> toIdFunction = new InfoToIdFunction();
    public static final Function<FlakeId, AttachmentInfo> fromIdFunction = new IdToInfoFunction();


    /**
     * Lombok makes the generated constructor throw NullPointerException when this is null; the
     * other fields accept null.
     */
    @NonNull
    public final FlakeId ID;

    public final String name;
    public final String contentType;
    public final String purpose;
    public final long duration;


    /**
     * Only the ID is set, with the strings null and the duration 0, so this does not equal a
     * filled-in info with the same ID.
     */
    public static AttachmentInfo fromId(final FlakeId id) {
        return new AttachmentInfo(id, null, null, null, 0);
    }

    public static AttachmentInfo fromIdAndType(final FlakeId id, final String name, final String type) {
        return new AttachmentInfo(id, name, type, null, 0);
    }

    public static AttachmentInfo fromAll(final FlakeId id, final String name, final String type, String purpose, long duration) {
        return new AttachmentInfo(id, name, type, purpose, duration);
    }


    static final class InfoToIdFunction implements Function<AttachmentInfo, FlakeId> {
        @Override
        public final FlakeId apply(final AttachmentInfo info) {
            return info.ID;
        }
    }


    /**
     * Applying toIdFunction after this gives back the same id, but going the other way loses the
     * name, type, purpose and duration.
     */
    static final class IdToInfoFunction implements Function<FlakeId, AttachmentInfo> {
        @Override
        public final AttachmentInfo apply(final FlakeId id) {
            return fromId(id);
        }
    }
}
