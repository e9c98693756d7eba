/*
 * Sends an Options value to the account controller. The to factory wraps it in a
 * SetOptionsRequest, whose getCommand builds a fresh "set_options" command on each call with the
 * options under the "options" key. The reply is parsed as a plain CommandResult with no payload
 * field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

public final class SetOptionsCommands {

    /**
     * Private, so the class serves only to hold the to factory and the nested types.
     */
    private SetOptionsCommands() {
    }

    public static SetOptionsRequest to(final Options options) {
        return new SetOptionsRequest(options);
    }

    public static final class SetOptionsCommand extends ApiCommand {

        @JsonProperty("options")
        private final Options options;

        public SetOptionsCommand(final Options options) {
            this.options = options;
        }

        @Override
        public final String getType() {
            return "set_options";
        }

    }

    public static final class SetOptionsRequest extends TypedApiRequest<CommandResult> {

        private final Options options;

        public SetOptionsRequest(final Options options) {
            this.options = options;
        }

        @Override
        protected final ApiCommand getCommand() {
            return new SetOptionsCommand(options);
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        protected final Class<CommandResult> getResultClass() {
            return CommandResult.class;
        }

    }

}
