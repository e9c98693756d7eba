/*
 * Converts any input type to a Bitmap, and can be used wherever a Guava Function is expected.
 */
package com.ralvera;

import android.graphics.Bitmap;
import com.google.common.base.Function;

public interface BitmapConverter<T> extends Function<T, Bitmap> {

    Bitmap toBitmap(T input);
}
