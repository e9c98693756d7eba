/*
 * Read-only view of a contact: its account, identity details, presence, chat and timestamps, plus
 * a delete that returns a future. Contacts are Comparable, so collections of them can be sorted.
 * The static Guava Function and Predicate constants each wrap one getter or check, so contact
 * collections can be transformed or filtered without a new class each time. They hold no state and
 * are shared by all callers.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.struct.TAccount;

import javax.annotation.Nonnull;

public interface Contact extends Comparable<Contact> {
    /**
     * Maps a contact to its AccountId, for example to turn a list of contacts into a list of
     * account ids with a transform.
     */
    public static final Function<Contact, AccountId> accountFunction = new Function<Contact, AccountId>() {
        @Override
        public final AccountId apply(@Nonnull Contact input) {
            return input.getAccount();
        }
    };
    
    /**
     * Returns the presence's custom status.
     */
    public static final Function<Contact, String> customStatusFunction = new Function<Contact, String>() {
        @Override
        public final String apply(@Nonnull Contact input) {
            // getPresence must not return null here, or reading customStatus throws
            // NullPointerException.
            return input.getPresence().customStatus;
        }
    };
    
    /**
     * The contact's name as the chat screen's title shows it (getName, never null).
     */
    public static final Function<Contact, String> GET_NAME = new Function<Contact, String>() {
        @Override
        public final String apply(@Nonnull Contact input) {
            return input.getName();
        }
    };

    /**
     * Gives the same result as GET_NAME; both call getName on the contact.
     */
    public static final Function<Contact, String> nameFunction = new Function<Contact, String>() {
        @Override
        public final String apply(@Nonnull Contact input) {
            return input.getName();
        }
    };
    
    /**
     * Maps a contact to its Chat through getChat, for use with a transform over contacts.
     */
    public static final Function<Contact, Chat> chatFunction = new Function<Contact, Chat>() {
        @Override
        public final Chat apply(@Nonnull Contact input) {
            return input.getChat();
        }
    };
    
    /**
     * Wraps the bitcoin address as an Optional, so a null address gives an absent value.
     */
    public static final Function<Contact, Optional<String>> optionalBitcoinAddressFunction = new Function<Contact, Optional<String>>() {
        @Override
        public final Optional<String> apply(@Nonnull Contact input) {
            return Optional.fromNullable(TextUtils2.nullToDefault(input.getBitcoinAddress(), (String) null));
        }
    };
    
    /**
     * Maps a contact to its TAccount.Type, for use with a transform or for building filters on
     * account type.
     */
    public static final Function<Contact, TAccount.Type> accountTypeFunction = new Function<Contact, TAccount.Type>() {
        @Override
        public final TAccount.Type apply(@Nonnull Contact input) {
            return input.getAccountType();
        }
    };
    
    /**
     * Returns the whole presence object; customStatusFunction reads one field of the same value.
     */
    public static final Function<Contact, InstancePresence> presenceFunction = new Function<Contact, InstancePresence>() {
        @Override
        public final InstancePresence apply(@Nonnull Contact input) {
            return input.getPresence();
        }
    };
    
    /**
     * True only for contacts that are neither blocked nor muted.
     */
    public static final Predicate<Contact> isActiveFilter = new Predicate<Contact>() {
        @Override
        public final boolean apply(@Nonnull Contact input) {
            return (! input.isBlocked()) && (! input.isMuted());
        }
    };

    /**
     * Unlike isActiveFilter, this ignores muting: a muted contact that is not blocked gives false
     * here, and false there as well.
     */
    public static final Predicate<Contact> isBlockedFilter = new Predicate<Contact>() {
        @Override
        public final boolean apply(@Nonnull Contact input) {
            return input.isBlocked();
        }
    };

    FlakeId getAvatarId();

    AccountId getAccount();
    
    Chat getChat();

    void setStatus(ConversationStatus userVisibleStatus);
    
    String getBitcoinAddress();

    String getJID();
    
    String getName();

    String getEmail();
    
    String getPhone();

    TAccount.Type getAccountType();

    InstancePresence getPresence();
    
    Timestamp getLastEvent();

    Timestamp getCreated();
    
    boolean isMuted();
    
    boolean isNew();

    boolean isBlocked();

    /**
     * Deletion is asynchronous; completion or failure is reported through the returned future.
     */
    ListenableFuture<Void> delete();
}
