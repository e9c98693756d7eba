/*
 * Wraps a bitmap in a BitmapDrawable tied to the given context's resources, created through the
 * static withContext factory.
 */
package com.ralvera.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapAsDrawableRenderer implements DrawableRenderer<Bitmap> {
    private final Context context;

    public static BitmapAsDrawableRenderer withContext(Context context) {
        return new BitmapAsDrawableRenderer(context);
    }

    @Override
    public Drawable apply(Bitmap input) {
        // Passing the resources lets the drawable size itself for the display density instead of
        // using raw pixels.
        return new BitmapDrawable(context.getResources(), input);
    }

    private BitmapAsDrawableRenderer(Context context) {
        this.context = context;
    }
}
