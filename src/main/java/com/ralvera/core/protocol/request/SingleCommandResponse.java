package com.ralvera.core.protocol.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.Validate;

/**
 * This class contains a single result of a command which is result of a single command Request.
 * So this response is <code>SingleCommandResponse<TResult> extends ApiResponse<List<TResult>></code>
 *
 * @param <T> Command result type.
 */
public class SingleCommandResponse <T> extends ApiResponse<List<T>> {

    @Getter
    private T result;

    @Override
    @JsonProperty("commands")
    public void setCommandResults(List<T> commandResults) {
        // Throws if the server returned an empty or null commands list; any entries after the
        // first are ignored.
        Validate.validIndex(commandResults, 0);
        this.result = commandResults.get(0);
    }

}
