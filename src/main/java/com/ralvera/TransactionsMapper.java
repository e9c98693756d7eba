package com.ralvera;

import com.google.common.collect.Collections2;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Stanza;

/**
 * Functions that map extension to smack to extension to DB and txs back
 */
public final class TransactionsMapper {
    /**
     * This one converts wire info to Transaction2; toInfoFunction converts back to wire info.
     */
    private static final ToStorageFunction toTransactionFunction = new ToStorageFunction();
    private static final ToTransactionFunction toInfoFunction = new ToTransactionFunction();

    /**
     * Returns null for an empty collection, so no wallet element is added.
     */
    public static WalletExtension toExtension(Collection<Transaction2> attachments) {
        final Collection<TransactionInfo> result =
                Collections2.transform(attachments, TransactionsMapper.toInfoFunction);

        return result.isEmpty() ? null : WalletExtension.of(result);
    }

    /**
     * Returns an empty list when the wallet extension is absent or has an unexpected type.
     */
    public static List<Transaction2> getTransactions(Stanza packet) {
        try {
            @Nullable
            WalletExtension packetExtension =
                    packet.getExtension("wallet", "jabber:info:unison");
            // Lazy view; each transaction is converted again on every read.
            return packetExtension == null ? Collections.<Transaction2>emptyList()
                    : Lists.transform(packetExtension.transactions, toTransactionFunction);
        } catch (ClassCastException cce) {
            // NOTE just to ensure that only ext. wallet extension will be returned to the upper level for later processing
            return Collections.emptyList();
        }
    }

    /**
     * Copies only the id and currency; every other Transaction2 field keeps its default value.
     */
    private static final class ToStorageFunction implements Function<TransactionInfo, Transaction2> {
        @Nullable
        @Override
        public Transaction2 apply(@Nullable TransactionInfo ref) {
            final Transaction2 tx = new Transaction2();
            tx.setID(ref.ID);
            tx.setCurrency(ref.currency);

            return tx;
        }
    }

    /**
     * Sends only the id and currency.
     */
    private static final class ToTransactionFunction implements Function<Transaction2, TransactionInfo> {
        @Nullable
        @Override
        public TransactionInfo apply(@Nullable Transaction2 tx) {
            return TransactionInfo.of(tx.getID(), tx.getCurrency());
        }
    }
}
