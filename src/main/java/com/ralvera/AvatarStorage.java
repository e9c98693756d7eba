/*
 * Persistent map from account id to AvatarAlbumEntity over the store's avatar album table,
 * registered as a store listener and observable through a value that wraps itself.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public final class AvatarStorage extends AbstractPersistentMap<AvatarStorage, AccountId, AvatarAlbumEntity> {

    public AvatarStorage(ClientStore store) {
        super(store.getAvatarAlbums());
        store.registerListener(this);
    }

    @Override
    public boolean addObserver(Observer<? super AvatarStorage> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super AvatarStorage> observer) {
        return observers.removeObserver(observer);
    }

    /**
     * Field initializers run before the constructor body, so this is set by the time
     * registerListener hands out this.
     */
    private final ObservableValue<AvatarStorage> observers = ObservableValue.of(this);
}
