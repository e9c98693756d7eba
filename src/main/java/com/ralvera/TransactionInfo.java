package com.ralvera;

import com.google.common.base.Function;
import lombok.NonNull;
import lombok.Value;

@Value
public class TransactionInfo {

	/**
	 * Transaction specific identifier
	 */
	@NonNull
	public final String ID;

	/**
	 * Currency value
	 */
	public final String currency;

	/**
	 * Builds a transaction with an empty currency; the id is still required non-null by the
	 * generated constructor.
	 */
	public static TransactionInfo ofId(String id) {
		return of(id, "");
	}

	public static TransactionInfo of(String id, String currency) {
		return new TransactionInfo(id, currency);
	}

	/**
	 * Function pair for converting between transactions and their ids, for example when only ids
	 * travel in a collection.
	 */
	public static final Function<TransactionInfo, String> toIdFunction = new TransactionIdFunction();

	public static final Function<String, TransactionInfo> fromIdFunction = new TransactionFromIdFunction();

	static final class TransactionFromIdFunction implements Function<String, TransactionInfo> {
		@Override
		public final TransactionInfo apply(String from) {
			return ofId(from);
		}
	}

	static final class TransactionIdFunction implements Function<TransactionInfo, String> {
		@Override
		public final String apply(TransactionInfo info) {
			return info.ID;
		}
	}
}
