/*
 * Gets an AccountId from a JID by normalizing it and parsing the text before the local-part end as
 * a positive long.
 */
package com.ralvera;

public final class JidParser {
    public static AccountId parse(final String from) {
        String jid = JidUtils.normalize(from);
        int posLocal = TextUtils2.localPartEnd(jid);

        // A result of -1 is rejected as not a JID.
        if (posLocal == -1) {
            throw new IllegalArgumentException("Not valid JID [" + from + "]");
        } else{
            return AccountId.fromLong(Long.parseLong(TextUtils2.prefix(jid, posLocal)));
        }
    }
}
