/*
 * Records the user's impression of a video. SetImpressionRequest turns a video id and an
 * impression enum into a set_impression command for the video controller. The reply is parsed into
 * SetImpressionResult, whose data carries a video entity and a movie.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.struct.TVideoPersonalInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Sets video impression.
 */
public final class SetImpression {

    /**
     * Lombok's of(videoID, impression) follows field declaration order, so reordering the fields
     * swaps the factory's parameters.
     */
    @RequiredArgsConstructor(staticName = "of")
    public static final class SetImpressionCommand extends ApiCommand {
        @JsonProperty("video_id")       private final long videoID;
        @JsonProperty("impression")     private final String impression;

        @Override public final String getType() {
            return "set_impression";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SetImpressionResult extends CommandResult {
        @JsonProperty("data") private SetImpressionEntity data;

        @Override public String toString() {
            return "SetImpression.Result(data=" + getData() + ")";
        }
    }


    @Data
    public static final class SetImpressionEntity {
        @JsonProperty("video")  private MovieEntity video;
        /**
         * Mapped from the movie key, alongside video under the video key; either is null when the
         * reply omits it.
         */
        @JsonProperty("movie")  private Movie movie;

        @Override public String toString() {
            return "SetImpression.ImpressionEntity(video=" + getVideo() + ", movie=" + getMovie() + ")";
        }
    }


    public static final class SetImpressionRequest extends TypedApiRequest<SetImpressionResult> {
        private final long videoID;
        private final TVideoPersonalInfo.Impression impression;

        @Override protected final ApiCommand getCommand() {
            // The value sent is the enum constant's name, so renaming a constant in
            // TVideoPersonalInfo.Impression changes what is sent. A null impression throws
            // NullPointerException here.
            return SetImpressionCommand.of(videoID, impression.name());
        }

        public SetImpressionRequest(long videoID, TVideoPersonalInfo.Impression impression) {
            this.videoID = videoID;
            this.impression = impression;
        }

        @Override protected final Class<? extends SetImpressionResult> getResultClass() {
            return SetImpressionResult.class;
        }

        @Override public final Controller getController() {
            return Controller.video;
        }
    }


}
