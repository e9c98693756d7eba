/*
 * Contact extended with the full account and an optional last activity. Equality includes the
 * parent's fields. toString reports the last activity in its Optional form.
 */
package com.ralvera;

import com.ralvera.core.struct.TAccountFull;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TLastActivity;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class ContactWithAccount extends TContactEJ
{
	@JsonProperty("account")
	public TAccountFull account;

	@JsonProperty("last_activity")
	private TLastActivity lastActivity;

	/**
	 * Wraps the field, which may be null, in a Guava Optional that is absent when no last activity
	 * was set.
	 */
	@JsonIgnore
	public final Optional<TLastActivity> getLastActivity() {
		return Optional.fromNullable(lastActivity);
	}

	@Override
	public final String toString() {
		return "TContactEJWithAccount(super=" + super.toString() + ", account=" + account + ", lastActivity="
				+ getLastActivity() + ")";
	}
}
