/*
 * Caches chat transactions from the client store's transaction table and registers itself with the
 * store as a listener. Its own observers are notified through notifyObservers. ParticipantFilter
 * selects the transactions sent by or to one account.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;

public final class ChatHistory extends AbstractPersistentCache<ChatHistory, String, TransactionEntity> {
    private final ObservableValue<ChatHistory> observers = ObservableValue.of(this);

    public ChatHistory(ClientStore storage) {
        super(storage.getTransactions());
        storage.registerListener(this);
    }

    @Override
    public boolean addObserver(Observer<? super ChatHistory> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super ChatHistory> observer) {
        return observers.removeObserver(observer);
    }

    public static final class ParticipantFilter implements Predicate<TransactionEntity> {
        private final AccountId accountId;

        public ParticipantFilter(AccountId accountId) {
            this.accountId = accountId;
        }

        @Override
        public final boolean apply(TransactionEntity transaction) {
            // Matches either direction. equals is called on the transaction's sender and
            // recipient, so both must be non-null.
            return transaction.getFrom().equals(accountId) || transaction.getTo().equals(accountId);
        }
    }
}
