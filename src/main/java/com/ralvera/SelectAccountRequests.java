/*
 * Builds the select call on the account controller for a collection of account ids.
 * SelectAccountsRequest creates one SelectAccountsCommand in its constructor and forwards getIds,
 * getType, getID and setID to it, so an ID set on the request is the one the command carries. The
 * answer's data is read as a list of TAccount.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TAccount;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collection;
import java.util.List;

/**
 * Account selection requests data
 */
public final class SelectAccountRequests {

	static final class SelectAccountsCommand extends ApiCommand {
		@JsonProperty("ids")
		private final Collection<AccountId> ids;

		public SelectAccountsCommand(final Collection<AccountId> ids) {
			// A null collection is rejected with NullPointerException before copying. The
			// immutable copy keeps later changes to the caller's collection out of the command,
			// and ImmutableList.copyOf also rejects null elements.
			this.ids = ImmutableList.copyOf(Preconditions.checkNotNull(ids));
		}

		public final Collection<AccountId> getIds() {
			return ids;
		}

		@Override
		public final String getType() {
			return "select";
		}
	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class SelectAccountsResult extends CommandResult {
		@JsonProperty("data")
		private List<TAccount> data;

		@Override
		public String toString() {
			// Leaves out the superclass text and prints only the data list.
			return "Select.Result(data=" + getData() + ")";
		}
	}

	public static final class SelectAccountsRequest extends TypedApiRequest<SelectAccountsResult> {
		private final SelectAccountsCommand command;

		public SelectAccountsRequest(Collection<AccountId> ids) {
			this.command = new SelectAccountsCommand(ids);
		}

		@Override
		protected final ApiCommand getCommand() {
			return command;
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		@Override
		public final String getID() {
			return command.getID();
		}

		public final Collection<AccountId> getIds() {
			return command.getIds();
		}

		@Override
		protected final Class<? extends SelectAccountsResult> getResultClass() {
			return SelectAccountsResult.class;
		}

		public final String getType() {
			return command.getType();
		}

		public final void setID(final String ID) {
			command.setID(ID);
		}

	}


}
