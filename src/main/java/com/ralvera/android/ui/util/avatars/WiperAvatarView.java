/*
 * Adds only constructors to CircleImageView: the one- and two-argument forms chain down with null
 * attributes and a zero default style.
 */
package com.ralvera.android.ui.util.avatars;

import android.content.Context;
import android.util.AttributeSet;

public class WiperAvatarView extends CircleImageView {
    public WiperAvatarView(Context context) {
        this(context, null);
    }

    public WiperAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WiperAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
