/*
 * Builds a get_options call on the account controller. The option names go out under the JSON name
 * options, and the answer's data list is read back as TFullOption values.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TFullOption;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Arrays;
import java.util.List;

public final class OptionsRequests {
	private OptionsRequests() {
	}

	public static GetOptionsRequest of(final String... optionNames) {
		// Arrays.asList keeps the varargs array as a fixed-size list. For example, of("a", "b")
		// yields a request for the two names a and b, and a call with no arguments gives an empty
		// list.
		return new GetOptionsRequest(Arrays.asList(optionNames));
	}


	public static final class GetOptionsRequest extends TypedApiRequest<GetOptionsResult> {
		private final List<String> optionNames;

		public GetOptionsRequest(final List<String> optionNames) {
			this.optionNames = optionNames;
		}

		@Override
		protected final ApiCommand getCommand() {
			// A new command is made on every call, and each one wraps the same list held by the
			// request.
			return new GetOptionsCommand(optionNames);
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		@Override
		protected final Class<GetOptionsResult> getResultClass() {
			return GetOptionsResult.class;
		}
	}

	public static final class GetOptionsCommand extends ApiCommand {
		@JsonProperty("options")
		private final List<String> optionNames;

		public GetOptionsCommand(final List<String> optionNames) {
			this.optionNames = optionNames;
		}

		@Override
		public final String getType() {
			return "get_options";
		}
	}

	@Getter
	@EqualsAndHashCode(callSuper = true)
	public static class GetOptionsResult extends CommandResult {
		@JsonProperty("data")
		private List<TFullOption> options;
	}
}
