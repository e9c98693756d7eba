/*
 * Maps one row of the ORMLite "tracks" table and also binds to JSON through Jackson. It holds a
 * media item's id, channel, thumbnail, length in seconds, title, uri, source and category.
 * Whenever the uri is set, including when ORMLite fills a loaded row through setUri, the uri's
 * query string is parsed for an "expire" value, which is cached in uriExpirationTime and checked
 * by isValid. Equality and hashing depend on the id alone.
 */
package com.ralvera.client.media.legacy;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.apache.commons.lang3.StringUtils;
import com.ralvera.UtcDateFormatThreadLocal;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "tracks")
@SuppressWarnings({"UnusedDeclaration", "MagicNumber"})
public class SQLiteMediaItem implements Serializable {

	private static final long serialVersionUID = 14589834938332L;

	private static final Logger log = LoggerFactory.getLogger(SQLiteMediaItem.class);

	public static final String ID_FIELD = "id";
	public static final String CHANNEL_ID_FIELD = "channel_id";
	public static final String CATEGORY_FIELD = "category";
	public static final String SOURCE_FIELD = "source";
	private static final String THUMB_FIELD = "thumbnail_url";
	private static final String LENGTH_FIELD = "length";
	private static final String TITLE_FIELD = "title";
	private static final String URI_FIELD = "uri";
	private static final String FORMAT_HOURS = "HH:mm:ss";
	private static final String FORMAT_MINUTES = "mm:ss";

	private static final UtcDateFormatThreadLocal hoursFormat = new UtcDateFormatThreadLocal(FORMAT_HOURS);
	private static final UtcDateFormatThreadLocal minutesFormat = new UtcDateFormatThreadLocal(FORMAT_MINUTES);

	@DatabaseField(columnDefinition = ID_FIELD, id = true)
	@JsonProperty("track")
	private String id;
	@DatabaseField(columnDefinition = CHANNEL_ID_FIELD)
	private String channelId;
	@DatabaseField(columnDefinition = THUMB_FIELD)
	@JsonProperty("thumbnail_url")
	private String thumbnailURL;
	// Length is in seconds: formatDuration multiplies it by 1000 to build a Date.
	@DatabaseField(columnDefinition = LENGTH_FIELD)
	@JsonProperty("length")
	private int length;
	@DatabaseField(columnDefinition = TITLE_FIELD)
	@JsonProperty("title")
	private String title;
	// useGetSet makes ORMLite read and write this column through getUri and setUri, so loading a
	// row also recomputes uriExpirationTime.
	@DatabaseField(columnDefinition = URI_FIELD, useGetSet = true)
	private String uri;
	@DatabaseField(columnDefinition = SOURCE_FIELD)
	@JsonProperty("source")
	private Source source;
	@DatabaseField(columnDefinition = CATEGORY_FIELD)
	private String category;
	// Not a database column, so it is rebuilt only through setUri. It is compared with epoch
	// seconds in isValid, and -1 means no usable "expire" parameter.
	private long uriExpirationTime = -1;

	public static final Function<SQLiteMediaItem, String> getID = new Function<SQLiteMediaItem, String>() {
		@Override
		public String apply(final SQLiteMediaItem mediaItem) {
			return mediaItem.getId();
		}
	};

	// The copy goes through the setters, so setUri re-parses the uri rather than copying the
	// cached expiration; category is not set here and stays null.
	public SQLiteMediaItem(final SQLiteMediaItem copy) {
		this.setThumbnailURL(copy.getThumbnailURL());
		this.setLength(copy.getLength());
		this.setTitle(copy.getTitle());
		this.setSource(copy.getSource());
		this.setId(copy.getId());
		this.setChannelId(copy.getChannelId());
		this.setUri(copy.getUri());
	}

	public SQLiteMediaItem() {
	}

	// For 3725 seconds, the hour part is 3725 / 3600 = 1 and mm:ss of the Date gives "02:05", so
	// the result is "01:02:05". For 125 seconds, only "02:05" is returned. The mm:ss pattern wraps
	// at 60 minutes, which is why hours are prepended by hand.
	private String formatDuration(final int length) {
		Date time = new Date(length * 1000L);
		if (length >= 3600) {
			return String.format("%02d:%s", length / 3600, minutesFormat.get().format(time));
		} else {
			return minutesFormat.get().format(time);
		}
	}

