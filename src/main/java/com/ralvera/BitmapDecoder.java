package com.ralvera;

import android.graphics.Bitmap;

import com.google.common.base.Function;

/**
 * Decodes a bitmap from a source, sized for the target size.
 */
public abstract class BitmapDecoder<T> implements Function<T, Bitmap> {
    protected final Size targetSize;

    protected BitmapDecoder(Size targetSize) {
        this.targetSize = Checks.checkNotNull(targetSize);
    }

    public abstract Bitmap decode(T src);
}
