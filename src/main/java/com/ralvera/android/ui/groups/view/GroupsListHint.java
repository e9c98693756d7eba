/*
 * Centered small dark grey text for the groups list that either reports how many groups are
 * archived or shows a usage hint, and is enabled only in the first case.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvera.DimensionValue;
import com.ralvera.android.R;

public class GroupsListHint extends TextView {

    /**
     * Fixed 10dp vertical padding, converted to pixels for each context's density.
     */
    private static final DimensionValue paddingMetrics = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);

    public GroupsListHint(Context context) {
        this(context, null);
    }

    public GroupsListHint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupsListHint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTextAppearance(context, android.R.style.TextAppearance_Small);
        setTextColor(getResources().getColor(R.color.wiper_dark_grey));
        setGravity(Gravity.CENTER);

        // Horizontal padding comes from a resource and vertical padding from the fixed 10dp value.
        int margin = (int) getResources().getDimension(R.dimen.toolbar_fragment_padding_size);
        int topMargin = paddingMetrics.toPixels(context);
        setPadding(margin, topMargin, margin, topMargin);
    }

    public void setHintCount(int count) {
        // For a count of 3 the text is the archived groups string followed by " (3)" and the view
        // is enabled; for 0 or a negative count it shows the hold-for-options hint and is
        // disabled.
        if (count > 0) {
            setText(getResources().getString(R.string.archived_groups) + " (" + count + ")");
        } else  {
            setText(R.string.groups_hold_for_options);
        }

        setEnabled(count > 0);
    }
}
