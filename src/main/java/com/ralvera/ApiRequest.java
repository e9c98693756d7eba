/*
 * Base for outgoing requests, which serialize themselves to JSON with the API version, their
 * commands, their identifier and an optional resource, leaving out null fields. Subclasses supply
 * the commands and the parsing of the response text. Getter auto-detection is off, so only getters
 * annotated with JsonProperty are written.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;

import java.util.Collection;

import lombok.SneakyThrows;
import com.google.common.base.Supplier;

/**
 * Base API request
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class ApiRequest<T> implements WiperApiConnection.Request<T> {
    public static final String API_VERSION = "2.1";

    public static ObjectMapper getObjectMapper() {
        return JacksonMapperHolder.getMapper();
    }

    /**
     * Shared by every request instance; the "req" prefix keeps request identifiers distinct from
     * the "cmd" ones given to commands.
     */
    private static final Supplier<String> IDSupplier = new IdGenerator("req");

    private final String ID;
    /**
     * Stays null until setResourceID is called, and the NON_NULL rule then omits the resource
     * field from the JSON entirely.
     */
    private String resourceID;

    public ApiRequest() {
        this.ID = IDSupplier.get();
    }

    @Override
    public abstract T buildResult(String jsonResponseIn) throws WiperApiException;

    @JsonProperty("version")
    public String getApiVersion() {
        return API_VERSION;
    }

    /**
     * Commands that will be performed
     */
    @JsonProperty("commands")
    public abstract Collection<? extends ApiCommand> getCommands();

    /**
     * Request identity
     */
    @JsonProperty("request_id")
    public String getID() {
        return ID;
    }

    @JsonProperty("resource")
    public String getResourceID() {
        return resourceID;
    }

    @Override
    public boolean needsAuth() {
        // Authentication is required by default; the delete request overrides this to return
        // false.
        return true;
    }

    @Override
    public void setResourceID(final String resourceID) {
        this.resourceID = resourceID;
    }

    /** Will not include null elements */
    @SneakyThrows
    @Override
    public String toJson() {
        // SneakyThrows lets Jackson's checked JsonProcessingException propagate without being
        // declared on toJson.
        return getObjectMapper().writeValueAsString(this);
    }

    @Override
    public String toString() {
        return "ApiRequest(" + "ID=" + getID() + ", resourceID=" + getResourceID() + ")";
    }
}
