/*
 * Base for bitmap converters that stores the target size given at construction for subclasses.
 */
package com.ralvera;

public abstract class AbstractBitmapConverter<T> implements BitmapConverter<T> {

    final Size size;

    protected AbstractBitmapConverter(Size size) {
        this.size = Checks.checkNotNull(size);
    }
}
