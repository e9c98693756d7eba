/*
 * Holds an organization as exchanged in JSON: its FlakeId, name, domain list, trackable flag, and
 * the FlakeIds of its avatar and favicon. equals and hashCode cover all six fields, and canEqual
 * lets a subclass refuse equality.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Organization {
	@JsonProperty("id") private FlakeId ID;
	@JsonProperty("name") private String name;
	@JsonProperty("domains") private List<String> domains;
	@JsonProperty("is_trackable") private boolean trackable;

	@JsonProperty("avatar") private FlakeId avatarID;
	@JsonProperty("favicon") private FlakeId iconID;

	/**
	 * Checked on the other object inside equals, so a subclass overriding it keeps equality
	 * symmetric.
	 */
	protected boolean canEqual(Object o) {
		return o instanceof Organization;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Organization)) return false;
		Organization other = (Organization) o;
		if (!other.canEqual(this)) return false;
		if (ID == null ? other.ID != null : !ID.equals(other.ID)) return false;
		if (name == null ? other.name != null : !name.equals(other.name)) return false;
		if (domains == null ? other.domains != null : !domains.equals(other.domains)) return false;
		if (trackable != other.trackable) return false;
		if (avatarID == null ? other.avatarID != null : !avatarID.equals(other.avatarID)) return false;
		return iconID == null ? other.iconID == null : iconID.equals(other.iconID);
	}

	@Override
	public int hashCode() {
		int result = 59 + (ID == null ? 0 : ID.hashCode());
		result = result * 59 + (name == null ? 0 : name.hashCode());
		result = result * 59 + (domains == null ? 0 : domains.hashCode());
		// A true flag contributes 79 and false contributes 97. Each field's contribution is folded
		// into the running result with 59 as the multiplier.
		result = result * 59 + (trackable ? 79 : 97);
		result = result * 59 + (avatarID == null ? 0 : avatarID.hashCode());
		return result * 59 + (iconID == null ? 0 : iconID.hashCode());
	}

	@Override
	public String toString() {
		return "TOrganization(ID=" + ID + ", name=" + name + ", domains=" + domains + ", trackable=" + trackable
				+ ", avatarID=" + avatarID + ", iconID=" + iconID + ")";
	}
}
