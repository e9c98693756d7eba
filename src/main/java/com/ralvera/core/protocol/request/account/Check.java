/*
 * Builds account "check" requests that ask whether a username, email or phone is already in use,
 * and models the reply. Each static factory wraps a CheckRequest, serialized as its field and
 * value, in a CommandBackedRequest routed to the account controller with type "check". The reply
 * is read into CheckResult, whose accessors delegate to a nested CheckData mapped from the
 * "exists" and "suggestions" JSON keys.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.CommandBackedRequest;
import com.ralvera.CommandResult;
import com.ralvera.Exceptions;
import com.ralvera.TypedCommand;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.List;

public final class Check {

    /**
     * Throws on any call, reflection included, so no instance of this holder can be built and only
     * the static factories are usable.
     */
    private Check() {
        throw Exceptions.unsupported("STUB!");
    }

    public static WiperApiConnection.Request<CheckResult> email(String email) {
        return new CommandBackedRequest<>(new CheckRequest(Field.email, email));
    }

    public static WiperApiConnection.Request<CheckResult> phone(String phone) {
        return new CommandBackedRequest<>(new CheckRequest(Field.phone, phone));
    }

    public static WiperApiConnection.Request<CheckResult> username(String username) {
        return new CommandBackedRequest<>(new CheckRequest(Field.username, username));
    }

    public enum Field {
        /**
         * The constant names go out as the serialized field value, so renaming one changes what
         * the server receives.
         */
        username, email, phone
    }

    public static final class CheckRequest extends TypedCommand<CheckResult> {
        @JsonProperty private final Field field;
        @JsonProperty private final String value;

        public CheckRequest(Field field, String value) {
            this.field = field;
            this.value = value;
        }

        @Override public final Class<? extends CheckResult> getResultClass() {
            return CheckResult.class;
        }
        @Override public final String getType() {
            return "check";
        }
        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }
    }

    @EqualsAndHashCode(callSuper = true)
    public static class CheckResult extends CommandResult {
        /**
         * Starts as an empty CheckData so the delegating accessors work even when the reply omits
         * "data".
         */
        @JsonProperty private CheckData data = new CheckData();

        public boolean isAlreadyInUse() {
            return data.isAlreadyInUse();
        }

        public List<String> getSuggestions() {
            return data.getSuggestions();
        }

        public void setAlreadyInUse(boolean alreadyInUse) {
            data.setAlreadyInUse(alreadyInUse);
        }

        public void setSuggestions(List<String> suggestions) {
            data.setSuggestions(suggestions);
        }

        @Override
        public String toString() {
            return "Check.Result(super=" + super.toString() + ", data=" + data + ")";
        }
    }

    @Data
    public static final class CheckData {
        @JsonProperty("exists") private boolean alreadyInUse;
        /**
         * Defaults to an empty list so getSuggestions does not return null when the key is absent
         * from the reply.
         */
        @JsonProperty("suggestions") private List<String> suggestions = Collections.emptyList();

        @Override
        public final String toString() {
            return "Check.Data(alreadyInUse=" + isAlreadyInUse() + ", suggestions=" + getSuggestions() + ")";
        }
    }

}
