/*
 * Movie genre tiles, each with a title string, a drawable and a parsed color, a mapping to the
 * filter genre, and an image size decoded on demand. toFilterGenre turns a tile into the
 * VideoGenre used for filtering; Noteworthy has no genre and maps to absent. getSize decodes the
 * drawable's dimensions on its first call per constant and reuses the result afterwards.
 */
package com.ralvera.android.ui.movie;

import com.ralvera.Size;
import android.graphics.Color;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.base.Function;
import com.ralvera.ImageSizeDecoder;
import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.movie.filter.VideoGenre;

public enum GenreSelection {
    Noteworthy(R.string.new_and_noteworthy, R.drawable.noteworthy, "#7EDC76"),
    Comedy(R.string.comedy, R.drawable.comedy, "#76CCDC"),
    Documentary(R.string.documentary, R.drawable.documentary, "#7693DC"),
    Drama(R.string.drama, R.drawable.drama, "#A976DC"),
    Animation(R.string.animation, R.drawable.animation, "#DC76DB"),
    France(R.string.films_from_france, R.drawable.france, "#DC7676");

    public final int title;
    public final int drawable;
    public final int color;

    GenreSelection(int title, int drawable, String color) {
        this.title = title;
        this.drawable = drawable;
        // Color.parseColor turns the hex string into an ARGB int; a malformed string would throw
        // IllegalArgumentException and fail the enum's initialization.
        this.color = Color.parseColor(color);
    }

    public static final Function<GenreSelection, Optional<VideoGenre>> toFilterGenre = new Function<GenreSelection, Optional<VideoGenre>>() {
        @Override
        public Optional<VideoGenre> apply(GenreSelection input) {
            switch (input) {
                case Comedy: return Optional.of(VideoGenre.COMEDY);
                case Documentary: return Optional.of(VideoGenre.DOCUMENTARY);
                case Drama: return Optional.of(VideoGenre.DRAMA);
                case Animation: return Optional.of(VideoGenre.ANIMATION);
                case France: return Optional.of(VideoGenre.FRANCE);
                // Only Noteworthy reaches this branch; a new constant not listed above would also
                // map to absent.
                default: return Optional.absent();
            }
        }
    };

    /**
     * Memoized so each constant decodes its drawable once, on the first getSize call; the
     * application instance must be available by then, not when the enum loads.
     */
    private final Supplier<Size> size = Suppliers.memoize(new Supplier<Size>() {
        @Override
        public Size get() {
            return ImageSizeDecoder.decode(WiperApplication.getInstance().getResources(), drawable);
        }
    });

    public final Size getSize() {
        return size.get();
    }
}
