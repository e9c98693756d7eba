/*
 * Tab indicator that inflates an icon layout into itself and binds the icon and the unread badge
 * that the parent's setUnreadCount updates.
 */
package com.ralvera.android.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

public class TabIconView
    extends TabIndicatorView
{
    final ImageView icon;


    public TabIconView (Context context)
    {
        super(context);
        inflate(context, R.layout.view_icon_tab, this);
        this.icon = (ImageView) findViewById(R.id.icon);
        this.unreadIndicator = (TextView) findViewById(R.id.unread_indicator);
    }


    public static TabIconView create (Context context)
    {
        return new TabIconView(context);
    }
}
