package com.ralvera;

public abstract class AbstractBitmapConverter<T> implements BitmapConverter<T> {

    final ImageSize size;

    /**
     * The target size is checked for null once, here, for every subclass.
     */
    protected AbstractBitmapConverter(ImageSize size) {
        this.size = Checks.checkNotNull(size);
    }
}