	// Returns the raw "expire" value, or -1 if the key is missing or not a number. The uri is
	// parsed only when StringUtils.isNotEmpty(uri) holds.
	private long getExpirationTimeForUri() {
		if (StringUtils.isNotEmpty(uri)) {
			HashMap<String, String> params = parseDataURI(uri);
			if (params.containsKey("expire")) {
				try {
					return Long.parseLong(params.get("expire"));
				} catch (NumberFormatException nfe) {
					log.error("failed to get expiration time due to error, {}", nfe);
				}
			}
		}
		return -1L;
	}

	// Skips any text up to the first '?', then splits on '&' and then on '='. A piece with no '='
	// or an empty value is dropped. Only the part after the first '=' is kept, so "a=b=c" stores
	// "b". A later duplicate key overwrites an earlier one. Values are URL-decoded as UTF-8; keys
	// are not.
	private HashMap<String, String> parseDataURI(String uri) {
		// When there is no '?', indexOf returns -1, so the substring starts at 0 and the whole
		// string is parsed as parameters.
		String[] parts = uri.substring(uri.indexOf('?') + 1).split("&");
		HashMap<String, String> map = new HashMap<String, String>();
		for (String part : parts) {
			String[] kv = part.split("=");
			if (kv.length >= 2) {
				try {
					// URLDecoder throws IllegalArgumentException on a malformed percent escape.
					// That exception is not caught here and would leave setUri.
					map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.error("Failed to decode uri: ", e);
				}
			}

		}
		return map;
	}

	private void setUriExpirationTime(long uriExpirationTime) {
		this.uriExpirationTime = uriExpirationTime;
	}

	// Two items with null ids are equal, because StringUtils.equals treats two nulls as equal; any
	// non-item falls back to identity comparison.
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof SQLiteMediaItem) {
			SQLiteMediaItem other = (SQLiteMediaItem) obj;
			return StringUtils.equals(this.getId(), other.getId());
		} else {
			return super.equals(obj);
		}

	}

	public String getCategory() {
		return category;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getDurationAsString() {
		return this.formatDuration(this.getLength());
	}

	public String getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public Source getSource() {
		return source;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}

	public long getUriExpirationTime() {
		return uriExpirationTime;
	}

	// A length of zero or less counts as no duration.
	public boolean hasDuration() {
		return this.getLength() > 0;
	}

	@Override
	public int hashCode() {
		// Uses only id, matching equals, so items that differ only in other fields collide as one
		// key in hash collections.
		return id == null ? 0 : id.hashCode();
	}

	public boolean isValid() {
		// Current time in whole seconds must be strictly below the expiration. With the default
		// -1, this is always false.
		return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < uriExpirationTime;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setChannelId(final String channelId) {
		this.channelId = channelId;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setLength(final int length) {
		this.length = length;
	}

	public void setSource(final Source source) {
		this.source = source;
	}

	public void setThumbnailURL(final String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	// This setter is called from the copy constructor; being final keeps a subclass override from
	// running during construction. The expiration must be recomputed here, because nothing else
	// refreshes it.
	public final void setUri(final String uri) {
		this.uri = uri;
		setUriExpirationTime(getExpirationTimeForUri());
	}

	@Override
	public String toString() {
		return "SQLiteMediaItem(" +
				"id=" + getId() +
				", channelId=" + getChannelId() +
				", title=" + getTitle() +
				", source=" + getSource() +
				", thumbnailURL=" + getThumbnailURL() +
				", length=" + getLength() +
				", uri=" + getUri() +
				", category=" + getCategory() +
				", uriExpirationTime=" + getUriExpirationTime() +
				')';
	}

	// fromString is the Jackson creator, so only the exact string "youtube" deserializes.
	@JsonFormat(shape = JsonFormat.Shape.OBJECT)
	public enum Source {
		YOUTUBE("youtube");

		@JsonProperty("value")
		private final String value;

		Source(final String value) {
			this.value = value;
		}

		@JsonCreator
		public static Source fromString(final String v) {
			// A null or differently cased value fails the comparison and throws
			// IllegalArgumentException.
			if (ObjectUtils.equals(v, YOUTUBE.value)) {
				return YOUTUBE;
			} else {
				throw new IllegalArgumentException("Invalid Source value " + v);
			}
		}

		public final String getValue() {
			return value;
		}
	}

}
