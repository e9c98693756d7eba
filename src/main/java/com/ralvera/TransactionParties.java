package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ScriptException;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Wallet;

/**
 * Who a wallet transaction is between: the addresses on either side and the friend (a contact
 * whose bitcoin address it is) on the other side.
 */
public final class TransactionParties {
    private TransactionParties() {
    }

    public static boolean isIncoming(Transaction tx, Wallet wallet) {
        return tx.getValue(wallet).signum() > 0;
    }

    /**
     * The address the first input spends from, or null when its script names none.
     */
    public static Address getSenderAddress(Transaction tx) {
        for (TransactionInput input : tx.getInputs()) {
            try {
                return input.getFromAddress();
            } catch (ScriptException | IllegalStateException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * For an incoming transaction the first output to this wallet, else the first output to
     * someone else.
     */
    public static Address getReceiverAddress(Transaction tx, Wallet wallet) {
        final boolean incoming = isIncoming(tx, wallet);
        for (TransactionOutput output : tx.getOutputs()) {
            if (output.isMine(wallet) == incoming) {
                try {
                    return output.getScriptPubKey().getToAddress(wallet.getParams());
                } catch (ScriptException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static Address getCounterpartyAddress(Transaction tx, Wallet wallet) {
        return isIncoming(tx, wallet) ? getSenderAddress(tx) : getReceiverAddress(tx, wallet);
    }

    private static Optional<TAccountFull> findAccount(String address) {
        final AddressBook addressBook = WiperApplication.getInstance().addressBook;
        final Optional<AddressBookItem> item = addressBook == null ? Optional.<AddressBookItem>absent()
                : CollectionUtils.tryFind(addressBook.friendsWithWallet, AddressParser.create(address));
        return item.isPresent() ? item.get().getAccount() : Optional.<TAccountFull>absent();
    }

    public static Optional<TAccount> findContact(String address) {
        return Optional.<TAccount>fromNullable(findAccount(address).orNull());
    }

    public static Optional<TAccountFull> findTransactionCounterparty(ChatDataSource wallet, String transactionHash) {
        final Wallet bitcoinWallet = wallet.getWallet();
        final Transaction tx = bitcoinWallet == null ? null : bitcoinWallet.getTransaction(Sha256Hash.wrap(transactionHash));
        final Address counterparty = tx == null ? null : getCounterpartyAddress(tx, bitcoinWallet);
        return counterparty == null ? Optional.<TAccountFull>absent() : findAccount(counterparty.toString());
    }
}
