/*
 * ORMLite entity for the "video" table, extending Video with an HLS playlist, a set of video files
 * and a set of thumbnails. The playlist is a foreign row loaded automatically with the movie. Both
 * sets go through SetTFilePersister into single columns. The static Guava function and predicate
 * constants let collections of movies be mapped or filtered. mergeUpdate folds another movie's
 * values into this one, first for the three fields here and then through Video's own merge. The
 * trailer file is the first video file when there is one, otherwise Video's choice.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.core.db.persister.SetTFilePersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Video info with HLS playlist, video files and thumbnails.
 */
@EqualsAndHashCode(callSuper = true)
@DatabaseTable(tableName = "video")
public class MovieEntity extends Video implements Mergeable<Long, MovieEntity> {
    public static final Function<MovieEntity, RemoteFile> getHLSplaylist = new HlsPlaylistGetter();
    public static final Function<MovieEntity, Set<RemoteFile>> getVideoFiles = new VideoFilesGetter();
    /**
     * Goes through getVideoFiles, so a null set counts as empty and yields false.
     */
    public static final Predicate<MovieEntity> hasVideoFiles = new Predicate<MovieEntity>() {
        @SuppressWarnings("all")
        @Override
        public boolean apply(@Nonnull final MovieEntity movie) {
            return !movie.getVideoFiles().isEmpty();
        }
    };

    static final class HlsPlaylistGetter implements Function<MovieEntity, RemoteFile> {
        @SuppressWarnings("all")
        @Override
        public final RemoteFile apply(final MovieEntity movie) {
            // May return null when no playlist is set.
            return movie.getHLSplaylist();
        }
    }

    static final class VideoFilesGetter implements Function<MovieEntity, Set<RemoteFile>> {
        @Override
        public final Set<RemoteFile> apply(final MovieEntity movie) {
            return movie.getVideoFiles();
        }
    }

    @Getter
    @Setter
    @JsonProperty("playlist")
    @DatabaseField(columnName = "playlist_fk", foreign = true, foreignAutoRefresh = true)
    private RemoteFile HLSplaylist;

    /**
     * There is no Lombok getter here; getVideoFiles below substitutes an empty set for null.
     */
    @Setter
    @JsonProperty("video_files")
    @DatabaseField(columnName = "video_files", persisterClass = SetTFilePersister.class)
    private Set<RemoteFile> videoFiles;

    @Getter
    @Setter
    @JsonProperty("thumbnails")
    @DatabaseField(columnName = "thumbnails", persisterClass = SetTFilePersister.class)
    private Set<RemoteFile> thumbnails;

    @Override
    public Optional<RemoteFile> getTrailerFile() {
        // super.getTrailerFile() is evaluated on every call, even when a first video file exists,
        // because it is passed as an argument to or.
        return CollectionUtils2.firstOrAbsent(getVideoFiles())
                .or(super.getTrailerFile());
    }

    @Override
    public MovieEntity mergeUpdate(final MovieEntity otherMovie) {
        // A null argument leaves this movie unchanged. Either way the method returns this, so
        // calls can be chained.
        if (otherMovie != null) {
            setHLSplaylist(MergeUtils.mergeValue(getHLSplaylist(), otherMovie.getHLSplaylist()));
            // Both arguments are non-null sets, because getVideoFiles never returns null.
            setVideoFiles(MergeUtils.mergeValue(getVideoFiles(), otherMovie.getVideoFiles()));
            setThumbnails(MergeUtils.mergeValue(getThumbnails(), otherMovie.getThumbnails()));
            super.mergeUpdate(otherMovie);
        }

        return this;
    }

    public boolean isFullInfoProvided() {
        // Tests the raw fields. A null videoFiles counts as missing even though the getter reports
        // an empty set, while a non-null empty set counts as provided.
        return ((HLSplaylist != null) && (videoFiles != null) && (thumbnails != null));
    }

    public Set<RemoteFile> getVideoFiles() {
        // The fallback set is immutable, so callers must not try to add to the returned set.
        return ObjectUtils.defaultIfNull(videoFiles, Collections.<RemoteFile>emptySet());
    }

    @Override
    public String toString() {
        // Lists only the three fields of this class, not those of Video.
        return "TFullVideo(HLSplaylist=" + getHLSplaylist() + ", videoFiles=" + getVideoFiles() + ", thumbnails="
                + getThumbnails() + ")";
    }
}
