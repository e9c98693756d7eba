package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.google.common.base.Function;
import com.ralvera.core.type.UFlakeID;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable value; the "with" methods return a new instance and never modify this one.
 */
@Value
@AllArgsConstructor
public class AttachmentInfo {
	/**
	 * Guava functions for mapping between ids and attachment infos, for example over lists of ids.
	 */
	public static final Function<UFlakeID, AttachmentInfo> withID = new WithID();
	public static final Function<AttachmentInfo, UFlakeID> getID = new GetID();

	@NonNull private final UFlakeID ID;
	private final String name;
	private final String contentType;

	public AttachmentInfo withName(final String name) {
		// Returns this same instance when the value is unchanged, so callers can compare by
		// reference to detect a change.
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

	public static AttachmentInfo withID(final UFlakeID ID) {
		// Name and content type stay null until set with withName or withContentType.
		return new AttachmentInfo(ID, null, null);
	}

	public static AttachmentInfo with(final UFlakeID ID, final String name, final String contentType) {
		return new AttachmentInfo(ID, name, contentType);
	}

	private static class WithID implements Function<UFlakeID, AttachmentInfo> {
		@Override
		public AttachmentInfo apply(UFlakeID input) {
			return AttachmentInfo.withID(input);
		}
	}

	private static class GetID implements Function<AttachmentInfo, UFlakeID> {
		@Override
		public UFlakeID apply(AttachmentInfo input) {
			return input.getID();
		}
	}
}
