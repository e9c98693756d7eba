/*
 * Fetches two sets of strings, languages and country codes, from the movie controller. The one
 * shared request wraps a GetPredicatesSettingsRequest, which is itself the parameterless command
 * with type get_predicates_settings. The reply's data object is read into PredicatesSettingsData,
 * and GetPredicatesSettingsResult forwards its getters and setters to that object.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Set;

public final class GetPredicatesSettings
{
	/**
	 * This request is built once at class load and shared by every caller; the command it wraps
	 * holds no per-call state.
	 */
	public static final WiperApiConnection.Request<GetPredicatesSettingsResult> request = CommandBackedRequest.of(
		new GetPredicatesSettingsRequest());


	private GetPredicatesSettings()
	{
		// The holder is not meant to be instantiated, so construction always throws.
		throw Exceptions.unsupported("STUB!");
	}


	@Data
	@EqualsAndHashCode
	static final class PredicatesSettingsData
	{
		@JsonProperty("languages")
		private Set<String> languages;
		@JsonProperty("country_codes")
		private Set<String> countryCodes;


		public PredicatesSettingsData() {}

		@Override
		public final String toString()
		{
			return "GetPredicatesSettings.Data(languages=" + getLanguages() + ", countryCodes=" + getCountryCodes()
				+ ")";
		}
	}


	@EqualsAndHashCode(callSuper = true)
	public static class GetPredicatesSettingsResult extends CommandResult
	{
		@JsonProperty("data")
		private PredicatesSettingsData data;


		/**
		 * Every accessor here delegates to data, so each one throws NullPointerException when the
		 * reply had no data object.
		 */
		public Set<String> getLanguages()
		{
			return this.data.getLanguages();
		}

		public void setLanguages(Set<String> languages)
		{
			this.data.setLanguages(languages);
		}

		public Set<String> getCountryCodes()
		{
			return this.data.getCountryCodes();
		}

		public void setCountryCodes(Set<String> countryCodes)
		{
			this.data.setCountryCodes(countryCodes);
		}
	}

	static final class GetPredicatesSettingsRequest extends TypedCommand<GetPredicatesSettingsResult>
	{
		private GetPredicatesSettingsRequest() {}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}

		@Override
		public final Class<? extends GetPredicatesSettingsResult> getResultClass()
		{
			return GetPredicatesSettingsResult.class;
		}

		@Override
		public final String getType()
		{
			return "get_predicates_settings";
		}
	}
}
