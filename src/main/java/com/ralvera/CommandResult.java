/*
 * Holds the fields common to every command result parsed from a response: the command's identifier
 * and type, an optional error list, and server error fields unwrapped from the same JSON object.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter(AccessLevel.PROTECTED)
public class CommandResult {
    private static final List<ApiError> NO_ERRORS = Collections.emptyList();

    @JsonProperty("request_id")
    private String ID;

    @JsonProperty("type")
    private String type;

    @JsonProperty("errors")
    private List<ApiError> errors;

    /**
     * JsonUnwrapped reads the server error from properties at the result's own level. The field
     * starts as ServerError.EMPTY rather than null.
     */
    @JsonUnwrapped
    private ServerError serverError = ServerError.EMPTY;

    public final ApiError getError() {
        // Only the first error is returned, or null when the list is empty or absent.
        return hasErrors() ? getErrors().get(0) : null;
    }

    public List<ApiError> getErrors() {
        // A missing errors field reads as an empty list, and a present one is wrapped read-only so
        // callers cannot change it.
        return errors == null ? NO_ERRORS : Collections.unmodifiableList(errors);
    }

    /**
     * Command identity
     */
    public String getID() {
        return ID;
    }

    public ServerError getServerError() {
        return serverError;
    }

    /**
     * Command type
     */
    public String getType() {
        return type;
    }

    public final boolean hasErrors() {
        return getErrors() != null && !getErrors().isEmpty();
    }

    public final boolean hasNoErrors() {
        return !hasErrors();
    }
}
