/*
 * Keeps WipedChat records keyed by opponent account on top of SimplePersistentStorage. Observer
 * calls are forwarded to a single ObservableSupport bound to this storage. The storage can be
 * built from the cache, which also registers it as a cache listener, or directly from an
 * AsyncPersister.
 */
package com.ralvera.client.chat;

import com.ralvera.AccountId;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.SimplePersistentStorage;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

public class WipedChatsStorage extends SimplePersistentStorage<WipedChatsStorage, AccountId, WipedChat> {
    
    private final ObservableSupport<WipedChatsStorage> observableSupport = ObservableSupport.of(this);

    public WipedChatsStorage(Cache cache) {
        super(cache.getWipedChatStore());
        cache.addListener(WipedChatsStorage.this);
    }
    
    /**
     * Unlike the cache constructor, this one registers with no cache, so the storage gets no cache
     * callbacks.
     */
    public WipedChatsStorage(AsyncPersister<WipedChat> wipedChatStore) {
        super(wipedChatStore);
    }

    @Override
    public WipedChat remove(AccountId id) {
        // Delegates unchanged to the base storage.
        return super.remove(id);
    }
    
    /** {@inheritDoc} */
    @Override
    public void addObserver(Observer<? super WipedChatsStorage> observer) {
        observableSupport.addObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    /** {@inheritDoc} */
    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    /** {@inheritDoc} */
    @Override
    public void removeObserver(Observer<? super WipedChatsStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

}
