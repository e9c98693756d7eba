/*
 * Keeps wiped-chat marks in a persistent map keyed by opponent account ID, backed by the client
 * store's wiped-chats collection, and lets observers watch it. The constructor registers the DAO
 * as a listener on the same store. The observer methods forward to an ObservableValue that wraps
 * this instance.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public final class WipedChatDao extends AbstractPersistentMap<WipedChatDao, AccountId, WipedChat> {

    private final ObservableValue<WipedChatDao> observable = ObservableValue.of(this);

    public WipedChatDao(ClientStore clientStore) {
        super(clientStore.getWipedChats());
        clientStore.registerListener(this);
    }

    /** Takes the chat's wiped mark out of the map (and storage); null when it has none. */
    public final WipedChat removeWipedChat(AccountId opponentID) {
        return removeKey(opponentID);
    }

    @Override public final boolean addObserver(Observer<? super WipedChatDao> observer) {
        return this.observable.addObserver(observer);
    }

    @Override public final void notifyObservers() {
        this.observable.notifyObservers();
    }

    @Override public final boolean removeObserver(Observer<? super WipedChatDao> observer) {
        return this.observable.removeObserver(observer);
    }
}
