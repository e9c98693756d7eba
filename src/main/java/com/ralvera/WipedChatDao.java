package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * Persistent map of WipedChat rows keyed by opponent AccountId.
 */
public final class WipedChatDao extends AbstractPersistentMap {

    /**
     * Observers are notified with this DAO as the value.
     */
    private final ObservableValue<WipedChatDao> observable = ObservableValue.of(this);

    /**
     * Registers itself with the store, so each new instance adds one more listener.
     */
    public WipedChatDao(ClientStore clientStore) {
        super(clientStore.getWipedChats());
        clientStore.registerListener(this);
    }

    public final WipedChat getWipedChat(AccountId opponentID) {
        return (WipedChat) super.load(opponentID);
    }

    @Override public final boolean addObserver(Observer observer) {
        return this.observable.addObserver(observer);
    }

    @Override public final void notifyObservers() {
        this.observable.notifyObservers();
    }

    @Override public final boolean removeObserver(Observer observer) {
        return this.observable.removeObserver(observer);
    }

    /**
     * Casts the id, so only AccountId keys are accepted.
     */
    @Override public final Identifiable load(Object id) {
        return getWipedChat((AccountId) id);
    }
}
