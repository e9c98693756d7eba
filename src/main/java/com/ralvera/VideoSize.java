package com.ralvera;

/**
 * The pixel size of the video a player shows.
 */
final class VideoSize {
    static final VideoSize ZERO = of(0, 0);

    final int width;
    final int height;

    private VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static VideoSize of(int width, int height) {
        return new VideoSize(width, height);
    }
}
