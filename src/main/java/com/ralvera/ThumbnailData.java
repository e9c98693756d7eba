package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class ThumbnailData {

    /**
     * Only the high resolution link is public; medium and low are set only through JSON.
     */
    @JsonProperty("high")
    public URI highResLink;

    @JsonProperty("medium")
    private URI mediumResLink;

    @JsonProperty("low")
    private URI lowResLink;

    @Override
    public String toString() {
        return "TThumbnailData(highResLink=" + highResLink + ", mediumResLink=" + mediumResLink + ", lowResLink="
                + lowResLink + ")";
    }
}
