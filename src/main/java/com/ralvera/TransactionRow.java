package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TAccountFull;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionConfidence;
import org.bitcoinj.core.Wallet;

/**
 * A row of the wallet's transaction list: the transaction, its value for this wallet and who is on
 * the other side.
 */
public final class TransactionRow {
    public final Transaction transaction;
    public final Optional<TAccountFull> counterparty;
    public final Optional<AddressBookItem> contact;
    private final Coin value;
    private final boolean incoming;
    private final Address counterpartyAddress;

    private TransactionRow(Wallet wallet, Transaction transaction, Optional<TAccountFull> counterparty, Optional<AddressBookItem> contact) {
        this.transaction = transaction;
        this.counterparty = counterparty;
        this.contact = contact;
        this.value = transaction.getValue(wallet);
        this.incoming = TransactionParties.isIncoming(transaction, wallet);
        this.counterpartyAddress = TransactionParties.getCounterpartyAddress(transaction, wallet);
    }

    public static TransactionRow create(Wallet wallet, Transaction transaction, Optional<TAccountFull> counterparty, Optional<AddressBookItem> contact) {
        return new TransactionRow(wallet, transaction, counterparty, contact);
    }

    public Coin getValue() {
        return value;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isConfirmed() {
        return transaction.getConfidence().getConfidenceType() == TransactionConfidence.ConfidenceType.BUILDING;
    }

    public Optional<String> getDisplayName() {
        return counterparty.isPresent() ? Optional.fromNullable(counterparty.get().getName()) : Optional.<String>absent();
    }

    /**
     * The friend's name, else the counterparty's address, else an empty label.
     */
    public String getCounterpartyLabel() {
        if (getDisplayName().isPresent()) {
            return getDisplayName().get();
        }
        return counterpartyAddress == null ? "" : counterpartyAddress.toString();
    }
}
