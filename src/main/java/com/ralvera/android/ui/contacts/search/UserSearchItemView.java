/*
 * List row shown as the add-by-username entry, with a fixed view id, icon and label.
 */
package com.ralvera.android.ui.contacts.search;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.ListBanner;

public class UserSearchItemView extends ListBanner {
    public UserSearchItemView(Context context) {
        this(context, null);
    }

    public UserSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors feed into this one, so every instance gets the same id, icon and
     * text.
     */
    public UserSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setId(R.id.add_by_username_action);

        setIcon(R.drawable.ic_add_by_username);
        setText(R.string.add_by_username);
    }
}
