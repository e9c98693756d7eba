/*
 * Holds one pending view report as an ORMLite row in unsent_movie_view_data. The row holds the
 * video ID, start position, duration, trailer flag and a foreign reference to its movie, keyed by
 * a generated string ID. Lombok @Data adds getters, setters, equals, hashCode and toString.
 * convertToViewRequest turns a row into the server request, and mergeUpdate lets a newer row with
 * the same key replace the old one.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.core.connection.WiperApiConnection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.annotation.Nonnull;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@DatabaseTable(tableName = "unsent_movie_view_data")
public class UnsentMovieViewData implements Mergeable<String,UnsentMovieViewData> {

    private static final Logger log = LoggerFactory.getLogger(UnsentMovieViewData.class);

    /**
     * Maps an entry to its primary key, for use with keyed collections.
     */
    public static final Function<UnsentMovieViewData,String> getID = new Function() {
        @Override
        public final Object apply(@Nonnull Object input) {
            return ((UnsentMovieViewData) input).getID();
        }
    };

    @DatabaseField(columnName = "id", id = true)
    private String ID;

    @DatabaseField(columnName = "movie_fk", foreign = true, foreignAutoRefresh = true)
    private Movie movie;

    @DatabaseField(columnName = "video_id")
    private long videoID;

    @DatabaseField(columnName = "start_position")
    private long startPosition;

    @DatabaseField(columnName = "duration")
    private long duration;

    @DatabaseField(columnName = "is_trailer")
    private boolean isTrailer;

    /**
     * ORMLite builds rows through this no-argument constructor and then fills the fields.
     */
    private UnsentMovieViewData() {
    }

    public UnsentMovieViewData(long videoId, long startPosition, long duration,
                               Movie movie, boolean trailer) {
        this.videoID = videoId;
        this.startPosition = startPosition;
        this.duration = duration;
        this.movie = movie;
        this.isTrailer = trailer;
        // Each constructed entry gets its key from GeneralUtils.nextUniqueTime() as a decimal
        // string.
        this.ID = generateId();
    }

    public static WiperApiConnection.Request<ViewVideo.ViewVideoResult> convertToViewRequest(UnsentMovieViewData viewData) {
        // Only the video ID, start position and duration go into the request; the movie and
        // trailer flag are used when the reply is applied.
        return ViewVideo.request(viewData.videoID, viewData.startPosition, viewData.duration);
    }

    private String generateId() {
        return String.valueOf(GeneralUtils.nextUniqueTime());
    }

    @Override
    public UnsentMovieViewData mergeUpdate(UnsentMovieViewData newData) {
        // The incoming entry wins entirely; nothing from the old one is kept.
        return newData;
    }
}
