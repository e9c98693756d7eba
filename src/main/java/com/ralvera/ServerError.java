package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public final class ServerError {
    /**
     * Shared instance with all fields null; isEmpty is true for it.
     */
    public static final ServerError EMPTY = new ServerError();

    @JsonProperty("catch_data")
    private String catchData;

    @JsonProperty("request_body")
    private String requestBody;

    @JsonProperty("stacktrace")
    private String stacktrace;

    /**
     * True only when all three texts are null or empty; a single filled field makes the error
     * non-empty.
     */
    public final boolean isEmpty() {
        return StringUtils2.isNullOrEmpty(this.stacktrace) &&
                StringUtils2.isNullOrEmpty(this.requestBody) &&
                StringUtils2.isNullOrEmpty(this.catchData);
    }

    @Override
    public String toString() {
        // An empty error prints as the empty string so it can be appended to messages
        // unconditionally.
        return isEmpty() ? "" : "Server error:\n\tRequest body: " + requestBody + "\n\tCaught: " + catchData
                + "\n\tStacktrace:\n " + stacktrace;
    }
}
