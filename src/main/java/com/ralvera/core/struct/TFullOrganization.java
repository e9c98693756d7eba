/*
 * Organization extended with the account IDs of its admins, read from the admins JSON field;
 * equality also covers the superclass fields.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import com.ralvera.AccountId;

@Data
@EqualsAndHashCode(callSuper=true)
public class TFullOrganization extends TOrganization {
	
	@JsonProperty("admins")
	private List<AccountId> admins;

}
