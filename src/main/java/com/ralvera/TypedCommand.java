/*
 * A command that also names the controller that serves it and the result class its reply parses
 * into. CommandBackedRequest reads both to build a complete request from the command alone.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ralvera.core.connection.WiperApiConnection;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TypedCommand<T extends CommandResult> extends ApiCommand {
    public abstract WiperApiConnection.Controller getController();
    public abstract Class<? extends T> getResultClass();
}
