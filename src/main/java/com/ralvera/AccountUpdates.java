/*
 * Builds account update requests. A caller picks one UpdateData value through a with factory
 * (username, name, email, phone or bitcoin address) and passes it with an AccountId to
 * UpdateRequest. The request wraps both in an UpdateCommand of type "update" and sends it to the
 * account controller. The command serializes as an "id" key plus a "data" object whose single key
 * comes from the chosen UpdateData class. The reply is read into UpdateAccountResult, which
 * exposes the UserAccount found under the response's "data" key.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

public final class AccountUpdates {

    /**
     * Wire form of an update. Jackson writes ID under "id" and the data object under "data".
     * Because data is declared as the UpdateData interface, its runtime class decides which field
     * appears inside it; for example, UpdateEmail gives {"email": ...}.
     */
    public static final class UpdateCommand extends ApiCommand {

        /**
         * Marker interface with no methods. Each implementation below has exactly one serialized
         * field, so one command carries one attribute.
         */
        public interface UpdateData {}

        @JsonProperty("id")
        private AccountId ID;

        @JsonProperty("data")
        private UpdateData data;

        /**
         * Both arguments are stored as given. A null is accepted and then compares and hashes as
         * the absent value.
         */
        public UpdateCommand(final AccountId theID, final UpdateData theData) {
            ID = theID;
            data = theData;
        }

        /**
         * Lets equals reject objects that pass the instanceof test but refuse the comparison.
         * Since this class is final, every UpdateCommand passes.
         */
        protected final boolean canEqual(final Object other) {
            return other instanceof UpdateCommand;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof UpdateCommand)) {
                    result = false;
                } else {
                    final UpdateCommand other = (UpdateCommand) o;
                    // Asks the other side whether it accepts this object, which keeps equality
                    // symmetric. For this final class the check succeeds whenever the instanceof
                    // test has.
                    if (!(other).canEqual(this)) {
                        result = false;
                    } else {
                        final AccountId this$ID = this.ID;
                        final AccountId other$ID = other.ID;
                        // Null-safe comparison: two null IDs match, a null and a non-null do not,
                        // and otherwise AccountId.equals decides. Data is compared the same way,
                        // but only once the IDs match.
                        if (this$ID == null ? other$ID != null : !this$ID.equals(other$ID)) {
                            result = false;
                        } else {
                            final UpdateData this$data = this.data;
                            final UpdateData other$data = other.data;
                            if (this$data == null ? other$data != null : !this$data.equals(other$data)) {
                                result = false;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public final String getType() {
            // Fixed type string for every UpdateCommand, whichever UpdateData it carries.
            return "update";
        }

        @Override
        public final int hashCode() {
            // Folds the two fields with multiplier 59, starting from 1, with nulls counting as 0.
            // With both fields null the result is (1*59+0)*59+0 = 3481, consistent with equals
            // treating two all-null commands as equal.
            int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.ID == null ? 0 : this.ID.hashCode());
            result = result * PRIME + (this.data == null ? 0 : this.data.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            // The label reads Update.Command, and the data part prints through the UpdateData's
            // own toString, e.g. Update.Username(username=...).
            return "Update.Command(super=" + super.toString() + ", ID=" + this.ID + ", data=" + this.data + ")";
        }

    }

    /**
     * Response body for an update. Jackson fills account from the "data" key through the annotated
     * private field, since the class has no setter; the other response fields belong to
     * CommandResult.
     */
    public static class UpdateAccountResult extends CommandResult {

        @JsonProperty("data")
        private UserAccount account;

        /**
         * The class is not final, so a subclass can override canEqual to refuse equality with a
         * plain UpdateAccountResult.
         */
        @Override
        protected boolean canEqual(final Object other) {
            return other instanceof UpdateAccountResult;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result;
            if (o == this) {
                result = true;
            } else if (!(o instanceof UpdateAccountResult)) {
                result = false;
            } else {
                final UpdateAccountResult other = (UpdateAccountResult) o;
                if (!(other).canEqual(this)) {
                    result = false;
                } else if (!super.equals(o)) {
                    result = false;
                } else {
                    final UserAccount this$account = this.getAccount();
                    final UserAccount other$account = other.getAccount();
                    if (this$account == null) {
                        result = other$account == null;
                    } else {
                        result = this$account.equals(other$account);
                    }
                }
            }
            return result;
        }

        public UserAccount getAccount() {
            return this.account;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            // Starts from 59 plus the CommandResult hash, then mixes in the account hash (0 when
            // null), covering the same fields equals inspects.
            int result = PRIME + super.hashCode();
            final UserAccount $account = this.getAccount();
            result = result * PRIME + ($account == null ? 0 : $account.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Update.Result(super=" + super.toString() + ", account=" + this.getAccount() + ")";
        }
    }

    /**
     * Keeps ID and data and builds a fresh UpdateCommand on every getCommand call, so the request
     * holds no command object of its own. The reply is parsed as UpdateAccountResult.
     */
    public static final class UpdateRequest extends TypedApiRequest<UpdateAccountResult> {

        private final AccountId ID;

        private final UpdateCommand.UpdateData data;

        public UpdateRequest(final AccountId ID, final UpdateCommand.UpdateData data) {
            this.ID = ID;
            this.data = data;
        }

        @Override
        protected final ApiCommand getCommand() {
            return new UpdateCommand(ID, data);
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            // Account updates go to the account controller, the same one SetOptionsRequest and
            // SignupCommand use.
            return WiperApiConnection.Controller.account;
        }

        @Override
        protected final Class<? extends UpdateAccountResult> getResultClass() {
            return UpdateAccountResult.class;
        }

    }

    /**
     * Carries a new username, serialized as {"username": ...}. The constructor is private, so code
     * outside AccountUpdates creates instances only through with.
     */
    public static final class UpdateUsername implements UpdateCommand.UpdateData {

        @JsonProperty("username")
        private final String username;

        private UpdateUsername(final String username) {
            this.username = username;
        }

        /**
         * Passes the value through unchanged; null and empty strings are accepted here.
         */
        public static UpdateUsername with(final String username) {
            return new UpdateUsername(username);
        }

        public final String getUsername() {
            return this.username;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                // Only another UpdateUsername can be equal, so an UpdateUsername and an UpdateName
                // holding the same text are different values.
                if (!(o instanceof UpdateUsername)) {
                    result = false;
                } else {
                    final String this$username = this.getUsername();
                    final String other$username = ((UpdateUsername) o).getUsername();
                    if (this$username == null ? other$username != null : !this$username.equals(other$username)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            // Returns 59 plus the string hash, or 59 for null; for username "a" that is 59 + 97 =
            // 156. The other UpdateData classes use the same formula, so equal strings of
            // different kinds share a hash while equals still tells them apart.
            int PRIME = 59;
            final String $username = this.getUsername();
            return PRIME + ($username == null ? 0 : $username.hashCode());
        }

        @Override
        public final String toString() {
            return "Update.Username(username=" + this.getUsername() + ")";
        }
    }

    /**
     * Same shape as UpdateUsername, written as {"name": ...}.
     */
    public static final class UpdateName implements UpdateCommand.UpdateData {

        @JsonProperty("name")
        private final String name;

        private UpdateName(final String name) {
            this.name = name;
        }

        public static UpdateName with(final String name) {
            return new UpdateName(name);
        }

        public final String getName() {
            return this.name;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof UpdateName)) {
                    result = false;
                } else {
                    final String this$name = this.getName();
                    final String other$name = ((UpdateName) o).getName();
                    if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            int PRIME = 59;
            final String $name = this.getName();
            return PRIME + ($name == null ? 0 : $name.hashCode());
        }

        @Override
        public final String toString() {
            return "Update.Name(name=" + this.getName() + ")";
        }

    }

    /**
     * Same shape as UpdateUsername, written as {"email": ...}.
     */
    public static final class UpdateEmail implements UpdateCommand.UpdateData {

        @JsonProperty("email")
        private final String email;

        private UpdateEmail(final String email) {
            this.email = email;
        }

        public static UpdateEmail with(final String email) {
            return new UpdateEmail(email);
        }

        public final String getEmail() {
            return this.email;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof UpdateEmail)) {
                    result = false;
                } else {
                    final String this$email = this.getEmail();
                    final String other$email = ((UpdateEmail) o).getEmail();
                    if (this$email == null ? other$email != null : !this$email.equals(other$email)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            int PRIME = 59;
            final String $email = this.getEmail();
            return PRIME + ($email == null ? 0 : $email.hashCode());
        }

        @Override
        public final String toString() {
            return "Update.Email(email=" + this.getEmail() + ")";
        }

    }

    /**
     * Same shape as UpdateUsername, written as {"phone": ...}. The string is stored as given, with
     * no format check.
     */
    public static final class UpdatePhone implements UpdateCommand.UpdateData {

        @JsonProperty("phone")
        private final String phone;

        private UpdatePhone(final String phone) {
            this.phone = phone;
        }

        public static UpdatePhone with(final String phone) {
            return new UpdatePhone(phone);
        }

        public final String getPhone() {
            return this.phone;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof UpdatePhone)) {
                    result = false;
                } else {
                    final String this$phone = this.getPhone();
                    final String other$phone = ((UpdatePhone) o).getPhone();
                    if (this$phone == null ? other$phone != null : !this$phone.equals(other$phone)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            int PRIME = 59;
            final String $phone = this.getPhone();
            return PRIME + ($phone == null ? 0 : $phone.hashCode());
        }

        @Override
        public final String toString() {
            return "Update.Phone(phone=" + this.getPhone() + ")";
        }

    }

    /**
     * Same shape as UpdateUsername, but the JSON key is "bitcoin_address" with an underscore while
     * the Java field is camel case.
     */
    public static final class UpdateBitcoinAddress implements UpdateCommand.UpdateData {

        @JsonProperty("bitcoin_address")
        private final String bitcoinAddress;

        private UpdateBitcoinAddress(final String bitcoinAddress) {
            this.bitcoinAddress = bitcoinAddress;
        }

        public static UpdateBitcoinAddress with(final String bitcoinAddress) {
            return new UpdateBitcoinAddress(bitcoinAddress);
        }

        public final String getBitcoinAddress() {
            return this.bitcoinAddress;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof UpdateBitcoinAddress)) {
                    result = false;
                } else {
                    final String this$bitcoinAddress = this.getBitcoinAddress();
                    final String other$bitcoinAddress = ((UpdateBitcoinAddress) o).getBitcoinAddress();
                    // Null-safe as in the other UpdateData classes: two nulls are equal, and one
                    // null against a value is not.
                    if (this$bitcoinAddress == null ? other$bitcoinAddress != null
                            : !this$bitcoinAddress.equals(other$bitcoinAddress)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            int PRIME = 59;
            final String $bitcoinAddress = this.getBitcoinAddress();
            return PRIME + ($bitcoinAddress == null ? 0 : $bitcoinAddress.hashCode());
        }

        @Override
        public final String toString() {
            return "Update.BitcoinAddress(bitcoinAddress=" + this.getBitcoinAddress() + ")";
        }

    }

}
