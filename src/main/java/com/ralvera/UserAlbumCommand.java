/*
 * Shared base for album item commands: every subclass goes to the user_album controller and is
 * parsed into a plain CommandResult.
 */
package com.ralvera;

import com.ralvera.core.connection.WiperApiConnection.Controller;

public abstract class UserAlbumCommand extends TypedCommand<CommandResult> {
    @Override public Controller getController() {
        return Controller.user_album;
    }

    @Override public Class<? extends CommandResult> getResultClass() {
        return CommandResult.class;
    }
}
