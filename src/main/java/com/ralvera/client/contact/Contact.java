/*
 * Defines what a contact exposes and the actions it offers, plus two Guava functions that pull out
 * its custom status or name for transforms. Contacts are Comparable, and AbstractContact orders
 * them by last event, newest first.
 */
package com.ralvera.client.contact;

import com.ralvera.Either;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.struct.TAccount;

public interface Contact extends Comparable<Contact> {
    /**
     * Contacts.ContactProxy derives this from the stored subscription and ask fields. A mutual
     * subscription gives Authorized; otherwise the ask direction picks a request state.
     */
    static enum AuthState {
        NotAuthorized,
        IncomingRequest,
        OutgoingRequest,
        Authorized
    }
    
    public static final Function<Contact, String> getCustomStatus = new Function<Contact, String>() {
        @Override
        public String apply(Contact input) {
            return input.getPresence().customStatus;
        }
    };

    public static final Function<Contact, String> getName = new Function<Contact, String>() {
        @Override
        public String apply(Contact input) {
            return input.getName();
        }
    };
    
    /**
     * Either an AccountId or a string; the proxies built in Contacts always fill the AccountId
     * side.
     */
    Either<AccountId, String> getID();
    String getJID();
    AuthState getAuthState();
    TAccount.Type getType();
    String getSocialID();
    String getName();
    String getEmail();
    String getPhone();
    FlakeId getAvatarID();
    InstancePresence getPresence();
    
    Chat getChat();
    Chat getWhisper();
    Timestamp getLastEvent();
    ChatMessage getLastChatMessage();
    boolean isChatUnread();
    
    void acceptAuth();
    void rejectAuth();
    void remove();
}
