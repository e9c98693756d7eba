/*
 * Forwards a tint colour, tint list or tint mode to a drawable only when it implements
 * TintableDrawable. Any other drawable, and null, fails the instanceof check and is left
 * untouched.
 */
package com.ralvera;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

final class DrawableTints {
    public static void setTint(Drawable drawable, int tintColor) {
        if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTint(tintColor);
        }
    }

    /**
     * Same as setTint; a drawable that is not a TintableDrawable is left unchanged.
     */
    public static void setTintList(Drawable drawable, ColorStateList tintList) {
        if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTintList(tintList);
        }
    }

    /**
     * Like the two methods above, this does nothing for drawables that are not TintableDrawable.
     */
    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTintMode(tintMode);
        }
    }
}
