package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import com.google.common.base.Function;

/**
 * Holder for the account "exists" request types: the command sent per batch of users, the merged
 * result, the request that splits users into batches and the per-user response.
 */
public final class ExistsCommands {

	/**
	 * Null fields are left out of the JSON, so a command built without a SIM country sends no
	 * "sim_country" key.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static final class ExistsCommand extends ApiCommand {
		@JsonProperty
		private final List<UserIdentifier> users;
		@JsonProperty("sim_country")
		private final String simCountry;

		/**
		 * The list is kept as given, not copied, so changes to it by the caller after construction
		 * show up in what gets serialized.
		 */
		public ExistsCommand(final List<UserIdentifier> users, final String simCountry) {
			this.users = users;
			this.simCountry = simCountry;
		}

		@Override
		public final String getType() {
			return "exists";
		}

		@Getter
		@EqualsAndHashCode(callSuper = true)
		public static final class ExistsCommandResult extends CommandResult {
			@JsonProperty
			private List<AccountResponse> data;

			/**
			 * Starts as an empty list, so a reply without "data" gives an empty list instead of
			 * null.
			 */
			public ExistsCommandResult() {
				this.data = new ArrayList<AccountResponse>();
			}

			@Override
			public final String toString() {
				return "Exists.Command.Result(super=" + super.toString() + ", data=" + getData() + ")";
			}
		}
	}

	/**
	 * Merges the per-batch replies into one flat list whose order matches the order of the
	 * requested users.
	 */
	public static class ExistsResult extends ApiResponse<List<ExistsCommand.ExistsCommandResult>> {
		final private List<AccountResponse> data;

		private Map<UserIdentifier, AccountResponse> dataMap;

		/**
		 * Until buildMap runs, the map is an immutable empty map, so getDataMap never returns
		 * null.
		 */
		public ExistsResult() {
			this.data = new ArrayList<AccountResponse>();
			this.dataMap = Collections.emptyMap();
		}

		/**
		 * Build map for faster search based on request data (results are matched to users by position)
		 * @return self
		 */
		private ExistsResult buildMap(final List<UserIdentifier> users) {
			// Pairing is by index only: the i-th response goes to the i-th user. If data has fewer
			// entries than users, data.get throws; extra entries are ignored. A user listed twice
			// keeps the later response.
			final int size = users.size();
			dataMap = Maps.newHashMapWithExpectedSize(size);
			for (int i = 0; i < size; i++) {
				dataMap.put(users.get(i), data.get(i));
			}
			return this;
		}
		
		public List<AccountResponse> getData() {
			return data;
		}

		/**
		 * @return map for faster search based on request data (results are matched to users by position)
		 */
		public Map<UserIdentifier, AccountResponse> getDataMap() {
			return dataMap;
		}

		/**
		 * Batch results are appended in the order given, so that order must match the order of the
		 * batches for positional pairing to hold.
		 */
		@Override
		public void setCommandResults(final List<ExistsCommand.ExistsCommandResult> results) {
			for (ExistsCommand.ExistsCommandResult result : results) {
				data.addAll(result.data);
			}
		}
	}

	public static final class ExistsRequest extends ApiRequest<ExistsResult> {
		private static final int PARTITION_SIZE = 256;
		
		private final List<UserIdentifier> users;

		private final Optional<String> simCountry;

		public ExistsRequest(final List<UserIdentifier> users, final Optional<String> simCountry) {
			this.users = users;
			this.simCountry = simCountry;
		}

		@Override
		public ExistsResult buildResult(final String resultString) throws WiperApiException {
			// The map can only be built here, since the response alone does not say which user
			// each entry belongs to.
			try {
				return this.getObjectMapper().readValue(resultString, ExistsResult.class).buildMap(users);
			} catch (java.io.IOException e) {
				throw new WiperApiException("Unreadable exists answer: " + e.getMessage());
			}
		}

		@Override
		public final Collection<? extends ApiCommand> getCommands() {
			Checks.checkNotNull(users);
			// Splits the users into consecutive batches, one command each. Batch order must match
			// the user order so that buildMap pairs results correctly.
			return Lists.transform(Lists.partition(users, PARTITION_SIZE), ExistsCommandFactory.of(simCountry));
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}
	}

	/**
	 * Simple factory for ExistsCommand from partition of users and simCountry
	 */
	static final class ExistsCommandFactory implements Function<List<UserIdentifier>, ExistsCommand> {
		private final Optional<String> simCountry;

		private ExistsCommandFactory(final Optional<String> simCountry) {
			this.simCountry = simCountry;
		}

		public static ExistsCommandFactory of(final Optional<String> simCountry) {
			return new ExistsCommandFactory(simCountry);
		}

		@Override
		public final ExistsCommand apply(final List<UserIdentifier> users) {
			// An absent SIM country becomes null, which NON_NULL then drops from the JSON.
			return new ExistsCommand(users, simCountry.orNull());
		}
	}

	/**
	 * Each entry carries either an account or an error. The error takes precedence in getAccount.
	 */
	public static final class AccountResponse {
		@JsonProperty
		private UserAccount account;

		@JsonProperty
		private ApiError error;

		/**
		 * @return Account object
		 * @throws WiperApiException
		 *            Exception with ApiError inside when there are error in response for this account. Can be checked with
		 *            {@link #isError()} method
		 */
		final public UserAccount getAccount() throws WiperApiException {
			// When an error is present, the account is never returned, even if one was also sent.
			if (null != error) {
				throw new WiperApiException("", error);
			} else {
				return account;
			}
		}

		/**
		 * @return Account object or absent if was an error instead. Can be checked for error with {@link #isError()} method
		 */
		final public Optional<UserAccount> getAccountOption() {
			// This does not check the error, so absent means either an error or a reply with no
			// account.
			return Optional.fromNullable(account);
		}

		/**
		 * @return true if there were an error for that exist.
		 */
		final public boolean isError() {
			return null != error;
		}
	}
}
