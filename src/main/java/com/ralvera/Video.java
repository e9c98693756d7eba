/*
 * Models a video record with its owner, view and impression counters, the viewer's personal info
 * and linked cover and preview files. Fields map to columns through ORMLite and to JSON only
 * through their annotations, since getter and setter detection is off and unknown JSON keys are
 * ignored. Static Guava functions and a predicate read cover, preview, trailer and personal info
 * over collections. updateImpression first adjusts the like and dislike counters from the stored
 * personal info and only then toggles the impression, and mergeUpdate folds another video's values
 * in field by field.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.core.db.persister.TVideoPersonalInfoPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.struct.TVideoPersonalInfo;
import com.j256.ormlite.field.DatabaseField;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Video {
    private static final Logger log = LoggerFactory.getLogger(Video.class);

    /**
     * Shared stateless extractors; the nested getter classes have private constructors, so only
     * Video itself creates them.
     */
    public static final Function<Video, RemoteFile> getCover = new CoverGetter();
    public static final Function<Video, RemoteFile> getPreview = new PreviewGetter();
    public static final Function<Video, Optional<RemoteFile>> getPreviewOpt = new PreviewOptionalGetter();
    /**
     * Returns the preview wrapped in an Optional, the same result as getPreviewOpt, because
     * getTrailerFile reads the preview field.
     */
    public static final Function<Video, Optional<RemoteFile>> getTrailerFile = new Function<Video, Optional<RemoteFile>>() {
        @Nullable @Override public Optional<RemoteFile> apply(@Nonnull Video input) {
            return input.getTrailerFile();
        }
    };
    /**
     * Gives an absent Optional when the video carries no personal info.
     */
    public static final Function<Video, Optional<TVideoPersonalInfo>> getPersonalInfo = new Function<Video, Optional<TVideoPersonalInfo>>() {
        @Override
        @Nullable
        public Optional<TVideoPersonalInfo> apply(@Nonnull Video input) {
            return Optional.fromNullable(input.getPersonalInfo());
        }
    };

    /**
     * True exactly when the preview is non-null; a null video throws, since PreviewGetter
     * dereferences its input.
     */
    public static final Predicate<Video> hasPreview = Predicates.compose(Predicates.notNull(), getPreview);

    /**
     * The primary key; as a primitive it is 0 until set.
     */
    @JsonProperty("id")
    @DatabaseField(id = true, columnName = "id")
    private long ID;

    @JsonProperty("owner")
    @DatabaseField(columnName = "owner", persisterClass = UAccountIDPersister.class)
    private AccountId owner;

    @JsonProperty("view_count")
    @DatabaseField(columnName = "view_count", defaultValue = "0")
    private long viewCount;

    @JsonProperty("like_count")
    @DatabaseField(columnName = "like_count", defaultValue = "0")
    private int likeCount;

    @JsonProperty("dislike_count")
    @DatabaseField(columnName = "dislike_count", defaultValue = "0")
    private int dislikeCount;

    /**
     * Stored in a single column through a custom persister; updateImpression dereferences it
     * without a check, so it has to be set before impressions change.
     */
    @JsonProperty("personal_info")
    @DatabaseField(columnName = "personal_info", persisterClass = TVideoPersonalInfoPersister.class)
    private TVideoPersonalInfo personalInfo;

    /**
     * Foreign key to a file row; with auto-refresh ORMLite loads the referenced file whenever the
     * video is read.
     */
    @JsonProperty("cover")
    @DatabaseField(columnName = "cover_fk", foreign = true, foreignAutoRefresh = true)
    private RemoteFile cover;

    @JsonProperty("preview")
    @DatabaseField(columnName = "preview_fk", foreign = true, foreignAutoRefresh = true)
    private RemoteFile preview;

    /**
     * Has to run before the impression changes, because it reads the old state: a stored dislike
     * always gives one back whatever newImp is, and otherwise only a new dislike adds one.
     */
    private void maybeUpdateDislikeCounter(TVideoPersonalInfo.Impression newImp) {
        // we have disliked this video and now want re-posit this action
        if (personalInfo.isDisliked()) {
            dislikeCount--;
        // now we make new dislike action (and previous impression wasn't dislike) - inc counter
        } else if (newImp == TVideoPersonalInfo.Impression.dislike) {
            dislikeCount++;
        }
    }

    /**
     * With personal info reporting a like, any new impression, a second like included, takes one
     * away; otherwise only a new like adds one. Example: likeCount 10, a stored like and newImp
     * like give 9.
     */
    private void maybeUpdateLikeCounter(TVideoPersonalInfo.Impression newImp) {
        // we have liked this video and now want re-posit this action
        // we make new positive action (and previous impression wasn't like) - inc counter
        if (personalInfo.isLiked()) {
            likeCount--;
        } else if (newImp == TVideoPersonalInfo.Impression.like) {
            likeCount++;
        }
    }

    private void mergePersonalInfo(Video that) {
        TVideoPersonalInfo newPI = MergeUtils.mergeValue(this.getPersonalInfo(), that.getPersonalInfo());
        // Each flag is false when the info itself or its position is null, so a missing info
        // counts as having no position.
        boolean thatHasPosition =
                that.getPersonalInfo() != null && that.getPersonalInfo().currentPosition != null;
        boolean ourHasPosition =
                this.getPersonalInfo() != null && this.getPersonalInfo().currentPosition != null;
        // Only when the incoming info lacks a position and this one has one is the current
        // position copied onto the merged info.
        if (!thatHasPosition && ourHasPosition) {
            log.debug("current position will be used {} for video with id: {}",
                    this.getPersonalInfo().currentPosition, this.getID());
            newPI.currentPosition = this.getPersonalInfo().currentPosition;
        }

        setPersonalInfo(MergeUtils.mergeValue(this.getPersonalInfo(), that.getPersonalInfo()));
    }

    /**
     * Precondition: personalInfo is non-null. Both counters are updated from the old impression
     * before the toggle below overwrites it.
     */
    public void updateImpression(TVideoPersonalInfo.Impression newImp) {
        maybeUpdateLikeCounter(newImp);
        maybeUpdateDislikeCounter(newImp);

        // Toggle impressions
        TVideoPersonalInfo pi = this.personalInfo;
        // Repeating the current impression clears it to reset, and any other value replaces it.
        // Example: impression like with newImp like gives reset, while like followed by dislike
        // gives dislike.
        if (pi.impression == newImp) {
            pi.impression = TVideoPersonalInfo.Impression.reset;
        } else {
            this.personalInfo.impression = newImp; // reset old impression
        }
    }

    /**
     * Boxes the primitive id, so the result is never null and the null branches in equals and
     * hashCode are not taken for it.
     */
    public Long getID() {
        return ID;
    }

    public Optional<RemoteFile> getTrailerFile() {
        return Optional.fromNullable(this.getPreview());
    }

    /**
     * A null argument leaves this video unchanged; otherwise each field goes through
     * MergeUtils.mergeValue with the current value first and the incoming one second, and personal
     * info goes through mergePersonalInfo. The id is never merged, and this is returned for
     * chaining.
     */
    public Video mergeUpdate(Video that) {
        if (that != null) {
            this.setOwner(MergeUtils.mergeValue(getOwner(), that.getOwner()));
            this.setViewCount(MergeUtils.mergeValue(getViewCount(), that.getViewCount()));
            this.setLikeCount(MergeUtils.mergeValue(getLikeCount(), that.getLikeCount()));
            this.setDislikeCount(MergeUtils.mergeValue(getDislikeCount(), that.getDislikeCount()));
            this.mergePersonalInfo(that);

            this.setCover(MergeUtils.mergeValue(getCover(), that.getCover()));
            this.setPreview(MergeUtils.mergeValue(getPreview(), that.getPreview()));
        }

        return this;
    }

    /**
     * Lets a subclass refuse equality with a plain Video; equals calls it on the other object so
     * the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Video;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Video)) {
            return false;
        }
        Video that = (Video) o;
        if (!that.canEqual(this)) {
            return false;
        }
        Long thisId = getID();
        Long thatId = that.getID();
        if (thisId == null ? thatId != null : !thisId.equals(thatId)) {
            return false;
        }
        AccountId thisOwner = getOwner();
        AccountId thatOwner = that.getOwner();
        if (thisOwner == null ? thatOwner != null : !thisOwner.equals(thatOwner)) {
            return false;
        }
        if (getViewCount() != that.getViewCount()) {
            return false;
        }
        if (getLikeCount() != that.getLikeCount()) {
            return false;
        }
        if (getDislikeCount() != that.getDislikeCount()) {
            return false;
        }
        TVideoPersonalInfo thisPI = getPersonalInfo();
        TVideoPersonalInfo thatPI = that.getPersonalInfo();
        if (thisPI == null ? thatPI != null : !thisPI.equals(thatPI)) {
            return false;
        }
        RemoteFile thisCover = getCover();
        RemoteFile thatCover = that.getCover();
        if (thisCover == null ? thatCover != null : !thisCover.equals(thatCover)) {
            return false;
        }
        RemoteFile thisPreview = getPreview();
        RemoteFile thatPreview = that.getPreview();
        return thisPreview == null ? thatPreview == null : thisPreview.equals(thatPreview);
    }

    @Override
    public int hashCode() {
        // Each field is mixed in as result * 59 + fieldHash, starting from 1, with 0 for a null
        // reference, over the same fields equals compares.
        final int prime = 59;
        int result = 1;
        Long id = getID();
        result = result * prime + (id == null ? 0 : id.hashCode());
        AccountId ownerId = getOwner();
        result = result * prime + (ownerId == null ? 0 : ownerId.hashCode());
        long views = getViewCount();
        // Folds the 64-bit count into an int by xoring its high half onto its low half; a count of
        // 5 contributes 5, since its high half is 0.
        result = result * prime + (int) (views ^ (views >>> 32));
        result = result * prime + getLikeCount();
        result = result * prime + getDislikeCount();
        TVideoPersonalInfo pi = getPersonalInfo();
        result = result * prime + (pi == null ? 0 : pi.hashCode());
        RemoteFile coverFile = getCover();
        result = result * prime + (coverFile == null ? 0 : coverFile.hashCode());
        RemoteFile previewFile = getPreview();
        result = result * prime + (previewFile == null ? 0 : previewFile.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TVideo(ID=" + getID() + ", owner=" + getOwner() + ", viewCount=" + getViewCount() + ", likeCount="
                + getLikeCount() + ", dislikeCount=" + getDislikeCount() + ", personalInfo=" + getPersonalInfo()
                + ", cover=" + getCover() + ", preview=" + getPreview() + ")";
    }

    /**
     * Lombok generates a private no-argument constructor here, as the class has no fields.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static final class CoverGetter implements Function<Video, RemoteFile> {
        @Override
        public RemoteFile apply(Video input) {
            return input.getCover();
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static final class PreviewGetter implements Function<Video, RemoteFile> {
        @Override
        public RemoteFile apply(Video input) {
            return input.getPreview();
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static final class PreviewOptionalGetter implements Function<Video, Optional<RemoteFile>> {
        @Override
        public Optional<RemoteFile> apply(Video input) {
            return Optional.fromNullable(input.getPreview());
        }
    }
}
