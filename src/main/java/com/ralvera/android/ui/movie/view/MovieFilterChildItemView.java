/*
 * A selectable row in a filter list shows one value, drawn in bold when selected, with an
 * indicator view whose visibility tracks the selection. The view fields are not assigned here;
 * they are filled by MovieFilterChildItemView_ after it inflates its layout.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.ViewUtils;

public class MovieFilterChildItemView extends LinearLayout {
    protected TextView valueView;
    protected View selectedIndicator;

    public MovieFilterChildItemView(final Context context) {
        super(context);
    }

    public MovieFilterChildItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieFilterChildItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds through the subclass so the layout is inflated and the fields are set. A row made
     * with these constructors directly has null fields, so bindValue would fail.
     */
    public static MovieFilterChildItemView create(final Context context) {
        return MovieFilterChildItemView_.build(context);
    }

    /**
     * Sets the text, typeface and indicator together, so a reused row carries over no state from a
     * previous value.
     */
    public final void bindValue(final String literalValue, final boolean selected) {
        valueView.setText(literalValue);
        valueView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        ViewUtils.setInvisible(selectedIndicator, !selected);
    }
}
