/*
 * Holds pending read receipts keyed by opponent account, persisted through the cache's
 * unsent-read-receipts store by way of PersistentUpdateStorage. The constructor registers the
 * storage as a listener on the cache. Each observer method forwards to a single ObservableSupport
 * bound to this storage, so this storage is the subject its observers receive.
 */
package com.ralvera.client.chat;

import com.ralvera.AccountId;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.PersistentUpdateStorage;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

public class UnsentReadReceiptsStorage extends PersistentUpdateStorage<UnsentReadReceiptsStorage, AccountId, UnsentReadReceipt> {
    
    /**
     * The field initialiser runs after the superclass constructor but before the constructor body
     * registers with the cache.
     */
    private final ObservableSupport<UnsentReadReceiptsStorage> observableSupport = ObservableSupport.of(this);
    
    public UnsentReadReceiptsStorage(Cache cache) {
        super(cache.getUnsentReadReceiptsStore());
        cache.addListener(UnsentReadReceiptsStorage.this);
    }

    @Override
    public UnsentReadReceipt remove(AccountId id) {
        // Delegates unchanged to the base storage.
        return super.remove(id);
    }
    
    /** {@inheritDoc} */
    @Override
    public void addObserver(Observer<? super UnsentReadReceiptsStorage> observer) {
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
    public void removeObserver(Observer<? super UnsentReadReceiptsStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
    
}
