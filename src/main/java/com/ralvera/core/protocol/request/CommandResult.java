package com.ralvera.core.protocol.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.ralvera.core.struct.TError;
import com.ralvera.core.struct.TServerError;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * Represents nested model (as a base class) in Wiper API response
 * "commands": [
 *   {
 *     "errors": [
 *        {"code":10, "message":""}
 *      ],
 *     "type": "user_info"
 *   }
 * ]
 * Implementations should override deserialization for inner fields that correspond to a type.
 */
@Data
@Setter(AccessLevel.PROTECTED)
public class CommandResult {

    /**
     * Shared empty list returned when the server sent no errors, so callers never see null.
     */
    private static final List<TError> NO_ERRORS = Collections.emptyList();

    @JsonProperty("request_id")
    private String ID;

    @JsonProperty("type")
    private String type;

    @JsonProperty("errors")
    private List<TError> errors;

    /**
     * Defaults to TServerError.NO_ERROR.
     */
    @JsonUnwrapped
    private TServerError serverError = TServerError.NO_ERROR;

    /**
     * A missing errors field and an empty list both count as no errors.
     */
    public final boolean hasErrors() {
        List<TError> errors = getErrors();
        return errors != null && !errors.isEmpty();
    }

    public final boolean hasNoErrors() {
        return !hasErrors();
    }

    /**
     * @return first error code from list or null if no errors found
     */
    public final TError getError() {
        // Returns only the first error; any further ones are reachable through getErrors.
        return hasErrors() ? this.getErrors().get(0) : null;
    }

    public List<TError> getErrors() {
        // Returns a read-only view, so callers cannot change the stored errors.
        return (errors == null) ? NO_ERRORS : Collections.unmodifiableList(errors);
    }

}
