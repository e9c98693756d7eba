/*
 * Keeps the persistent list of contact records keyed by AccountId, ordered so that contacts with
 * the most recent last event come first. It registers itself with the cache it reads from.
 * Observer management is forwarded to an ObservableSupport bound to this storage. Contact-updated
 * events reach it through putUpdate.
 */
package com.ralvera.client.contact;

import com.ralvera.AccountId;
import com.google.common.collect.Ordering;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.PersistentUpdateListStorage;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

public class ContactStorage extends PersistentUpdateListStorage<ContactStorage, AccountId, TContactEJ> {
    private static final ContactSortPredicate SORT_PREDICATE = new ContactSortPredicate();
    private static final Ordering<TContactEJ> ORDERING = Ordering.from(SORT_PREDICATE);
    
    private final ObservableSupport<ContactStorage> observableSupport = ObservableSupport.of(this);
    
    public ContactStorage(Cache cache) {
        super(cache.getContactStore());
        // Registers with the cache it was built from, so the cache can call back into this
        // storage.
        cache.addListener(this);
    }
    
    @Override
    protected Ordering<TContactEJ> getOrdering() {
        return ORDERING;
    }
    
    @Override
    public void overwrite(Iterable<? extends TContactEJ> contacts) {
        super.overwrite(contacts);
    }
    
    @Override
    public TContactEJ remove(AccountId id) {
        return super.remove(id);
    }

    public void putUpdate(AccountId contactID, TContactEJ update) {
        // Makes the update carry the key it is stored under before it is merged.
        if (update.getID() != contactID) {
            update.setID(contactID);
        }
        
        putUpdate(update);
    }
    
    @Override
    public void addObserver(Observer<? super ContactStorage> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super ContactStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    private static class ContactSortPredicate implements Comparator<TContactEJ> {
        @Override
        public int compare(TContactEJ o1, TContactEJ o2) {
            // The arguments are swapped to get descending order. ObjectUtils.compare treats null
            // as below any value, so a record with no last event sorts after dated ones. For last
            // events 100 and 200, the 200 record comes first.
            return ObjectUtils.compare(o2.getLastEvent(), o1.getLastEvent());
        }
    }
}
