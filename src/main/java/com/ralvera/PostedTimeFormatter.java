/*
 * Turns a UnixTime into a localized "posted" label. Anything older than 90 days shows the date and
 * time. Otherwise a relative "ago" phrase is picked from plural resources by the largest fitting
 * unit. Both forms are finally wrapped in the movie_posted string, and apply lets the formatter
 * serve as a Guava Function.
 */
package com.ralvera;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public final class PostedTimeFormatter implements Function<UnixTime, CharSequence> {
    private final int postedRes;
    private final int postedDateRes;

    public PostedTimeFormatter() {
        postedRes = R.string.movie_posted;
        postedDateRes = R.string.movie_posted_date;
    }

    @Nonnull
    public CharSequence format(UnixTime time) {
        final WiperApplication app = WiperApplication.getInstance();

        String posted;
        long millis = time.millis;
        // TimeUnit conversions truncate, so 90 days plus some hours still takes the relative
        // branch and shows 3 months.
        if (TimeUnit.MILLISECONDS.toDays(time.elapsedMillis()) > 90) {
            posted = app.getString(postedDateRes,
                    GeneralUtils.formatDate(millis),
                    GeneralUtils.formatTime(millis));
        } else {
            String when;
            if (TimeUnit.MILLISECONDS.toMinutes(time.elapsedMillis()) < 1) {
                when = app.getString(R.string.less_minute);
            } else if (TimeUnit.MILLISECONDS.toHours(time.elapsedMillis()) < 1) {
                int count = (int) TimeUnit.MILLISECONDS.toMinutes(time.elapsedMillis());
                when = app.getResources().getQuantityString(R.plurals.minutes_ago, count, count);
            } else if (TimeUnit.MILLISECONDS.toDays(time.elapsedMillis()) < 1) {
                int count = (int) TimeUnit.MILLISECONDS.toHours(time.elapsedMillis());
                when = app.getResources().getQuantityString(R.plurals.hours_ago, count, count);
            } else if (TimeUnit.MILLISECONDS.toDays(time.elapsedMillis()) < 30) {
                int count = (int) TimeUnit.MILLISECONDS.toDays(time.elapsedMillis());
                when = app.getResources().getQuantityString(R.plurals.days_ago, count, count);
            } else {
                // Months are whole days divided by 30 with integer division, so 30 to 90 days give
                // 1 to 3; e.g. 75 days gives 2.
                int count = (int) Math.floor(TimeUnit.MILLISECONDS.toDays(time.elapsedMillis()) / 30);
                when = app.getResources().getQuantityString(R.plurals.month_ago, count, count);
            }

            posted = app.getString(R.string.time_ago, when);
        }

        return app.getString(postedRes, posted);
    }

    @Override
    @Nonnull
    public CharSequence apply(UnixTime time) {
        return format(time);
    }
}
