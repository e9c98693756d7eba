/*
 * A persistent map from option names to full option records, backed by the client store's options
 * persister. The constructor registers this store as a listener on the client store. Observer
 * support is delegated to an ObservableValue that wraps this store.
 */
package com.ralvera;

import com.ralvera.core.struct.TFullOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.utils.observers.Observer;

public class OptionsStore extends AbstractPersistentMap<OptionsStore, String, TFullOption> {
    private static final Logger LOG = LoggerFactory.getLogger(OptionsStore.class);
    /**
     * Observers receive this store itself as the observed value.
     */
    private final ObservableValue<OptionsStore> observable = ObservableValue.of(this);

    public OptionsStore(ClientStore store) {
        super(store.getOptions());
        store.registerListener(this);
    }

    @Override
    public boolean addObserver(Observer<? super OptionsStore> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super OptionsStore> observer) {
        return observable.removeObserver(observer);
    }
}
