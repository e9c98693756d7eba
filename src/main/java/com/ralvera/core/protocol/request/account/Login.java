/*
 * Describes the login exchange on the account controller. Request wraps a Command holding the auth
 * type and data plus optional settings, and the reply maps into Result, which carries options,
 * server config, account, organization and a previously requested URL path. Request needs no prior
 * authentication, and through @Delegate it exposes the Command's public accessors and setters, so
 * callers fill the optional fields on the request itself.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TAuthData;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.core.struct.TServerConfig;
import com.ralvera.core.type.TAuthType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Delegate;
import com.ralvera.FullOrganization;
import com.ralvera.UserAccount;

public class Login {

    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result extends CommandResult {
        @JsonProperty(value = "options")
        private List<TFullOption> options;
        @JsonProperty(value = "config")
        private TServerConfig serverConfig;
        @JsonProperty(value = "account")
        private UserAccount account;
        @JsonProperty(value = "organization")
        private FullOrganization organization;
        @JsonProperty(value = "requestedURL")
        private String previouslyRequestedURLPath;
        
    }

    @Data
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static class Command extends AbstractCommand {

        @JsonProperty(value = "auth_type")
        private final TAuthType authType;
        @JsonProperty(value = "auth_data")
        private final TAuthData authData;

        /**
         * This is a primitive, so it is never null and is always written, as false unless set.
         */
        @JsonProperty(value = "remember_me")
        private boolean rememberMe;
        @JsonProperty(value = "client_version")
        private String clientVersion;
        @JsonProperty(value = "gcm_registration_id")
        private String gcmRegistrationID;
        @JsonProperty(value = "locale")
        private String locale;
        @JsonProperty(value = "new_password")
        private String newPassword;

        /**
         * authType and authData are fixed here; the other fields start out null and stay out of
         * the JSON until a setter gives them a value.
         */
        public Command(TAuthType authType, TAuthData authData) {
            super();
            this.authType = authType;
            this.authData = authData;
        }

        @Override
        public String getType() {
            return "login";
        }
    }

    public static class Request extends SingleCommandRequest<Result> {

        @Delegate
        protected Command command;

        public Request(TAuthType authType, TAuthData authData) {
            command = new Command(authType, authData);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        protected Command getCommand() {
            return command;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        public boolean needsAuth() {
            return false;
        }
    }
}
