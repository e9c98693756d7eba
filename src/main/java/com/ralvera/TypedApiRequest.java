/*
 * Base for requests that send one command and return one typed result. The command list is a
 * singleton holding getCommand, and the response is parsed as a ListResponse whose element type is
 * the subclass's result class. A result carrying errors is handed to onResultContainsErrors, which
 * by default throws WiperApiException.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ralvera.core.connection.WiperApiException;

import java.util.Collection;
import java.util.Collections;

import lombok.SneakyThrows;

/**
 * Request with only one typed command
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TypedApiRequest<Result extends CommandResult> extends ApiRequest<Result> {
    private static final TypeFactory typeFactory = TypeFactory.defaultInstance();

    protected abstract ApiCommand getCommand();

    @Override
    public Collection<? extends ApiCommand> getCommands() {
        return Collections.singletonList(getCommand());
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    @Override
    public Result buildResult(final String jsonResponseIn) throws WiperApiException {
        // Builds the type ListResponse of the result class at run time, because the generic Result
        // is erased and Jackson needs the concrete class to bind the commands array.
        final JavaType listT = typeFactory.constructParametricType(ListResponse.class, getResultClass());
        final ListResponse<Result> result = getObjectMapper().readValue(jsonResponseIn, listT);
        // getResult is the first command result. A subclass can override onResultContainsErrors to
        // return a result instead of throwing.
        return result.getResult().hasNoErrors() ? result.getResult() : onResultContainsErrors(result.getResult());
    }

    @SuppressWarnings("WeakerAccess")
    protected Result onResultContainsErrors(final Result result) throws WiperApiException {
        throw new WiperApiException("Got error result", result.getError(), result.getServerError());
    }

    protected abstract Class<? extends Result> getResultClass();
}
