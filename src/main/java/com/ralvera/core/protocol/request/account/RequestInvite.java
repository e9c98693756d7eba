/*
 * Asks the account controller, without authentication, to request an invite for the given email
 * and phone, tagged with an operating system and a locale. Request stores the inputs and on each
 * getCommand builds a Command whose null fields are left out of the JSON. The reply maps into an
 * empty Result subclass.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.nimbusds.langtag.LangTag;

import org.apache.commons.lang3.ObjectUtils;

public class RequestInvite {

    public static class Result extends CommandResult {
    }

    /**
     * NON_NULL drops any null field, so a request with only a phone sends no "email" key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class Command extends AbstractCommand {

        public static final String DEFAULT_OS = "Android";

        @JsonProperty(value = "email")
        private final String email;
        @JsonProperty(value = "phone")
        private final String phone;
        @JsonProperty(value = "os")
        private final String os;
        @JsonProperty(value = "locale")
        private final String locale;

        public Command(String email, String phone, String locale) {
            // Request uses this constructor, so os is always DEFAULT_OS in the commands it builds.
            this(email, phone, DEFAULT_OS, locale);
        }

        public Command(String email, String phone, String os, String locale) {
            this.email = email;
            this.phone = phone;
            this.os = os;
            this.locale = locale;
        }

        @Override
        public String getType() {
            return "request_invite";
        }
    }

    public static class Request extends SingleCommandRequest<Result> {

        private final String email;
        private final String phone;
        private final LangTag locale;

        @Override
        protected AbstractCommand getCommand() {
            // ObjectUtils.toString with a null default turns a missing locale into null, which
            // NON_NULL then omits; otherwise the LangTag's string form is sent.
            return new Command(email, phone, ObjectUtils.toString(locale, null));
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        public boolean needsAuth() {
            return false;
        }
        
        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        public Request(String email, String phone, LangTag locale) {
            super();
            this.email = email;
            this.phone = phone;
            this.locale = locale;
        }
    }


}
