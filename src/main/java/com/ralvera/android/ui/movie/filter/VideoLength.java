/*
 * Lists the length choices as an enum, each pairing a label resource with a numeric threshold.
 */
package com.ralvera.android.ui.movie.filter;

import com.ralvera.android.R;

public enum VideoLength {

    LESS_5(R.string.movie_filter_length_less, 5),
    LESS_20(R.string.movie_filter_length_less, 20),
    LESS_90(R.string.movie_filter_length_less, 90),
    LESS_120(R.string.movie_filter_length_less, 120),
    /**
     * LESS_120 and OVER_120 share the value 120, so only the label resource tells them apart.
     */
    OVER_120(R.string.movie_filter_length_over, 120);

    private final int label;
    private final int value;

    VideoLength(final int label, final int value) {
        this.label = label;
        this.value = value;
    }

    public final int getLabel() {
        return label;
    }

    public final int getValue() {
        return value;
    }
}
