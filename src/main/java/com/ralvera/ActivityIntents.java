/*
 * Builds intents for the main, movie and expanded-player screens. Each one carries SINGLE_TOP and
 * CLEAR_TOP, so a running instance is brought to the front and the activities above it are
 * finished instead of a new copy being stacked. Instance methods use the stored context; the
 * static ones take a context from the caller.
 */
package com.ralvera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.movie.activity.MovieActivity_;
import com.ralvera.android.ui.music.ExpandedPlayerActivity_;

public final class ActivityIntents {
    public final Context context;

    ActivityIntents(Context context) {
        this.context = context;
    }

    public final Intent mainIntent() {
        // The openChat extra is always true for intents built here.
        return MainActivity_.builderFor(context)
                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .extra("openChat", true)
                .get();
    }

    /**
     * This static form serves callers that hold a context but no ActivityIntents instance; the
     * instance overload just forwards to it.
     */
    public static Intent movieIntent(final Context context, final long movieId, boolean needReset) {
        final MovieActivity_.IntentBuilder builder = MovieActivity_.createBuilder(context)
                .withMovieId(movieId)
                .withResetPosition(needReset);

        return builder.flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
    }

    public final Intent movieIntent(final long movieId, final boolean needReset) {
        return movieIntent(context, movieId, needReset);
    }

    public final Intent playerIntent() {
        final ExpandedPlayerActivity_.IntentBuilder builder = ExpandedPlayerActivity_.builder(context);

        return builder.flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
    }

    /**
     * A generic builder with the same two flags, for any activity class that has no dedicated
     * builder here.
     */
    public static Intent createIntent(Context context, Class<? extends Activity> activityClass) {
        final Intent intent = new Intent(context, activityClass);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }
}
