package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.Ordering;

/**
 * Local archive and seen flags for contacts, persisted through the contact store and kept sorted
 * by account id.
 */
public final class LocalContactInfoStore extends ListBackedStore {

    private static final Ordering<LocalContactInfo> ORDERING = Ordering.natural().onResultOf(FunctionCombinators.<LocalContactInfo>idFunction());

    private final ObservableValue<LocalContactInfoStore> observers = ObservableValue.of(this);

    /**
     * Registers itself with the component so the component can drive its lifecycle.
     */
    public LocalContactInfoStore(ClientComponent component) {
        super(component.getContactStore());
        component.register(this);
    }

    @Override
    protected final Ordering<LocalContactInfo> ordering() {
        return ORDERING;
    }

    /**
     * Both lookups take a raw Object and cast it; passing anything but an AccountId throws
     * ClassCastException.
     */
    @Override
    public final Mergeable find(Object input) {
        return findById((AccountId) input);
    }

    @Override
    public final Identifiable lookup(Object id) {
        return findById((AccountId) id);
    }

    private LocalContactInfo findById(AccountId id) {
        return (LocalContactInfo) super.find(id);
    }

    @Override
    public final boolean addObserver(Observer observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer observer) {
        return observers.removeObserver(observer);
    }
}
