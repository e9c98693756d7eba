package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * Persistent store of the delivery receipts that could not be sent (kept in the client store's
 * unsent receipts, sent again on the next XMPP sync); it registers itself with the client store
 * when built.
 */
public final class ReceiptStore extends AbstractPersistentMap<ReceiptStore, String, UnsentReceipt> {
    private final ObservableValue<ReceiptStore> observable;

    public ReceiptStore(ClientStore storage) {
        super(storage.getUnsentReceipts());
        this.observable = ObservableValue.of(this);

        storage.registerListener(this);
    }

    /**
     * Takes the receipt with that id out of the store (and out of storage); null when there is
     * none.
     */
    public final UnsentReceipt removeReceipt(String id) {
        return removeKey(id);
    }

    @Override
    public final boolean addObserver(Observer<? super ReceiptStore> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super ReceiptStore> observer) {
        return observable.removeObserver(observer);
    }
}
