/*
 * Keeps the cached VideoCookie entries from the client store's video-cookie list, keyed by movie
 * ID, and forwards observer calls to an ObservableValue that reports this store.
 */
package com.ralvera;

import com.google.common.collect.Ordering;
import com.ralvera.utils.observers.Observer;

public final class CookieStore2 extends ListBackedStore<CookieStore2, Long, VideoCookie> {
    /**
     * Ascending by movie ID, since a cookie's ID is its movie ID.
     */
    private static final Ordering<VideoCookie> ordering = Ordering.natural().onResultOf(VideoCookie.getID);
    private final ObservableValue<CookieStore2> observable = ObservableValue.of(this);

    public CookieStore2(ClientStore clientStore) {
        super(clientStore.getVideoCookies());
        clientStore.registerListener(this);
    }

    @Override
    public boolean addObserver(Observer<? super CookieStore2> cookieStore2Observer) {
        return observable.addObserver(cookieStore2Observer);
    }

    @Override
    public boolean removeObserver(Observer<? super CookieStore2> cookieStore2Observer) {
        return observable.removeObserver(cookieStore2Observer);
    }

    @Override
    public Ordering<VideoCookie> ordering() {
        return ordering;
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
}
