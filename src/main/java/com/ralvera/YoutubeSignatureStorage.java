/*
 * Persistent map of SignatureFunction entries keyed by String, backed by the client store's
 * signature data. Other components can observe it. The constructor also registers it as a listener
 * of that store. restore logs the call and delegates to the base class.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;

public final class YoutubeSignatureStorage extends AbstractPersistentMap<YoutubeSignatureStorage, String, SignatureFunction> {
    /**
     * Observer registration and notification are delegated to this value, which reports this
     * storage as the observed object.
     */
    private final ObservableValue<YoutubeSignatureStorage> observable = ObservableValue.of(this);

    public YoutubeSignatureStorage(final ClientStore clientStore) {
        super(clientStore.getSignatures());
        clientStore.registerListener(this);
    }

    @Override
    public final ListenableFuture<Void> restore() {
		this.logger.error("YoutubeSignatureStorage restore was called");
        return super.restore();
    }

    @Override
    public final boolean addObserver(final Observer<? super YoutubeSignatureStorage> observer) {
        return this.observable.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        this.observable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super YoutubeSignatureStorage> observer) {
        return this.observable.removeObserver(observer);
    }
}
