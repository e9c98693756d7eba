/*
 * Guava Function contract that turns an input of type T into a Drawable.
 */
package com.ralvera.android.utils.images;

import android.graphics.drawable.Drawable;

import com.google.common.base.Function;

public interface DrawableRenderer<T> extends Function<T, Drawable> {
    @Override
    Drawable apply(T input);
}
