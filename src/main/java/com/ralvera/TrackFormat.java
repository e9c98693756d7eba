package com.ralvera;

/**
 * The format a media source reports for one of its tracks (ExoPlayer 1.x chunk.Format's fields
 * the player reads): an id, the MIME type, the bitrate in bits per second and, for video, the
 * frame size (-1 when unknown).
 */
public final class TrackFormat {
    public final String id;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;

    public TrackFormat(String id, String mimeType, int bitrate, int width, int height) {
        this.id = id;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public static TrackFormat audio(String id, String mimeType, int bitrate) {
        return new TrackFormat(id, mimeType, bitrate, -1, -1);
    }

    public boolean isVideo() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackFormat)) {
            return false;
        }
        final TrackFormat other = (TrackFormat) o;
        return bitrate == other.bitrate && width == other.width && height == other.height
                && com.google.common.base.Objects.equal(id, other.id)
                && com.google.common.base.Objects.equal(mimeType, other.mimeType);
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(id, mimeType, bitrate, width, height);
    }

    @Override
    public String toString() {
        return "TrackFormat(" + id + ", " + mimeType + ", " + bitrate + "bps"
                + (isVideo() ? ", " + width + "x" + height : "") + ")";
    }
}
