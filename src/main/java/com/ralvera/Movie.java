/*
 * Maps one movie row for ORMLite and one JSON object for Jackson, with the owner and four
 * MovieEntity roles (video, trailer, clip, preview) held as auto-refreshed foreign rows. Static
 * Guava Function constants expose single properties for collection transforms and wrap the
 * nullable entity roles in Optional. mergeUpdate folds an incoming Movie into this one field by
 * field and passes each entity role through the current entity's own mergeUpdate.
 * getPreviewTrailer and getDuration derive values from the entity roles and their video files, and
 * equality rests on the ID alone.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.core.db.persister.SetPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.struct.TVideoPersonalInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import static com.ralvera.OptionalUtils.filterOptional;

@Getter
@Setter
@DatabaseTable(tableName = "movie")
public class Movie implements Mergeable<Long, Movie> {
	/**
	 * When a current entity exists, its mergeUpdate decides the result. With none, the update
	 * itself is taken, which may be null, so a role missing on both sides stays null.
	 */
	private static MovieEntity maybeUpdateVideo(MovieEntity current, MovieEntity update) {
		return (current != null) ? current.mergeUpdate(update) : update;
	}

	static final class UserRatingGetter implements Function<Movie, Double> {
		@Override
		public Double apply(Movie input) {
			return Double.valueOf(input.getUserRating());
		}
	}

	static final class TrailerGetter implements Function<Movie, Optional<MovieEntity>> {
		@Override
		public Optional<MovieEntity> apply(Movie input) {
			return Optional.fromNullable(input.getTrailer());
		}
	}

	static final class TagsGetter implements Function<Movie, Set<String>> {
		@Override
		public Set<String> apply(Movie input) {
			return input.getTags();
		}
	}

	static final class PreviewGetter implements Function<Movie, Optional<MovieEntity>> {
		@Override
		public Optional<MovieEntity> apply(Movie input) {
			return Optional.fromNullable(input.getPreview());
		}
	}

	/**
	 * Dereferences the owner, so the movie must have a non-null owner when this runs.
	 */
	static final class OwnerIdGetter implements Function<Movie, AccountId> {
		@Override
		public AccountId apply(Movie input) {
			return input.getOwner().getID();
		}
	}

	static final class OwnerGetter implements Function<Movie, UserAccount> {
		@Override
		public UserAccount apply(Movie input) {
			return input.getOwner();
		}
	}

	static final class LocaleGetter implements Function<Movie, String> {
		@Override
		public String apply(Movie input) {
			return input.getLocale();
		}
	}

	static final class IdGetter implements Function<Movie, Long> {
		@Override
		public Long apply(Movie input) {
			return input.getID();
		}
	}

	/**
	 * Delegates to getDuration, which recomputes the value from the video's files on every call.
	 */
	static final class DurationGetter implements Function<Movie, Optional<Integer>> {
		@Override
		public Optional<Integer> apply(Movie input) {
			return input.getDuration();
		}
	}

	static final class CreatedGetter implements Function<Movie, Timestamp> {
		@Override
		public Timestamp apply(Movie input) {
			return input.getCreated();
		}
	}

	static final class CountryCodeGetter implements Function<Movie, String> {
		@Override
		public String apply(Movie input) {
			return input.getCountryCode();
		}
	}

	static final class ClipGetter implements Function<Movie, Optional<MovieEntity>> {
		@Override
		public Optional<MovieEntity> apply(Movie input) {
			return Optional.fromNullable(input.getClip());
		}
	}

	static final class VideoGetter implements Function<Movie, Optional<MovieEntity>> {
		@Override
		public Optional<MovieEntity> apply(Movie input) {
			return Optional.fromNullable(input.getVideo());
		}
	}

	/**
	 * Shared stateless Function instances, one per property, so callers reuse them rather than
	 * allocate. The Optional-typed ones turn a null entity role into Optional.absent().
	 */
	public static final Function<Movie, Long> getID = new IdGetter();
	public static final Function<Movie, String> getLocale = new LocaleGetter();
	public static final Function<Movie, Set<String>> getTags = new TagsGetter();
	public static final Function<Movie, Optional<MovieEntity>> getVideo = new VideoGetter();
	public static final Function<Movie, Optional<MovieEntity>> getClip = new ClipGetter();
	public static final Function<Movie, Optional<MovieEntity>> getTrailer = new TrailerGetter();
	public static final Function<Movie, Optional<MovieEntity>> getPreview = new PreviewGetter();
	public static final Function<Movie, UserAccount> getOwner = new OwnerGetter();
	public static final Function<Movie, Timestamp> getCreated = new CreatedGetter();
	public static final Function<Movie, AccountId> getOwnerID = new OwnerIdGetter();
	public static final Function<Movie, Double> getUserRating = new UserRatingGetter();
	public static final Function<Movie, String> getCountryCode = new CountryCodeGetter();
	public static final Function<Movie, Optional<Integer>> getDuration = new DurationGetter();

	/**
	 * The primary key column, and the only input to equals and hashCode.
	 */
	@DatabaseField (columnName = "id", id = true) @JsonProperty("id") private long ID;
	/**
	 * foreignAutoRefresh makes ORMLite load the referenced account row when a movie is read,
	 * instead of filling in only its id.
	 */
	@DatabaseField (columnName = "owner_fk", foreign = true, foreignAutoRefresh = true) @JsonProperty("owner") private UserAccount owner;
	/**
	 * Both timestamps go through UDateTimePersister, which controls how they are written to and
	 * read from the column.
	 */
	@DatabaseField (columnName = "created", persisterClass = UDateTimePersister.class) @JsonProperty("created") private Timestamp created;
	@DatabaseField (columnName = "updated", persisterClass = UDateTimePersister.class) @JsonProperty("updated") private Timestamp updated;
	@DatabaseField (columnName = "public_link") @JsonProperty("public_link") private String publicLink;
	@DatabaseField (columnName = "alias") @JsonProperty("alias") private String alias;
	@DatabaseField (columnName = "order_index") @JsonProperty("order_index") private int orderIndex;
	@DatabaseField (columnName = "premium") @JsonProperty("premium") private boolean premium;

	@DatabaseField (columnName = "user_rating") @JsonProperty("user_rating")private double userRating;
	@DatabaseField (columnName = "status") @JsonProperty("status") private String status;
	/**
	 * Stored through SetPersister. The field may be null, but getTags hides that behind an empty
	 * set.
	 */
	@DatabaseField (columnName = "tags", persisterClass = SetPersister.class) @JsonProperty("tags") private Set<String> tags;

	@DatabaseField (columnName = "title") @JsonProperty("title") private String title;
	@DatabaseField (columnName = "description") @JsonProperty("description") private String description;
	@DatabaseField (columnName = "country_code") @JsonProperty("country_code") private String countryCode;
	@DatabaseField (columnName = "locale") @JsonProperty("locale") private String locale;

	/**
	 * Video, trailer and clip are each unique foreign keys, so one MovieEntity row can belong to at
	 * most one movie in each role; preview is not unique.
	 */
	@DatabaseField (columnName = "video_fk", foreign = true, foreignAutoRefresh = true, unique = true, useGetSet = true)
	@JsonProperty("video") private MovieEntity video;
	/**
	 * useGetSet makes ORMLite read and write these entity columns through their getter and setter
	 * methods rather than the fields directly.
	 */
	@DatabaseField (columnName = "trailer_fk", foreign = true, foreignAutoRefresh = true, unique = true, useGetSet = true)
	@JsonProperty("trailer") private MovieEntity trailer;
	@DatabaseField (columnName = "clip_fk", foreign = true, foreignAutoRefresh = true, unique = true, useGetSet = true)
	@JsonProperty("clip") private MovieEntity clip;
	@DatabaseField (columnName = "preview_fk", foreign = true, foreignAutoRefresh = true, useGetSet = true)
	@JsonProperty("preview") private MovieEntity preview;

	/**
	 * Delegates to the video entity, so the video role must be set before calling this.
	 */
	public boolean hasFullInfo() {
		return video.isFullInfoProvided();
	}

	/**
	 * Reads the personal info attached to the video entity. A video with no personal info counts
	 * as neither liked nor disliked.
	 */
	public boolean isLiked() {
		TVideoPersonalInfo info = getVideo().getPersonalInfo();
		return (info != null) && info.isLiked();
	}

	public boolean isDisliked() {
		TVideoPersonalInfo info = getVideo().getPersonalInfo();
		return (info != null) && info.isDisliked();
	}

	@JsonIgnore
	public MovieEntity getPreviewTrailer() {
		// Candidates are tried in a fixed order: trailer with video files, clip with video files,
		// trailer with a preview, then clip with a preview. Guava's Optional.or keeps the first
		// present one, and orNull turns the all-absent case into null. Example: a trailer that has
		// only a preview and a clip that has video files yields the clip.
		Optional<MovieEntity> trailer = Optional.fromNullable(this.trailer);
		Optional<MovieEntity> clip = Optional.fromNullable(this.clip);
		return filterOptional(trailer, MovieEntity.hasVideoFiles)
				.or(filterOptional(clip, MovieEntity.hasVideoFiles))
				.or(filterOptional(trailer, Video.hasPreview))
				.or(filterOptional(clip, Video.hasPreview))
				.orNull();
	}

	/**
	 * Uses the alias as a file name inside the given directory. No file is created or checked.
	 */
	public File getLocalFile(File directory) {
		return new File(directory, alias);
	}

	public Movie() { }

	/**
	 * Each scalar field is combined through MergeUtils.mergeValue, with this movie's value first
	 * and the incoming one second. ID and premium are not touched, so they keep this movie's
	 * values. The method mutates this instance and returns it.
	 */
	@Override
	public Movie mergeUpdate(Movie that) {
		this.setOwner(MergeUtils.mergeValue(this.owner, that.owner));
		this.setCreated(MergeUtils.mergeValue(this.created, that.created));
		this.setUpdated(MergeUtils.mergeValue(this.updated, that.updated));
		this.setTitle(MergeUtils.mergeValue(this.title, that.title));
		this.setDescription(MergeUtils.mergeValue(this.description, that.description));
		// getTags is used instead of the field, so a null set on either side enters the merge as
		// an empty set.
		this.setTags(MergeUtils.mergeValue(this.getTags(), that.getTags()));
		this.setLocale(MergeUtils.mergeValue(this.locale, that.locale));
		this.setCountryCode(MergeUtils.mergeValue(this.countryCode, that.countryCode));
		setUserRating(MergeUtils.mergeValue(this.getUserRating(), that.getUserRating()));
		setOrderIndex(MergeUtils.mergeValue(this.getOrderIndex(), that.getOrderIndex()));
		setPublicLink(MergeUtils.mergeValue(this.getPublicLink(), that.getPublicLink()));
		setStatus(MergeUtils.mergeValue(this.getStatus(), that.getStatus()));
		setAlias(MergeUtils.mergeValue(this.getAlias(), that.getAlias()));

		// Entity roles go through maybeUpdateVideo, so an existing entity's own mergeUpdate
		// handles the incoming one rather than the role simply being overwritten.
		this.setVideo(maybeUpdateVideo(this.getVideo(), that.getVideo()));
		this.setPreview(maybeUpdateVideo(this.getPreview(), that.getPreview()));
		this.setTrailer(maybeUpdateVideo(this.getTrailer(), that.getTrailer()));
		this.setClip(maybeUpdateVideo(this.getClip(), that.getClip()));
		return this;
	}

	// Duration taken from the first video file that carries meta info.
	public Optional<Integer> getDuration() {
		// With no video the file set is empty. Otherwise each video file is mapped to its meta
		// info, Optional.presentInstances drops the absent entries, and the first remaining one
		// supplies the duration. The raw Set cast lets the chain fall back to
		// Collections.emptySet(). Which file counts as first follows the set's iteration order.
		return CollectionUtils2.firstOrAbsent(Optional.presentInstances(CollectionUtils.transform(
				(Set) Optional.fromNullable(video).transform(MovieEntity.getVideoFiles).or(Collections.emptySet()),
				RemoteFile.getMetaInfo)))
				.transform(FileMetaInfo.durationGetter);
	}

	@Override
	public Long getID() {
		return ID;
	}

	/**
	 * Never returns null. A missing set comes back as the immutable empty set, so callers must not
	 * add to the result.
	 */
	public Set<String> getTags() {
		return tags == null ? Collections.<String>emptySet() : tags;
	}

	/**
	 * Lets a subclass refuse equality with plain Movie instances. equals checks it on the other
	 * object so the relation stays symmetric.
	 */
	protected boolean canEqual(Object o) {
		return o instanceof Movie;
	}

	/**
	 * Two movies are equal when their IDs match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Movie)) return false;
		Movie other = (Movie) o;
		if (!other.canEqual(this)) return false;
		Long id = getID();
		Long otherId = other.getID();
		return id == null ? otherId == null : id.equals(otherId);
	}

	/**
	 * Hashes only the ID, matching equals.
	 */
	@Override
	public int hashCode() {
		Long id = getID();
		return 59 + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return "TMovie(ID=" + getID() + ", owner=" + getOwner() + ", created=" + getCreated() + ", updated="
				+ getUpdated() + ", title=" + getTitle() + ", description=" + getDescription() + ", locale="
				+ getLocale() + ", countryCode=" + getCountryCode() + ", userRating=" + getUserRating()
				+ ", orderIndex=" + getOrderIndex() + ", status=" + getStatus() + ", tags=" + getTags() + ", video="
				+ getVideo() + ", trailer=" + getTrailer() + ", clip=" + getClip() + ", preview=" + getPreview()
				+ ", publicLink=" + getPublicLink() + ", alias=" + getAlias() + ", premium=" + isPremium() + ")";
	}
}
