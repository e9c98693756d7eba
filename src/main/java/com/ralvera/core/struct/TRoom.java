/*
 * A room record mapped both to a database table through ORMLite annotations and to JSON.
 * Membership lives in one map from account to Role. Owner, admins and members are sorted snapshots
 * drawn from that map, and their setters rewrite its entries instead of keeping separate lists.
 * mergeUpdate folds a partial update into this room: scalar fields go through MergeUtils, the
 * avatar is taken only when flagged as changed, roles only when the update carries users, and
 * accounts listed for deletion are removed last. Lombok bases equality and hash on ID alone.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.ralvera.AccountId;
import com.ralvera.ArrayUtils;
import com.ralvera.CollectionUtils;
import com.ralvera.FlakeId;
import com.ralvera.MergeUtils;
import com.ralvera.Timestamp;
import com.ralvera.core.db.persister.RoomMembersPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import com.google.common.base.Function;

@Data
@EqualsAndHashCode(of = "ID")
@Slf4j
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TRoom
{
public static final Function<TRoom, FlakeId> getID = new Function<TRoom, FlakeId>()
{
	@Override
	public FlakeId apply(@Nonnull TRoom t)
	{

		return t.getID();
	}
};

/**
 * Wraps the nullable avatar ID in Optional, so rooms without an avatar come out as absent.
 */
public static final Function<TRoom, Optional<FlakeId>> getAvatarID = new Function<TRoom, Optional<FlakeId>>()
{
	@Override
	public Optional<FlakeId> apply(@Nonnull TRoom t)
	{
		return Optional.fromNullable(t.getAvatarID());
	}
};

public static final Function<TRoom, String> getRoomName = new Function<TRoom, String>()
{
	@Override
	public String apply(@Nonnull TRoom t)
	{
		return t.getName();
	}
};

public static final String FIELD_AVATAR = "avatar";

public enum Role
{
	owner,
	admin,
	member,
	none,
	outcast;
}

@JsonProperty("id")
@DatabaseField(columnName = "id", id = true, persisterClass = UFlakeIDPersister.class)
private FlakeId ID;

@JsonProperty(FIELD_AVATAR)
@DatabaseField(columnName = "avatar_id", persisterClass = UFlakeIDPersister.class)
private FlakeId avatarID;

/**
 * Neither serialized nor persisted; mergeUpdate copies the update's avatar only when this flag is
 * true, so an update with a null avatar clears nothing unless flagged.
 */
@JsonIgnore
private boolean avatarChanged;

@JsonProperty("name")
@DatabaseField(columnName = "name")
private String name;

@JsonProperty("created")
@DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class)
private Timestamp created;

@JsonProperty("updated")
@DatabaseField(columnName = "updated", persisterClass = UDateTimePersister.class)
private Timestamp updated;

@JsonProperty("revision")
@DatabaseField(columnName = "meta_info_revision")
private Long metaInfoRevision;

/**
 * Accounts whose role should be removed, read from the JSON key none; the empty default leaves
 * applyMembersDeletion with nothing to remove.
 */
@JsonProperty("none")
private Set<AccountId> deletedMembers = ImmutableSet.of();

/**
 * The only membership store. It is final, so setUsers merges into it rather than replacing it, and
 * ORMLite reaches it through the getter and setter.
 */
@JsonIgnore
@DatabaseField(columnName = "members", persisterClass = RoomMembersPersister.class, useGetSet = true)
private final Map<AccountId, Role> users = Maps.newHashMap();

/**
 * Takes the owner from the sorted owner set through CollectionUtils.firstOrDefault, with null as
 * the default.
 */
@JsonProperty("owner")
public AccountId getOwner() {
    return CollectionUtils.firstOrDefault(getUsersForRole(Role.owner), null);
}
@JsonProperty("members")
public Set<AccountId> getMembers()
{
	return getUsersForRole(Role.member);
}

