/*
 * Tints whatever image the view shows with one stored color, keeping the untinted drawable so the
 * color can be changed later. Bitmap, resource and drawable setters all funnel into
 * setImageDrawable, which records the original and shows a tinted wrapper; setImageTintColor
 * re-wraps that stored original with the new color.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import android.support.v4.graphics.drawable.DrawableCompat;

public class TintedImageView extends ImageView {

    /**
     * The untinted source, kept so each new tint starts from it rather than from an already tinted
     * wrapper.
     */
    private Drawable originalDrawable;

    /**
     * Starts at 0, and that value is applied to any image set before setImageTintColor is first
     * called.
     */
    private int tintColor;

    public TintedImageView(final Context context) {
        super(context);
    }

    public TintedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null drawable gives null, which clears the image; otherwise the drawable is wrapped by
     * DrawableCompat and tinted with SRC_ATOP mode.
     */
    private static Drawable tintDrawable(final Drawable drawable, final int color) {
        Drawable result = null;
        if (drawable != null) {
            result = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(result, color);
            DrawableCompat.setTintMode(result, PorterDuff.Mode.SRC_ATOP);
        }
        return result;
    }

    @Override
    public void setImageBitmap(final Bitmap bmp) {
        setImageDrawable(new BitmapDrawable(getResources(), bmp));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        this.originalDrawable = drawable;
        super.setImageDrawable(tintDrawable(drawable, tintColor));
    }

    @Override
    public void setImageResource(final int resId) {
        this.setImageDrawable(getContext().getResources().getDrawable(resId));
    }

    public void setImageTintColor(final int value) {
        this.tintColor = value;
        // Calls the superclass setter directly so the stored original is not overwritten by the
        // tinted wrapper.
        super.setImageDrawable(tintDrawable(originalDrawable, value));
    }
}
