/*
 * A header above the watch list shows a status text and a content group that can be shown or
 * removed from layout. Its fields are filled by WatchListHeaderView_, and create builds through
 * it.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.ViewUtils;

public class WatchListHeaderView extends LinearLayout {
    protected ProgressBar progressView;
    protected ViewGroup contentView;
    protected TextView statusView;

    public WatchListHeaderView(final Context context) {
        super(context);
    }

    public WatchListHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchListHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public static WatchListHeaderView create(final Context context) {
        return WatchListHeaderView_.build(context);
    }

    public void setStatusText(final String text) {
        statusView.setText(text);
    }

    /**
     * Only the content group is toggled; the header itself stays. invalidate then requests a
     * redraw.
     */
    public void setVisible(final boolean visible) {
        ViewUtils.setVisibleOrGone(contentView, visible);
        invalidate();
    }
}
