/*
 * Reads the response's commands array and keeps only its first element as the result. The list is
 * checked for an index 0 before that element is read.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

public class ListResponse<T> extends ApiResponse<List<T>> {
    @Getter
    private T result;

    @Override
    @JsonProperty("commands")
    public void setCommandResults(final List<T> commandResults) {
        Checks.checkHasIndex(commandResults, 0);
        result = commandResults.get(0);
    }
}
