/*
 * Base class for bitmap renderers that keep a target size fixed at construction; Validate.notNull
 * throws when the hint is null.
 */
package com.ralvera.android.utils.images;

import com.ralvera.Size;

import org.apache.commons.lang3.Validate;

public abstract class BitmapRendererWithSizeHint<T> implements BitmapRenderer<T> {
    private final Size sizeHint;

    protected BitmapRendererWithSizeHint(Size sizeHint) {
        this.sizeHint = Validate.notNull(sizeHint);
    }

    public Size getSizeHint() {
        return sizeHint;
    }
}
