package com.ralvera;

/**
 * Persistent cache of receipts that were not sent; it notifies observers through an
 * ObservableValue and registers itself with the client store when built.
 */
public final class ReceiptStore extends AbstractPersistentCache {
    private final ObservableValue<ReceiptStore> observable;

    public ReceiptStore(ClientStore storage) {
        super(storage.getUnsentReceipts());
        this.observable = ObservableValue.of(this);
        
        storage.registerListener(this);
    }
    
    /**
     * Casts the stored entry, so it throws ClassCastException if something other than an
     * UnsentReceipt is stored under this id.
     */
    public final UnsentReceipt getReceipt(String id) {
        return (UnsentReceipt) super.get2(id);
    }

    @Override
    public final Mergeable get2(Object id) {
        return getReceipt((String) id);
    }

    @Override
    public final boolean addObserver(ValueObserver observer) {
        return observable.addObserver(observer);
    }

    @Override
    public final Identifiable find(Object id) {
        return getReceipt((String) id);
    }

    @Override
    public final void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(ValueObserver observer) {
        return observable.removeObserver(observer);
    }
}
