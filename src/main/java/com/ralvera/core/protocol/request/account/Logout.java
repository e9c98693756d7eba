/*
 * Builds a "logout" command for the account controller with no payload fields of its own. It is
 * sent without requiring authentication, and the reply is read as a plain CommandResult.
 */
package com.ralvera.core.protocol.request.account;

import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

public class Logout {

    public static class Request extends SingleCommandRequest<CommandResult> {

        @Override
        protected AbstractCommand getCommand() {
            // Each call creates a new Command, so no state is kept between calls.
            return new Command();
        }

        @Override
        protected Class<? extends CommandResult> getResultClass() {
            return CommandResult.class;
        }

        @Override
        public boolean needsAuth() {
            return false;
        }
        
        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }
    }

    private static class Command extends AbstractCommand {

        @Override
        public String getType() {
            return "logout";
        }

    }
}
