/*
 * Builds the base_state controller's create request from a base state definition given as JSON
 * text. The constructor parses the text into a JsonNode with the request's object mapper and wraps
 * it in a Command, which sends it as scheme. The reply's data is read into Result as a TBaseState.
 */
package com.ralvera.core.protocol.request.basestate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TBaseState;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.Validate;

public class CreateBaseState {

	@EqualsAndHashCode(callSuper = true)
	public static class Result extends CommandResult {
		@Getter
		@JsonProperty("data")
		private TBaseState data;
	}

	private static class Command extends AbstractCommand {

		@JsonProperty("scheme")
		private final JsonNode scheme;

		public Command(JsonNode scheme) {
			// Rejects a null parse result with a NullPointerException, so a Command never holds a
			// missing scheme.
			this.scheme = Validate.notNull(scheme);
		}

		@Override
		public String getType() {
			return "create";
		}

	}

	public static class Request extends SingleCommandRequest<Result> {

		private final Command command;

		public Request(String baseStateDefinition) throws IOException {
			// Parsing happens here, so malformed JSON surfaces as an IOException from the
			// constructor, before anything is sent.
			this.command = new Command(getObjectMapper().readTree(baseStateDefinition));
		}

		@Override
		protected AbstractCommand getCommand() {
			return command;
		}

		@Override
		protected Class<? extends Result> getResultClass() {
			return Result.class;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.base_state;
		}
	}

}
