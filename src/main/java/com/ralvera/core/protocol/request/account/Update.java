/*
 * Builds the account controller's update request, which changes one account field per request. A
 * Request holds an account id and a Command.Data value, either Phone or Name. Its getCommand wraps
 * both in a Command serialized as id plus data, and the reply's data object is read into Result as
 * a TAccountFull.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import com.ralvera.AccountId;
import com.ralvera.core.struct.TAccountFull;

public class Update {

	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class Result extends CommandResult {
		@Getter
		@JsonProperty("data")
		private TAccountFull account;
	}

	@Data
	public static final class Phone implements Command.Data {
		@JsonProperty("phone")
		private final String phone;

		private Phone(String phone) {
			this.phone = phone;
		}

		/**
		 * The constructor is private, so this factory is the only way to create a Phone;
		 * Update.Request(id, Phone.with(p)) sends data as an object with a single phone key.
		 */
		public static Phone with(String phone) {
			return new Phone(phone);
		}
	}

	@Data
	public static final class Name implements Command.Data {
		@JsonProperty("name")
		private final String name;

		private Name(String name) {
			this.name = name;
		}

		public static Name with(String name) {
			return new Name(name);
		}

	}

	@EqualsAndHashCode
	@ToString(callSuper = true)
	public static class Command extends AbstractCommand {
		@JsonProperty("id")
		private AccountId ID;

		/**
		 * The field is typed as the marker interface, so the JSON written here holds whatever
		 * fields the concrete Phone or Name carries, for example a single name key for Name.
		 */
		@JsonProperty("data")
		private Data data;

		@Override
		public String getType() {
			return "update";
		}

		public Command(AccountId ID, Data data) {
			this.ID = ID;
			this.data = data;
		}

		// Marker for the account fields that can be updated
		public static interface Data {
		}
	}

	public static class Request extends SingleCommandRequest<Result> {
		private final AccountId ID;
		private final Command.Data data;

		@Override
		protected AbstractCommand getCommand() {
			return new Command(ID, data);
		}

		@Override
		protected Class<? extends Result> getResultClass() {
			return Result.class;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		public Request(AccountId ID, Command.Data data) {
			this.ID = ID;
			this.data = data;
		}

	}

}
