/*
 * A summary line names the active filter groups, each group label tinted with one color and the
 * labels joined by commas, plus a line with the match count that switches between exact and
 * approximate wording. The view fields and click handling are set by MovieFilterFeedCountView_.
 * create builds through that subclass and stores the listener, and the subclass click handlers
 * read it back from listenerRef. When bindFilterCount is given an absent Optional, it changes
 * nothing.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.FilterViewData;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.ui.movie.filter.FilterGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MovieFilterFeedCountView extends LinearLayout {
    protected TextView filteredView;
    protected TextView matchView;
    /**
     * Held weakly, so this view does not keep the listener alive; the click handlers call get()
     * and skip the call once it has been cleared.
     */
    WeakReference<FeedCountListener> listenerRef;

    public MovieFilterFeedCountView(final Context context) {
        this(context, null);
    }

    public MovieFilterFeedCountView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovieFilterFeedCountView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Forces full width and content height, replacing any layout params built from attrs.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static MovieFilterFeedCountView create(final Context context,
                                                  final WeakReference<FeedCountListener> listener) {
        final MovieFilterFeedCountView view = MovieFilterFeedCountView_.build(context);
        view.listenerRef = listener;
        return view;
    }

    public final void bindFilterCount(final Optional<FilterViewData> data) {
        // asSet holds at most one element, so the body runs once when data is present and not at
        // all when absent, which leaves the earlier text shown.
        for (final FilterViewData filterData : data.asSet()) {
            final Context context = getContext();
            final int filterValueColor = context.getResources().getColor(R.color.wiper_aqua);
            final List<CharSequence> coloredValues = new ArrayList<>();
            // Uses an explicit iterator so that a separator is added only between groups. For
            // groups A, B and C the list becomes A, ", ", B, ", ", C, with no trailing comma.
            for (Iterator<FilterGroup> iterator = filterData.filteredBy.iterator(); iterator.hasNext();) {
                final FilterGroup group = iterator.next();
                final String literalGroup = context.getString(group.getLabel());
                final SpannableString coloredGroup = new SpannableString(literalGroup);
                // The span covers the whole label, from 0 to its length, so each group name is
                // tinted entirely and the separators keep the default color.
                coloredGroup.setSpan(new ForegroundColorSpan(filterValueColor),
                        0, literalGroup.length(), 0);
                coloredValues.add(coloredGroup);
                if (iterator.hasNext()) {
                    coloredValues.add(", ");
                }
            }
            // TextUtils.concat keeps the spans of its parts. An empty filteredBy produces an empty
            // sequence, so only the prefix string is shown.
            final CharSequence coloredGroups =
                    TextUtils.concat(coloredValues.toArray(new CharSequence[coloredValues.size()]));

            final CharSequence text = TextUtils.concat(
                    context.getString(R.string.movie_filter_feed_count_filtered),
                    coloredGroups);
            filteredView.setText(text);
            // The exact flag chooses between the exact and the approximate template, and count
            // fills its format argument.
            matchView.setText(context.getString(
                    filterData.exact ? R.string.movie_filter_feed_count_matches
                            : R.string.movie_filter_feed_count_matches_approx,
                    filterData.count));
            // The match line is shown only for a count above zero and is gone otherwise.
            ViewUtils.setVisibleOrGone(matchView, filterData.count > 0);
        }
    }

    /**
     * The subclass calls these methods when the user taps the filtered line and the clear control.
     */
    public interface FeedCountListener {
        void onFilteredClicked();
        void onClearClicked();
    }
}
