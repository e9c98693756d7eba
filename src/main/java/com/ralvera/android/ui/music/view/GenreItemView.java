/*
 * List row with a title whose compound drawable sits on the side where the text starts.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.RtlUtils;

public class GenreItemView extends LinearLayout {
    protected TextView titleView;
    /**
     * Read once from the context at construction.
     */
    private final boolean rtl;

    public GenreItemView(Context context) {
        super(context);
        this.rtl = RtlUtils.isRtlContext(context);
    }

    /**
     * Puts the drawable on the right in right-to-left contexts and on the left otherwise;
     * titleView must be bound first.
     */
    protected void setTitleDrawable(Drawable left) {
        if (this.rtl)
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, left, null);
        else
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
    }
}
