/*
 * Avatar view whose createAvatarDrawable wraps each image in a RoundedSquareDrawable; the shorter
 * constructors chain down to the three-argument one with null attributes and zero style.
 */
package com.ralvera.android.ui.util.avatars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralvera.BorderedDrawable;
import com.ralvera.RoundedSquareDrawable;

public class SquareImageView extends AbstractAvatarImageView {
    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Declared final, so subclasses such as GroupAvatarView keep the rounded-square wrapper.
     */
    @Override
    protected final BorderedDrawable createAvatarDrawable(Drawable newDrawable) {
        return new RoundedSquareDrawable(newDrawable);
    }
}
