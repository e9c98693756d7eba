/*
 * Lists the genre choices as an enum, each pairing a string resource id for display with a fixed
 * lowercase string value. FRANCE sits in the same list as the others, so it is treated the same
 * way as a genre.
 */
package com.ralvera.android.ui.movie.filter;

import com.ralvera.android.R;

public enum VideoGenre {

    ACTION(R.string.action, "action"),
    ANIMATION(R.string.animation, "animation"),
    ADVENTURE(R.string.adventure, "adventure"),
    COMEDY(R.string.comedy, "comedy"),
    CRIME(R.string.crime, "crime"),
    DOCUMENTARY(R.string.documentary, "documentary"),
    DRAMA(R.string.drama, "drama"),
    HISTORICAL(R.string.historical, "historical"),
    HORROR(R.string.horror, "horror"),
    MUSICAL(R.string.musical, "musical"),
    ROMANCE(R.string.romance, "romance"),
    SCIFI(R.string.scifi, "scifi"),
    WESTERN(R.string.western, "western"),
    FRANCE(R.string.films_from_france, "france");

    private final int label;
    private final String value;

    VideoGenre(final int label, final String value) {
        this.label = label;
        this.value = value;
    }

    public final int getLabel() {
        return label;
    }

    /**
     * The string stored for this constant, such as "action" for ACTION, separate from the
     * localized label.
     */
    public final String getValue() {
        return value;
    }

}
