/*
 * Media metadata for a file as read from JSON: width, height, duration, bitrate and rotation, plus
 * status and preset strings. Lombok's equality covers every field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

@EqualsAndHashCode
public class FileMetaInfo
{
	@JsonProperty("width") private int width;
	@JsonProperty("height") public int height;
	@JsonProperty("duration") int duration;
	@JsonProperty("bitrate") private int bitrate;
	@JsonProperty("rotate") private int rotate;

	@JsonProperty("status") private String status;
	@JsonProperty("presetId") private String presetId;

	/**
	 * Guava function that reads the package-private duration field for code that maps collections
	 * of FileMetaInfo. It returns the value boxed, and a null input throws on the field access.
	 */
	public static final Function<FileMetaInfo, Integer> durationGetter = new Function<FileMetaInfo, Integer>()
	{
		@Override
		public final Integer apply(@Nonnull FileMetaInfo meta) {
			return meta.duration;
		}
	};

	@Override
	public String toString() {
		return "TFileMetaInfo(width=" + width + ", height=" + height + ", duration=" + duration + ", bitrate=" + bitrate
				+ ", rotate=" + rotate + ", status=" + status + ", presetID=" + presetId + ")";
	}
}
