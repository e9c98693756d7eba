/*
 * Represents a playable media track that ORMLite stores in the media_item table, that Jackson
 * exchanges as JSON, and that converts to and from Track. Its stream uri may carry an expire query
 * parameter; setUri parses it into uriExpirationTime and isValid compares that with the current
 * time, so every change of uri must go through setUri. Items are equal and hashed by ID alone.
 * Static Guava functions and predicates wrap the conversions and filters for use on collections.
 */
package com.ralvera.client.media;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.BinaryFunction;
import com.ralvera.FunctionCombinators;
import com.google.common.base.Function;
import com.ralvera.Identifiable;
import com.google.common.base.Predicate;
import com.ralvera.StringUtils2;
import com.ralvera.Thumbnails;
import com.ralvera.Track;
import com.ralvera.UtcDateFormatThreadLocal;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "media_item")
public class MediaItem implements Identifiable<String>, Serializable
{
	public static final String ID_FIELD = "id";
	@SuppressWarnings({"UnusedDeclaration"})
	public static final String CHANNEL_ID_FIELD = "channel_id";
	private static final String TITLE_FIELD = "title";
	public static final String SOURCE_FIELD = "source";
	private static final String THUMB_FIELD = "thumbnail_url";
	private static final String LENGTH_FIELD = "length";
	private static final String URI_FIELD = "uri";
	@SuppressWarnings({"UnusedDeclaration"})
	public static final String CATEGORY_FIELD = "category";

	private static final long serialVersionUID = 14589834938332L;
	private static final Logger log = LoggerFactory.getLogger(MediaItem.class);
	/**
	 * Reusable Guava adapters over the instance methods, for transforming and filtering
	 * collections of items.
	 */
	public static final Function<MediaItem, String> getID = FunctionCombinators.idFunction();
	public static final Function<MediaItem, Track> toTrack = new ToTrackFunction();
	public static final Function<MediaItem, String> getTitle = new TitleFunction();
	public static final Function<Track, MediaItem> fromTrack = new FromTrackFunction();
	public static final Predicate<MediaItem> isMusic = new YoutubeFilter();
	@SuppressWarnings({"unchecked", "ChainedMethodCall"})
	public static final BinaryFunction<String, MediaItem, MediaItem> setUri = new UriSetter();

	/**
	 * Primary key; in JSON this field appears under the name track.
	 */
	@DatabaseField(columnName = ID_FIELD, id = true)
	@JsonProperty("track")
	private String ID;

	@DatabaseField(columnName = CHANNEL_ID_FIELD)
	private String channelId;

	@DatabaseField(columnName = TITLE_FIELD)
	@JsonProperty("title")
	private String title;

	@DatabaseField(columnName = SOURCE_FIELD)
	@JsonProperty("source")
	private Source source;

	@DatabaseField(columnName = THUMB_FIELD)
	@JsonProperty("thumbnail_url")
	private String thumbnailURL;

	@DatabaseField(columnName = LENGTH_FIELD)
	@JsonProperty("length")
	private int length;

	/**
	 * useGetSet makes ORMLite go through getUri and setUri, so loading a row also recomputes
	 * uriExpirationTime.
	 */
	@DatabaseField(columnName = URI_FIELD, useGetSet = true)
	private String uri;

	@DatabaseField(columnName = CATEGORY_FIELD)
	private String category;

	/**
	 * Not persisted; setUri derives it from uri. A value of -1 means there is no usable expire
	 * value, and isValid is then false because the current epoch seconds exceed -1.
	 */
	private long uriExpirationTime = -1;

	private static final String FORMAT_HOURS = "HH:mm:ss";
	private static final String FORMAT_MINUTES = "mm:ss";
	private static final UtcDateFormatThreadLocal hoursFormat = new UtcDateFormatThreadLocal(FORMAT_HOURS);
	private static final UtcDateFormatThreadLocal minutesFormat = new UtcDateFormatThreadLocal(FORMAT_MINUTES);



	public MediaItem()
	{
		super();
	}



	/**
	 * Copies every mapped field except category; setUri derives the expiration again from the
	 * copied uri.
	 */
	public MediaItem(MediaItem source)
	{
		setThumbnailURL(source.getThumbnailURL());
		setLength(source.getLength());
		setTitle(source.getTitle());
		setSource(source.getSource());
		setID(source.getID());
		setChannelId(source.getChannelId());
		setUri(source.getUri());
	}



