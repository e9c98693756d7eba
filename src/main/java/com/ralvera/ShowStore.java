/*
 * Holds the unsent movie-view records from the client store, keyed by a string ID and ordered by
 * that ID, with observer calls forwarded to an ObservableValue that reports this store.
 */
package com.ralvera;

import com.google.common.collect.Ordering;
import com.ralvera.utils.observers.Observer;

public final class ShowStore extends ListBackedStore<ShowStore, String, UnsentMovieViewData> {
    private static final Ordering<UnsentMovieViewData> ordering = Ordering.natural().onResultOf(UnsentMovieViewData.getID);
    private final ObservableValue<ShowStore> observable = ObservableValue.of(this);

    public ShowStore(ClientStore clientStore) {
        super(clientStore.getUnsentMovieViews());
        clientStore.registerListener(this);
    }

    /**
     * Same result as the inherited get; it gives callers a lookup by the record's uuid.
     */
    public UnsentMovieViewData getByID(String uuid) {
        return super.get(uuid);
    }

    @Override
    public Ordering<UnsentMovieViewData> ordering() {
        return ordering;
    }

    @Override
    public boolean addObserver(Observer<? super ShowStore> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super ShowStore> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
}
