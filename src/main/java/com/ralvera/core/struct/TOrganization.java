package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.type.UFlakeID;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode; JSON keys map to fields by the annotated names,
 * not the Java field names.
 */
@Data
public class TOrganization {
	@JsonProperty("id") private UFlakeID ID;
	@JsonProperty("name") private String name;
	@JsonProperty("domains") private List<String> domains;
	@JsonProperty("is_trackable") private boolean trackable;
	@JsonProperty("avatar") private UFlakeID avatarID;
	@JsonProperty("favicon") private UFlakeID iconID;

	
}
