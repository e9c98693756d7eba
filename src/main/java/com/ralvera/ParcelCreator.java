/*
 * Rebuilds objects of type T from an Android Parcel with a given class loader, and makes typed
 * arrays of them.
 */
package com.ralvera;

import android.os.Parcel;

public interface ParcelCreator<T> {

    T createFromParcel(Parcel source, ClassLoader loader);

    T[] newArray(int size);

}
