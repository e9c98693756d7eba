/*
 * Adapts a ParcelCreator to Android's ClassLoaderCreator by forwarding every call to the delegate.
 */
package com.ralvera;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator2<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelCreator<T> delegate;

    public ParcelCreator2(ParcelCreator<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final T createFromParcel(Parcel source) {
        // The one-argument form passes a null class loader to the delegate.
        return delegate.createFromParcel(source, null);
    }

    @Override
    public final T createFromParcel(Parcel source, ClassLoader loader) {
        return delegate.createFromParcel(source, loader);
    }

    @Override
    public final T[] newArray(int size) {
        return delegate.newArray(size);
    }
}
