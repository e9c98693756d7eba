/*
 * Persists a transaction of a chat message as a row of the transactions table, with indexed sender
 * and receiver columns taken from the message. PersistentChatMessage builds these rows through
 * TransactionFactory when its transactions are set, giving each row a back-reference to the
 * message. mergeUpdate keeps the stored values and only fills in a missing message link.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@DatabaseTable(tableName = "transactions")
public class TransactionEntity extends Transaction2 implements Mergeable<String, TransactionEntity>{

    public final static Function<TransactionEntity, String> getTransactionID = FunctionCombinators.idFunction();

    @DatabaseField(columnName = "chat_message_fk", foreign = true, foreignAutoRefresh = true)
    @Getter @Setter
    private PersistentChatMessage chatMessage;

    @DatabaseField(columnName = "from", index = true, persisterClass = UAccountIDPersister.class)
    @Getter @Setter
    private AccountId from;

    @DatabaseField(columnName = "to", index = true, persisterClass = UAccountIDPersister.class)
    @Getter @Setter
    private AccountId to;

    public TransactionEntity() {
        super();
    }

    /**
     * Only the id and currency are copied from the transaction; sender and receiver come from the
     * message, not from the transaction.
     */
    public TransactionEntity(final Transaction2 transaction, final ChatMessage chatMessage) {
        setID(transaction.getID());
        setCurrency(transaction.getCurrency());

        setFrom(chatMessage.getFrom());
        setTo(chatMessage.getTo());
    }

    public TransactionEntity(Transaction2 transaction, PersistentChatMessage chatMessage) {
        // The cast selects the ChatMessage constructor rather than this one, avoiding a recursive
        // call, before the message link is set.
        this(transaction, (ChatMessage) chatMessage);

        setChatMessage(chatMessage);
    }

    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    public static final class TransactionFactory implements Function<Transaction2, TransactionEntity> {
        private final PersistentChatMessage chatMessage;

        @Override
        public TransactionEntity apply(Transaction2 transaction) {
            return new TransactionEntity(transaction, chatMessage);
        }
    }

    @Override
    public TransactionEntity mergeUpdate(TransactionEntity update) {
        if (chatMessage == null) {
            setChatMessage(update.getChatMessage());
        }
        return this;
    }
}
