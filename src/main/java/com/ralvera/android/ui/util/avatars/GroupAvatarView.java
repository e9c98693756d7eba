/*
 * A SquareImageView with no behavior of its own; each of its three constructors chains to the
 * next, filling in null attributes and a zero default style.
 */
package com.ralvera.android.ui.util.avatars;

import android.content.Context;
import android.util.AttributeSet;

public class GroupAvatarView extends SquareImageView {
    public GroupAvatarView(Context context) {
        this(context, null);
    }

    public GroupAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
