package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Setters are protected so Jackson can fill them but callers cannot change a parsed response.
 */
@Getter
@Setter(AccessLevel.PROTECTED)
@EqualsAndHashCode
@ToString
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApiResponse<T> {
    @JsonProperty("request_id")
    private String requestID;

    @JsonProperty("resource")
    private String resourceID;

    /**
     * Bind command results to it's request
     *
     * @param commandResults - parsed 'commands' field from incoming Wiper API JSON object
     */
    @JsonProperty("commands")
    public abstract void setCommandResults(T commandResults); // In typed response will be a list of results
}
