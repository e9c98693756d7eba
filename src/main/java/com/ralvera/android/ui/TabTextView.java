/*
 * Tab indicator that inflates a text layout into itself and binds its text view and the unread
 * badge the parent class updates.
 */
package com.ralvera.android.ui;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.android.R;

public class TabTextView
    extends TabIndicatorView
{
    private final TextView text;


    public TabTextView (Context context)
    {
        super(context);
        inflate(context, R.layout.view_text_tab, this);
        this.text = (TextView) findViewById(R.id.text);
        this.unreadIndicator = (TextView) findViewById(R.id.unread_indicator);
    }
}
