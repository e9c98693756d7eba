/*
 * Builds an account-controller request that asks for named options. of or the Request constructor
 * captures the names, and getCommand wraps them in a Command whose type is "get_options", with the
 * names under the "options" key. The reply maps into Result, whose "options" key becomes a list of
 * TFullOption.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.utils.CodeStyle;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

public final class GetOptions {

    private GetOptions() {
        CodeStyle.noop();
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array. Calling of() with no
     * names gives an empty list, and later changes to an array passed in by the caller show
     * through.
     */
    public static Request of(String... optionNames) {
        return new Request(Arrays.asList(optionNames));
    }

    public static class Request extends SingleCommandRequest<Result> {

        private final List<String> optionNames;
        
        public Request(List<String> optionNames) {
            super();
            this.optionNames = optionNames;
        }

        @Override
        protected AbstractCommand getCommand() {
            // Each call builds a fresh Command from the same list, so nothing set on an earlier
            // command carries over.
            return new Command(optionNames);
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        protected Class<Result> getResultClass() {
            return Result.class;
        }

    }

    public static class Command extends AbstractCommand {

        @JsonProperty("options")
        private final List<String> optionNames;

        @Override
        public String getType() {
            return "get_options";
        }
        
        public Command(List<String> optionNames) {
            super();
            this.optionNames = optionNames;
        }
        
    }
    
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        
        @JsonProperty(value = "options")
        private List<TFullOption> options;

        public List<TFullOption> getOptions() {
            return options;
        }
        
    }

}
