package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash use only id, so the same track with other metadata compares equal.
 */
@EqualsAndHashCode(of = {"id"})
public final class Track {

    @JsonProperty("id")
    public String id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("thumbnails")
    public Thumbnails thumbnails;

    // Primitive int: a missing duration reads as 0.
    @JsonProperty("duration")
    public int duration;

    @JsonProperty("source")
    public String source;

    // Each setter is bound to the same JSON key as its field, so Jackson writes through the setter
    // when reading.
    @JsonProperty("duration")
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    @JsonProperty("id")
    public final void setID(String id) {
        this.id = id;
    }

    @JsonProperty("source")
    public final void setSource(String source) {
        this.source = source;
    }

    @JsonProperty("thumbnails")
    public final void setThumbnail(Thumbnails thumbnails) {
        this.thumbnails = thumbnails;
    }

    @JsonProperty("title")
    public final void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "com.ralvera.core.struct.TTrack(ID=" + id + ", title=" + title + ", thumbnail=" + thumbnails
                + ", duration=" + duration + ", source=" + source + ")";
    }
}