	private String formatDuration(int sec)
	{
		// The long cast keeps sec * 1000 from overflowing int for lengths above about 2147483
		// seconds.
		final Date date = new Date((long) sec * 1000);
		// Hours are printed separately because the mm:ss pattern drops them: 3725 seconds gives 01
		// plus 02:05, that is 01:02:05, while 125 seconds gives just 02:05.
		if (sec >= 3600)
			return String.format("%02d:%s", sec / 3600, minutesFormat.get().format(date));
		return minutesFormat.get().format(date);
	}



	public static MediaItem fromTrack(Track track)
	{
		final MediaItem result = new MediaItem();
		result.setID(track.id);
		result.setTitle(track.title);
		result.setLength(track.duration);
		// ObjectUtils.toString turns a null link into an empty string rather than null.
		result.setThumbnailURL(ObjectUtils.toString(track.thumbnails.thumbnails.highResLink));
		// A missing source defaults to YOUTUBE; an unknown source string makes fromString throw
		// IllegalArgumentException.
		result.setSource(track.source == null ? Source.YOUTUBE : Source.fromString(track.source));

		return result;
	}



	private long getExpirationTimeForUri()
	{
		// Returns -1 when the uri is empty, has no expire parameter, or has an expire value that
		// is not a whole number; for example, a uri ending in ?expire=500 yields 500.
		if (StringUtils2.isNotEmpty(uri))
		{
			final HashMap<String, String> params = parseDataURI(uri);
			if (params.containsKey("expire"))
				try
				{
					return Long.parseLong(params.get("expire"));
				}
				catch (NumberFormatException e)
				{
					log.error("failed to get expiration time due to error, {}", e);
					return -1;
				}
		}

		return -1;
	}



	public static Predicate<MediaItem> hasID(final String Id)
	{
		// Predicates.equalTo matches by equals, so hasID(null) selects the items whose ID is null.
		return Predicates.compose(Predicates.equalTo(Id), getID);
	}



