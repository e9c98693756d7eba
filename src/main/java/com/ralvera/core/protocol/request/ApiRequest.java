package com.ralvera.core.protocol.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Supplier;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import lombok.ToString;

/**
 * This class describes Wiper API server request entity.
 * It should be overriden to add new commands to request.
 * T is the type of result.
 */
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApiRequest<T> implements WiperApiConnection.Request<T> {

    private static final String API_VERSION = "0.8";

    /**
     * Held in an AtomicReference so setObjectMapper can swap the mapper while other threads
     * serialize and parse.
     */
    private static AtomicReference<ObjectMapper> objectMapper = new AtomicReference<>(createDefaultObjectMapper());

    private static final Supplier<String> IDSupplier = new RequestIDGenerator("req");

    /**
     * Fixed per instance; the "req" prefix keeps request IDs apart from the "cmd" IDs of nested
     * commands.
     */
    private final String ID = IDSupplier.get();

    @Override
    @JsonProperty("request_id")
    public String getID() {
        return ID;
    }

    /**
     * Stays null until setResourceID is called, and NON_NULL inclusion then leaves resource_id out
     * of the JSON.
     */
    private String resourceID;

    @JsonProperty("resource_id")
    public String getResourceID() {
        return resourceID;
    }

    /**
     * @return list of commands or null if no commands is set.
     */
    @JsonProperty("commands")
    public abstract Collection<? extends AbstractCommand> getCommands();

    /**
     * Generates JSON from request
     */
    @Override
    public String toJson() throws IOException {
        // Uses whichever mapper is current at call time, so a replaced mapper affects later
        // serializations too.
        return getObjectMapper().writeValueAsString(this);
    }

    /**
     * @return version of API (currently 0.8)
     */
    @Override
    @JsonProperty("version")
    public String getApiVersion() {
        return API_VERSION;
    }

    /**
     * Parse JSON response of the request
     * @param responseData
     *  JSON to parse
     */
    @Override
    public abstract T buildResult(String responseData) throws IOException, WiperApiException;

    @Override
    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * @return whether this request requires an authenticated session.
     */
    @Override
    public boolean needsAuth() {
        // Defaults to true; requests that can be sent before login must override this.
        return true;
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper.get();
    }

    public static void setObjectMapper(ObjectMapper objectMapper) {
        ApiRequest.objectMapper.set(objectMapper);
    }

    /**
     * Enums are written with toString rather than name, and a single JSON value is accepted where
     * a list is expected, such as a lone object for "commands".
     */
    public static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        return mapper;
    }
    
}