@JsonProperty("admins")
public Set<AccountId> getAdmins()
{
	return getUsersForRole(Role.admin);
}


/**
 * Accounts absent from the map count as none; setRoleForUser removes entries rather than storing
 * none.
 */
public Role getRoleForUser(final AccountId userID)
{
	return Optional.fromNullable(users.get(userID)).or(Role.none);
}

/**
 * When the owner changes, the previous owner becomes a member: with owner A, setOwner(B) leaves A
 * as member and B as owner.
 */
@JsonProperty("owner")
public void setOwner(final AccountId owner) {
    final AccountId currentOwner = getOwner();
    if ((currentOwner != null) && ObjectUtils.notEqual(owner, currentOwner))
    {
        setRoleForUser(currentOwner, Role.member);
    }

    setRoleForUser(owner, Role.owner);
}

@JsonProperty("members")
public void setMembers(final Iterable<AccountId> users)
{
	setRoleForUsers(users, Role.member);
}

@JsonProperty("admins")
public void setAdmins(final Iterable<AccountId> users)
{
	setRoleForUsers(users, Role.admin);
}


/**
 * Clears the old entry when the role differs, then stores the new role unless it is none. With A
 * as admin, setting member replaces the entry, and setting none just removes it.
 */
public void setRoleForUser(final AccountId userID, final Role role)
{
	if (getRoleForUser(userID) != role)
	{
		users.remove(userID);
	}
	if (role != Role.none)
	{
		users.put(userID, role);
	}
}

public void setRoleForUsers(final Iterable<AccountId> users, final Role role)
{
	// null entries are skipped
	for (final AccountId user : CollectionUtils.filter(users, Predicates.notNull()))
	{
		setRoleForUser(user, role);
	}
}

/**
 * Deletion is assigning none, which removes each listed account from the map.
 */
public void applyMembersDeletion(final Collection<AccountId> users)
{
	setRoleForUsers(users, Role.none);
}

/**
 * Copies into an ImmutableSortedSet, so the result is a snapshot in natural AccountId order that
 * later role changes do not alter.
 */
protected Set<AccountId> getUsersForRole(final Role role )
{
	return ImmutableSortedSet.copyOf(Maps.filterValues(users, Predicates.equalTo(role)).keySet());
}

/**
 * Mutates this room and returns it for chaining.
 */
public TRoom mergeUpdate(final TRoom update)
{
	this.setName(MergeUtils.mergeValue(this.name, update.getName()));
	this.setCreated(MergeUtils.mergeValue(this.created, update.getCreated()));

	if (update.avatarChanged)
	{
		this.setAvatarID(update.getAvatarID());
	}

	// An update with an empty role map leaves every existing role untouched.
	if (!update.users.isEmpty())
	{
		// Prefers the update's owner when present; setOwner demotes the previous owner to member.
		this.setOwner(MergeUtils.mergeValue(this.getOwner(), update.getOwner()));
		// Admins are applied after the owner and members last; accounts the update doesn't name
		// keep their current roles here.
		this.setRoleForUsers(ArrayUtils.difference(update.getAdmins(), this.getAdmins()), Role.admin);
		this.setRoleForUsers(ArrayUtils.difference(update.getMembers(), this.getMembers()), Role.member);
	}

	this.setMetaInfoRevision(MergeUtils.mergeValue(this.metaInfoRevision, update.getMetaInfoRevision()));
	// Deletion runs last, so an account both named in the update's roles and listed in
	// deletedMembers ends with no role.
	this.applyMembersDeletion(update.deletedMembers);

	return this;
}

public void setUsers(final Map<AccountId, Role> users)
{
	// Restored entries are merged into the existing map
	log.debug("Users restoring: {}", users);
	// A null map leaves membership unchanged; putAll stores entries as given, bypassing
	// setRoleForUser's handling of none.
	if (users != null)
	{
		this.users.putAll(users);
	}
}
}
