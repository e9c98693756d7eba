/*
 * Row type for the facebook table, one row per friend keyed by Facebook ID. Each row holds a name,
 * the invited and wiper flags, and a creation Timestamp stored through UDateTimePersister.
 * Equality and hash code use only the Facebook ID. The natural order sorts by name and then by ID,
 * so two rows compare as zero only when both name and ID match. A shared predicate selects friends
 * not yet invited.
 */
package com.ralvera.client.facebook;

import com.ralvera.Timestamp;
import com.google.common.base.Predicate;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.Identifiable;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "facebook")
public class FacebookFriend implements Identifiable<String>, Comparable<FacebookFriend> {

	/**
	 * Shared stateless Guava Predicate, true for friends whose invited flag is false.
	 */
	public static final IsUserNotInvited isUserNotInvited = new IsUserNotInvited();

	@DatabaseField(id = true, columnName = "facebook_id")
	private String facebookID;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "invited")
	private boolean invited;

	@DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class)
	private Timestamp created;

	@DatabaseField(columnName = "wiper")
	private boolean wiperUser;

	/**
	 * A new friend starts neither invited nor marked as a wiper user.
	 */
	public FacebookFriend(String facebookID, String name, Timestamp created) {
		this.facebookID = facebookID;
		this.name = name;
		this.invited = false;
		this.created = created;
		this.wiperUser = false;
	}

	/**
	 * ORMLite needs a no-arg constructor
	 */
	protected FacebookFriend() {
		CodeStyle.noop();
	}

	@Override
	public String getID() {
		return facebookID;
	}

	@Override
	public int compareTo(FacebookFriend o) {
		// Example: "Ann"/"7" sorts before "Bob"/"1". Two "Ann" rows fall back to ID order, so "1"
		// comes before "7".
		int result = getName().compareTo(o.getName());

		if (result == 0) {
			result = getFacebookID().compareTo(o.getFacebookID());
		}

		return result;
	}

	@SuppressWarnings("all")
	public boolean canEqual(final Object other) {
		return other instanceof FacebookFriend;
	}

	@Override
	@SuppressWarnings("all")
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof FacebookFriend)) return false;
		final FacebookFriend other = (FacebookFriend) o;
		if (!other.canEqual((Object) this)) return false;
		final Object this$facebookID = this.getFacebookID();
		final Object other$facebookID = other.getFacebookID();
		if (this$facebookID == null ? other$facebookID != null : !this$facebookID.equals(other$facebookID)) return false;
		return true;
	}

	@SuppressWarnings("all")
	public Timestamp getCreated() {
		return this.created;
	}

	@SuppressWarnings("all")
	public String getFacebookID() {
		return this.facebookID;
	}

	@SuppressWarnings("all")
	public String getName() {
		return this.name;
	}

	@Override
	@SuppressWarnings("all")
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		final Object $facebookID = this.getFacebookID();
		// Hashes the ID alone, matching equals; a null ID hashes to 31.
		result = result * PRIME + ($facebookID == null ? 0 : $facebookID.hashCode());
		return result;
	}

	@SuppressWarnings("all")
	public boolean isInvited() {
		return this.invited;
	}

	@SuppressWarnings("all")
	public boolean isWiperUser() {
		return this.wiperUser;
	}

	@SuppressWarnings("all")
	public void setCreated(final Timestamp created) {
		this.created = created;
	}

	@SuppressWarnings("all")
	public void setInvited(final boolean invited) {
		this.invited = invited;
	}

	@SuppressWarnings("all")
	public void setName(final String name) {
		this.name = name;
	}

	@SuppressWarnings("all")
	public void setWiperUser(final boolean wiperUser) {
		this.wiperUser = wiperUser;
	}

	private static class IsUserNotInvited implements Predicate<FacebookFriend> {
		@Override
		public boolean apply(FacebookFriend input) {
			return !input.isInvited();
		}
	}

}
