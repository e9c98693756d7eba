/*
 * Binder that hands out the bound service object of type T.
 */
package com.ralvera;

import android.os.IBinder;

public interface ServiceBinder<T> extends IBinder {

    T getService();

}
