/*
 * Base frame for tab indicators with an unread badge, which subclasses must assign before
 * setUnreadCount is called.
 */
package com.ralvera.android.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvera.ViewUtils;

public abstract class TabIndicatorView
    extends FrameLayout
{
    protected TextView unreadIndicator;


    public TabIndicatorView (Context context)
    {
        super(context);
    }


    public final void setUnreadCount (int count)
    {
        if (count > 0)
        {
            // A count of 99 or more reads "+99", so 150 shows "+99" and 42 shows "42". A count of
            // zero or below hides the badge and keeps its old text.
            this.unreadIndicator.setText(count >= 99 ? "+99" : String.valueOf(count));
        }
        ViewUtils.setVisibleOrGone(unreadIndicator, count > 0);
    }
}
