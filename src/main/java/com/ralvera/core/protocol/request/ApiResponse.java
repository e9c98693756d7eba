package com.ralvera.core.protocol.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.Data;

/**
 * This class describes server response for Wiper API
 * It should be overridden to add new commands that return any data.
 * T is the type of JSON result produced.
 */
@Data
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApiResponse<T> {

    /**
     * Echo of the ID from the request, used to pair a response with what was sent.
     */
    @JsonProperty("request_id")
    private String requestID;

    @JsonProperty("resource_id")
    private String resourceID;

    /**
     * Method defined to handle JSON "commands" result.
     * It should be overriden to parse data and save it.
     */
    @JsonProperty("commands")
    public abstract void setCommandResults(T commandResults) throws JsonProcessingException;

    /**
     * Protected so only Jackson and subclasses fill these fields; Lombok's generated setters are
     * replaced.
     */
    protected void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    protected void setRequestID(String requestID) {
        this.requestID = requestID;
    }

}
