/*
 * Base for requests that send exactly one command and expect one result. getCommands wraps the
 * subclass's command in a one-element list for serialization, and buildResult parses the response
 * as a SingleCommandResponse of the subclass's result class. A result with errors is passed to
 * onResultContainsErrors, which throws by default; a subclass can override it to accept known
 * errors instead.
 */
package com.ralvera.core.protocol.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ralvera.core.connection.WiperApiException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * This class defines atomic API Request that should execute one functionality.
 *
 * @param <Result> type of the single command result
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class SingleCommandRequest<Result extends CommandResult> extends ApiRequest<Result> {

    private static final TypeFactory typeFactory = TypeFactory.defaultInstance();

    @Override
    public Collection<? extends AbstractCommand> getCommands() {
        return Collections.singletonList(this.getCommand());
    }

    @Override
    public Result buildResult(String responseData) throws IOException, WiperApiException {
        // Jackson needs the concrete result class at runtime because Result is erased, so this
        // builds the type SingleCommandResponse of getResultClass().
        JavaType resultType = typeFactory
                .constructParametricType(SingleCommandResponse.class, getResultClass());

        SingleCommandResponse<Result> response = getObjectMapper()
                .readValue(responseData, resultType);
        Result result = response.getResult();
        if (!result.hasNoErrors()) {
            result = onResultContainsErrors(result);
        }
        return result;
    }

    protected Result onResultContainsErrors(Result result) throws WiperApiException {
        throw new WiperApiException("Got error result", result.getError(), result.getServerError());
    }

    protected abstract AbstractCommand getCommand();

    protected abstract Class<? extends Result> getResultClass();

}
