package com.ralvera.wallet.util;

import java.util.ArrayList;
import java.util.List;

/**
 * When the transaction list hides who a payment came from or went to: the values of the
 * "transaction_anonymize" preference.
 */
public enum AnonymizeTransaction {
    NEVER,
    ALWAYS;

    public static List<String> getValues() {
        final List<String> values = new ArrayList<>();
        for (AnonymizeTransaction value : values()) {
            values.add(value.name());
        }
        return values;
    }
}
