/*
 * Immutable description of one attachment: a required FlakeId plus an optional name and content
 * type. The with* methods return a new instance only when a value actually changes. The two Guava
 * Functions let collections of ids and of attachments be converted in either direction.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.google.common.base.Function;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import com.ralvera.FlakeId;

@Value
@AllArgsConstructor
public class AttachmentInfo {
	/**
	 * Lets a collection of ids be mapped to bare attachments with no name or content type, for
	 * example through Guava's transform helpers.
	 */
	public static final Function<FlakeId, AttachmentInfo> withID = new WithID();
	public static final Function<AttachmentInfo, FlakeId> getID = new GetID();

	@NonNull private final FlakeId ID;
	private final String name;
	private final String contentType;

	public AttachmentInfo withName(final String name) {
		// StringUtils.equals treats two nulls as equal, so withName(null) on an unnamed instance
		// returns this unchanged rather than a copy.
		if (!StringUtils.equals(this.name, name)) {
			return with(ID, name, contentType);
		}

		return this;
	}

	public AttachmentInfo withContentType(final String contentType) {
		if (!StringUtils.equals(this.contentType, contentType)) {
			return with(ID, name, contentType);
		}

		return this;
	}

	public static AttachmentInfo withID(final FlakeId ID) {
		return new AttachmentInfo(ID, null, null);
	}

	public static AttachmentInfo with(final FlakeId ID, final String name, final String contentType) {
		return new AttachmentInfo(ID, name, contentType);
	}

	private static class WithID implements Function<FlakeId, AttachmentInfo> {
		@Override
		public AttachmentInfo apply(FlakeId input) {
			return AttachmentInfo.withID(input);
		}
	}

	private static class GetID implements Function<AttachmentInfo, FlakeId> {
		@Override
		public FlakeId apply(AttachmentInfo input) {
			return input.getID();
		}
	}
}
