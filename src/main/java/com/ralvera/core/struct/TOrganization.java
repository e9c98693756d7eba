/*
 * Jackson-mapped organization record, with Lombok @Data generating accessors, equals, hashCode and
 * toString; JSON keys differ from field names, e.g. "favicon" fills iconID.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

import lombok.Data;
import com.ralvera.FlakeId;

@Data
public class TOrganization {
	@JsonProperty("id") private FlakeId ID;
	@JsonProperty("name") private String name;
	@JsonProperty("domains") private List<String> domains;
	@JsonProperty("is_trackable") private boolean trackable;
	@JsonProperty("avatar") private FlakeId avatarID;
	@JsonProperty("favicon") private FlakeId iconID;

	
}
