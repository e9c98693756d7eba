package com.ralvera.android.app.gcm.parser;

/**
 * A push payload whose field could not be read.
 */
public class GCMPayloadParseException extends Exception {
    public final String field;

    public GCMPayloadParseException(String field, String message) {
        super(message);
        this.field = field;
    }

    public GCMPayloadParseException(String field, String message, Throwable cause) {
        super(message, cause);
        this.field = field;
    }
}