	/**
	 * Splits on & and =, and keeps only parts that have a value. A key appearing twice keeps its
	 * last value. Text after a second = in a part is dropped. Any text up to the first ? is
	 * skipped, so the leading parameter is found as well.
	 */
	private HashMap<String, String> parseDataURI(String uri)
	{
		// With no ? in the string, indexOf returns -1 and the whole string is parsed. For
		// x?a=1&b=%20&c the map holds a mapped to 1 and b mapped to a space; c has no value and is
		// dropped.
		final String[] contentParts = uri.substring(uri.indexOf('?') + 1).split("&");
		final HashMap<String, String> params = new HashMap<String, String>();

		for (String contentPart : contentParts)
		{
			final String[] curParams = contentPart.split("=");
			if (curParams.length >= 2)
				try
				{
					// Values are URL-decoded as UTF-8, while keys are kept as they are.
					params.put(curParams[0], URLDecoder.decode(curParams[1], "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					log.error("Failed to decode uri: ", e);
				}
		}

		return params;
	}



	private void setUriExpirationTime(long expire)
	{
		uriExpirationTime = expire;
	}



	@Override
	public boolean equals(Object obj)
	{
		// Compares IDs only, matching hashCode.
		return (obj instanceof MediaItem) ? StringUtils2.equals(getID(), ((MediaItem) obj).getID()) : super.equals(obj);
	}



	public String getCategory()
	{
		return category;
	}



	public String getChannelId()
	{
		return channelId;
	}



	@JsonIgnore
	public String getDurationAsString()
	{
		return formatDuration(getLength());
	}



	@Override
	public String getID()
	{
		return ID;
	}



	public int getLength()
	{
		return length;
	}



	public Source getSource()
	{
		return source;
	}



	public String getThumbnailURL()
	{
		return thumbnailURL;
	}



	public String getTitle()
	{
		return title;
	}



	public String getUri()
	{
		return uri;
	}



	public long getUriExpirationTime()
	{
		return uriExpirationTime;
	}



	public boolean hasDuration()
	{
		return getLength() > 0;
	}



	@Override
	public int hashCode()
	{
		// Hashes by ID only, using 0 for a null ID, so that it agrees with equals.
		return (ID == null) ? 0 : ID.hashCode();
	}



	public boolean isValid()
	{
		// Compares whole epoch seconds with the parsed expire value; an item whose uri expires at
		// 500 is valid only while the clock reads below 500 seconds.
		final long mills = System.currentTimeMillis();
		final long seconds = TimeUnit.MILLISECONDS.toSeconds(mills);
		return seconds < uriExpirationTime;
	}



	public void setCategory(String category)
	{
		this.category = category;
	}



	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}



	public void setID(String iD)
	{
		ID = iD;
	}



	public void setLength(int length)
	{
		this.length = length;
	}



	public void setSource(Source source)
	{
		this.source = source;
	}



	public void setThumbnailURL(String thumbnailURL)
	{
		this.thumbnailURL = thumbnailURL;
	}



	public void setTitle(String title)
	{
		this.title = title;
	}



	public final void setUri(String uri)
	{
		this.uri = uri;
		// Recomputing here keeps uriExpirationTime in step with uri for every caller, including
		// ORMLite and the copy constructor.
		this.uriExpirationTime = getExpirationTimeForUri();
	}



	@Override
	public String toString()
	{
		return "MediaItem" + "(ID=" + getID() + ", channelId=" + getChannelId() + ", title=" + getTitle() + ", source=" + getSource() + ", thumbnailURL=" + getThumbnailURL() + ", length=" + getLength() + ", uri=" + getUri() + ", category=" + getCategory() + ", uriExpirationTime=" + getUriExpirationTime() + ")";
	}



	public Track toTrack()
	{
		final Track track = new Track();
		track.setID(ID);
		track.setTitle(title);
		track.setDuration(length);
		// Track receives the source's string value, such as youtube, which fromTrack maps back
		// through Source.fromString.
		track.setSource(source.getValue());
		final Thumbnails thumbnails = new Thumbnails();
		// The thumbnail link is set only for a non-null URL; URI.create throws
		// IllegalArgumentException on a malformed one.
		if (thumbnailURL != null)
		{
			final URI uri = URI.create(thumbnailURL);
			thumbnails.thumbnails.highResLink = uri;
		}

		track.setThumbnail(thumbnails);
		return track;
	}



	/**
	 * Serialized in JSON as its string value through toJson, and read back through fromString.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	public enum Source
	{
		YOUTUBE("youtube"),
		MOVIE("wiper-movie");

		/**
		 * Fixed set that fromString scans in order.
		 */
		public final static Set<Source> values = ImmutableSet.of(YOUTUBE, MOVIE);

		private Source(String value)
		{
			this.value = value;
		}



		@JsonCreator
		public static Source fromString(String value)
		{
			for (Source source : values)
			{
				// Matching ignores case, so YouTube maps to YOUTUBE.
				if (StringUtils2.equalsIgnoreCase(source.getValue(), value))
					return source;
			}

			throw new IllegalArgumentException("Invalid Source value " + value);
		}



		public final String getValue()
		{
			return value;
		}

		private final String value;



		@JsonValue
		public final String toJson()
		{
			return value;
		}
	}



	/**
	 * Mutates the given item through setUri, so its expiration is recomputed, and returns that
	 * same item.
	 */
	static final class UriSetter implements BinaryFunction<String, MediaItem, MediaItem>
	{
		@Override
		public final MediaItem apply2(String uri, MediaItem item)
		{
			item.setUri(uri);
			return item;
		}
	}



	/**
	 * Accepts the items whose source is YOUTUBE; this is the predicate behind isMusic.
	 */
	static final class YoutubeFilter implements Predicate<MediaItem>
	{
		@Override
		public final boolean apply(MediaItem input)
		{
			return input.getSource() == Source.YOUTUBE;
		}
	}



	static final class FromTrackFunction implements Function<Track, MediaItem>
	{
		@Override
		public final MediaItem apply(Track track)
		{
			return MediaItem.fromTrack(track);
		}
	}



	static final class TitleFunction implements Function<MediaItem, String>
	{
		@Override
		public final String apply(MediaItem input)
		{
			return input.getTitle();
		}
	}



	static final class ToTrackFunction implements Function<MediaItem, Track>
	{
		@SuppressWarnings({"RefusedBequest"})
		@Override
		public final Track apply(MediaItem input)
		{
			return input.toTrack();
		}
	}
}
