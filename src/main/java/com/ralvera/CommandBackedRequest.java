/*
 * Turns a single TypedCommand into a sendable request. The command supplies the controller and the
 * result class, while TypedApiRequest handles serialization and response parsing.
 */
package com.ralvera;

import com.ralvera.core.connection.WiperApiConnection;

/**
 * Most typical request - contains only one command
 */
public final class CommandBackedRequest<T extends CommandResult> extends TypedApiRequest<T> {
    private final TypedCommand<T> command;

    public CommandBackedRequest(final TypedCommand<T> command) {
        this.command = command;
    }

    /**
     * Factory that returns the wrapped command typed as the connection's Request interface.
     */
    public static <T extends CommandResult> WiperApiConnection.Request<T> of(final TypedCommand<T> typedCommand) {
        return new CommandBackedRequest<>(typedCommand);
    }

    @Override
    protected ApiCommand getCommand() {
        return command;
    }

    @Override
    public WiperApiConnection.Controller getController() {
        return command.getController();
    }

    @Override
    protected Class<? extends T> getResultClass() {
        return command.getResultClass();
    }
}
