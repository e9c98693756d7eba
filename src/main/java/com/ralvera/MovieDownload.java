/*
 * Database row for one download, keyed by download ID and linked to a movie by movie ID, with a
 * completed flag that is its only settable field. The static isCompleted and getID functions let
 * stores filter and map downloads.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok equality covers ID, movieID and completed, so the same download compared before and after
 * completion is unequal.
 */
@DatabaseTable(tableName = "movie_download")
@Getter
@EqualsAndHashCode
@NoArgsConstructor
public class MovieDownload implements Identifiable<Long> {
    @DatabaseField(columnName = "id", id = true, canBeNull = false)
    private Long ID;

    @DatabaseField(columnName = "movie_id", canBeNull = false)
    private long movieID;

    @Setter
    @DatabaseField(columnName = "completed")
    private boolean completed;

    public MovieDownload(long downloadID, long movieID, boolean completed) {
        this.ID = downloadID;
        this.movieID = movieID;
        this.completed = completed;
    }

    /**
     * Leaves completed at false, the default for a boolean field.
     */
    public MovieDownload(long downloadID, long movieId) {
        this.ID = downloadID;
        this.movieID = movieId;
    }

    public static final Predicate<MovieDownload> isCompleted = new Predicate<MovieDownload>() {
        @Override
        public boolean apply(MovieDownload input) {
            return input.completed;
        }
    };

    public static final Function<MovieDownload, Long> getID = new MovieDownloadIdFunction();

    static final class MovieDownloadIdFunction implements Function<MovieDownload, Long> {
        @Override
        public Long apply(MovieDownload download) {
            return download.getID();
        }
    }

}
