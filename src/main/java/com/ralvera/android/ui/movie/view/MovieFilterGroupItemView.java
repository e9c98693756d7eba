/*
 * A filter group header row shows the group title, its current value text, and an arrow pointing
 * up when the group is expanded and down when it is collapsed. The fields are filled by
 * MovieFilterGroupItemView_, and create builds through it so that they are set before bind.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;

public class MovieFilterGroupItemView extends LinearLayout {
    protected ImageView arrowView;
    protected TextView titleView;
    protected TextView valueView;


    public MovieFilterGroupItemView(final Context context) {
        super(context);
    }

    public MovieFilterGroupItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieFilterGroupItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns an inflated, wired row; the constructors alone leave the fields null.
     */
    public static MovieFilterGroupItemView create(final Context context) {
        return MovieFilterGroupItemView_.build(context);
    }

    /**
     * Every call sets all three children, so a recycled row takes on the new group fully. The
     * arrow image follows only the expanded flag.
     */
    public final void bind(final String group, final String literal, final boolean expanded) {
        titleView.setText(group);
        valueView.setText(literal);
        if (expanded) {
            arrowView.setImageResource(R.drawable.ic_arrow_up_small);
        } else {
            arrowView.setImageResource(R.drawable.ic_arrow_down_small);
        }
    }
}
