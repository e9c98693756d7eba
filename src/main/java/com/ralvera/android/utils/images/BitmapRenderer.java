/*
 * Guava Function contract that turns an input of type T into a Bitmap.
 */
package com.ralvera.android.utils.images;

import android.graphics.Bitmap;

import com.google.common.base.Function;

public interface BitmapRenderer<T> extends Function<T, Bitmap> {
    @Override
    Bitmap apply(T input);
}
