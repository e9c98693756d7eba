/*
 * Declares a holder of a Drawable whose tint can be set as a color list, a single color, or a
 * PorterDuff mode.
 */
package com.ralvera;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public interface TintableDrawable {
    Drawable getDrawable();

    void setDrawable(final Drawable drawable);

    void setTintList(final ColorStateList tint);

    void setTint(final int tintColor);

    void setTintMode(final PorterDuff.Mode tintMode);
}
