/*
 * Organization extended with a JSON list of admin account ids. Equality includes the parent's
 * fields, but toString shows only the admins.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;

import java.util.List;

@EqualsAndHashCode(callSuper = true)
public final class FullOrganization extends Organization
{
	@JsonProperty
	private List<AccountId> admins;

	@Override
	public final String toString() {
		return "TFullOrganization(admins=" + admins + ")";
	}
}
