/*
 * Builds CallOpponent views over three sources: an account with its conversation status, a
 * contact, and a bare account id or JID. Each view decides canCall by its own rule and returns a
 * missing JID or name as absent, not null. Only the stub form defines value equality; the other
 * two compare by identity.
 */
package com.ralvera;

import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.client.contact.status.ConversationStatus;

import lombok.NonNull;

public final class CallOpponents {

    /**
     * Public entry point for the conversation form; the contact form uses its constructor and the
     * stub form uses of.
     */
    public static CallOpponent forConversation(TAccountFull person, ConversationStatus status) {
        return new ConversationOpponent(person, status);
    }

    static final class ConversationOpponent implements CallOpponent {
        private final TAccountFull person;
        private final ConversationStatus status;

        ConversationOpponent(TAccountFull person, ConversationStatus status) {
            this.person = person;
            this.status = status;
        }

        @Override
        public AccountId getPersonID() {
            return person.getID();
        }

        @Override
        public boolean canCall() {
            // Only the blocked status refuses a call; every other status, null included, allows
            // it.
            return ConversationStatus.blocked != status;
        }

        @Override
        public Optional<String> getJID() {
            // A null JID becomes absent.
            return Optional.fromNullable(person.getJID());
        }

        @Override
        public Optional<String> getName() {
            // Named as the rest of the app names an account: address book, name, then username.
            return OptionalUtils.emptyToAbsent(AccountNames.displayName(person));
        }
    }

    static final class ContactOpponent implements CallOpponent {
        @NonNull
        private final Contact contact;

        ContactOpponent (@NonNull Contact contact) {
            if (contact == null) {
                throw new NullPointerException("contact");
            }
            this.contact = contact;
        }

        @Override
        public AccountId getPersonID() {
            return contact.getAccount();
        }

        @Override
        public boolean canCall() {
            // Blocked contacts cannot be called.
            return !contact.isBlocked();
        }

        @Override
        public Optional<String> getJID() {
            return Optional.fromNullable(contact.getJID());
        }

        @Override
        public Optional<String> getName() {
            return Optional.fromNullable(contact.getName());
        }
    }

    public static final class PersonStubOpponent implements CallOpponent {
        /**
         * Holds either an account id on the left or a JID on the right, both as Optionals, since
         * the code calls or on the left side and orNull on the right.
         */
        private final Either<AccountId, String> pair;

        private PersonStubOpponent(Either<AccountId, String> pair) {
            this.pair = pair;
        }

        public static PersonStubOpponent of(Either<AccountId, String> id) {
            return new PersonStubOpponent(id);
        }

        @Override
        public AccountId getPersonID() {
            // The JID is parsed only when no account id is set.
            return pair.left.or(new Supplier<AccountId>() {
                @Override
                public AccountId get() {
                    return JidParser.parse(pair.right.orNull());
                }
            });
        }

        @Override
        public boolean canCall() {
            // A stub has no block information, so it always reports that it can be called.
            return true;
        }

        @Override
        public Optional<String> getJID() {
            // Returned as held, so it is absent when only an account id was given.
            return pair.right;
        }

        @Override
        public Optional<String> getName() {
            return Optional.absent();  //TODO cache retrieveinfo result  there!
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) return true;
            if (!(object instanceof PersonStubOpponent)) return false;

            final PersonStubOpponent other = (PersonStubOpponent) object;
            // Equality depends only on the held pair, so two stubs built from equal pairs are
            // interchangeable, for example as map keys.
            return this.pair == null ? other.pair == null : this.pair.equals(other.pair);
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // With a single field, the hash is 59 plus the pair's hash, or 59 when the pair is
            // null.
            result = result * PRIME + (this.pair == null ? 0 : this.pair.hashCode());

            return result;
        }

        @Override
        public String toString() {
            return "Persons.PersonStub(personID=" + this.pair + ")";
        }
    }
}
