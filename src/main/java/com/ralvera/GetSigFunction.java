/*
 * Defines an API request that sends a command of type "sigfunc" to the youtube controller, along
 * with the type its reply is read into. The request names GetSigFunctionResult as its result
 * class. The result's signature function string comes from the reply's JSON "data" field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

import lombok.Data;
import lombok.EqualsAndHashCode;

public final class GetSigFunction {

	public static final class GetSigFunctionCommand extends TypedApiRequest<GetSigFunctionResult> {
		private final SigFunctionType command = new SigFunctionType();

		@Override
		public SigFunctionType getCommand( ) {
			return command;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.youtube;
		}

		@Override
		protected Class<? extends GetSigFunctionResult> getResultClass( ) {
			return GetSigFunctionResult.class;
		}

	}

	public static final class SigFunctionType extends ApiCommand {
		@Override
		public String getType() {
			return "sigfunc";
		}
	}

	@Data
	@EqualsAndHashCode(callSuper=true)
	public static class GetSigFunctionResult extends CommandResult {
		/**
		 * Bound to the JSON key "data" rather than to a key matching the field name.
		 */
		@JsonProperty("data")
		private String signatureFunction;

		@Override
		public String toString() {
			return "GetSigFunction.Result(signatureFunction=" + getSignatureFunction() + ")";
		}
	}
}
