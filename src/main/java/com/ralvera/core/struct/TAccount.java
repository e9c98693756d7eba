/*
 * Maps an account both to JSON fields and to ORMLite columns, with Lombok generating most
 * accessors. The static Function and Predicate constants let collections of accounts be
 * transformed or filtered, and several of them wrap nullable fields in Optional. mergeUpdate picks
 * the object to write into, and mergeUpdatedFields then combines each field of this account with
 * the update's value through MergeUtils. copyFieldsTo copies every field verbatim.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.UserAccount;
import com.ralvera.MergeUtils;
import com.ralvera.OptionalUtils;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import lombok.Data;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;

@Data
@SuppressWarnings("unused")
public class TAccount {
	public static final Function<TAccount, AccountId> getID = new Function<TAccount, AccountId>() {
		@Override public AccountId apply(@Nonnull TAccount account) {
			return account.getID();
		}
	};
	
	public static final Function<TAccount, Optional<String>> getName = new Function<TAccount, Optional<String>>() {
		@Override public Optional<String> apply(@Nonnull TAccount account) {
			return Optional.fromNullable(account.getName());
		}
	};
	
	/**
	 * No fromNullable here, because getUsername already returns an Optional.
	 */
	public static final Function<TAccount, Optional<String>> getUsername = new Function<TAccount, Optional<String>>() {
		@Override public Optional<String> apply(@Nonnull TAccount account) {
			return account.getUsername();
		}
	};
		
	public static final Function<TAccount, Optional<String>> getBitcoinAddress = new Function<TAccount, Optional<String>>() {
		@Override public Optional<String> apply(@Nonnull TAccount account) {
			return Optional.fromNullable(account.getBitcoinAddress());
		}
	};
	
	public static final Function<TAccount, Optional<FlakeId>> getAvatarID = new Function<TAccount, Optional<FlakeId>>() {
		@Override public Optional<FlakeId> apply(@Nonnull TAccount account) {
			return Optional.fromNullable(account.getAvatarID());
		}
	};
	
	public static final Function<TAccount, Optional<Timestamp>> getCreated = new Function<TAccount, Optional<Timestamp>>() {
		@Override public Optional<Timestamp> apply(@Nonnull TAccount account) {
			return Optional.fromNullable(account.getCreated());
		}
	};
	
	/**
	 * True only when the account's type is system; a null type compares unequal and gives false.
	 */
	public static final Predicate<TAccount> isSystem = new Predicate<TAccount>() {
		@Override public boolean apply(@Nonnull TAccount item) {
			return (item.getType() == Type.system);
		}
	};


	public static enum Type {
		fake,
		normal,
		deleted,
		confirmed,
		system
	}
	
	
	/**
	 * Primary key of the stored row, converted by its own persister.
	 */
	@JsonProperty("id")
    @DatabaseField(columnName = "id", id = true, persisterClass = UAccountIDPersister.class)
	private AccountId ID;
	
	@JsonProperty("name")
    @DatabaseField(columnName = "name")
	private String name;
	
	@JsonProperty("jid")
    @DatabaseField(columnName = "jid")
	private String JID;
	
	@JsonProperty("organization_id")
    @DatabaseField(columnName = "organization_id", persisterClass = UFlakeIDPersister.class)
	private FlakeId organizationID;
		
	@JsonProperty("avatar")
    @DatabaseField(columnName = "avatar_id", persisterClass = UFlakeIDPersister.class)
	private FlakeId avatarID;
	
	@JsonProperty("type")
    @DatabaseField(columnName = "type")
	private Type type;
	
	@JsonProperty("updated")
    @DatabaseField(columnName = "updated", persisterClass = UDateTimePersister.class, canBeNull = true)
	private Timestamp updated;
	
	@JsonProperty("bitcoin_address")
    @DatabaseField(columnName = "bitcoin_address")
	private String bitcoinAddress;
	
	/**
	 * Has no DatabaseField, so it is mapped in JSON but not stored in a column.
	 */
	@JsonProperty("pubkey")
	private String publicKey;
	
	@JsonProperty("username")
    @DatabaseField(columnName = "username")
	private String username;
	
	@JsonProperty("created")
    @DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class, canBeNull = true)
	private Timestamp created;
	
	public TAccount() {}
	
	/**
	 * Overwrites every field of to with from's value, nulls included. The username is unwrapped
	 * from its Optional because the setter takes a plain String.
	 */
	public static void copyFieldsTo(TAccount from, TAccount to) {
		to.setID(from.getID());
		to.setName(from.getName());
		to.setJID(from.getJID());
		to.setOrganizationID(from.getOrganizationID());
		to.setAvatarID(from.getAvatarID());
		to.setType(from.getType());
		to.setUpdated(from.getUpdated());
		to.setBitcoinAddress(from.getBitcoinAddress());
		to.setPublicKey(from.getPublicKey());
		to.setUsername(from.getUsername().orNull());
		to.setCreated(from.getCreated());
	}
	
	/**
	 * Lets the Lombok-generated equals accept only TAccount instances, subclasses included.
	 */
	protected boolean canEqual(Object o) {
		return o instanceof TAccount;
	}
	
	/**
	 * Wraps the nullable field so callers never see null; with no username set this returns
	 * absent.
	 */
	@JsonIgnore
	public Optional<String> getUsername() {
		return Optional.fromNullable(username);
	}
	
	/**
	 * For UserAccount or TAccountFull updates, the merge goes into a fresh copy of the update,
	 * leaving this instance untouched; for any other type this instance itself is changed and
	 * returned.
	 */
	public TAccount mergeUpdate(TAccount update) {
		// For a plain TAccount update, the merge writes into this object. In the two subclass
		// cases, the copy starts from the update's own fields via that class's copyFieldsTo, and
		// only the TAccount fields are then merged into it.
		TAccount target;
		
		// The user's own account first: it is a TAccountFull too.
		if(update instanceof UserAccount) {
			UserAccount newAcc = new UserAccount();
			UserAccount.copyFieldsTo((UserAccount)update, newAcc);
			target = newAcc;
		} else if(update instanceof TAccountFull) {
			TAccountFull newAcc = new TAccountFull();
			TAccountFull.copyFieldsTo((TAccountFull)update, newAcc);
			target = newAcc;
		} else {
			target = this;
		}
		
		// Base values come from this account, not from target. So in the copy cases, the copied
		// TAccount fields are replaced by the merge of this account and the update.
		mergeUpdatedFields(target, update);
		
		return target;
	}
	
	/**
	 * Each TAccount field of target is set, one by one in declaration order, to
	 * MergeUtils.mergeValue of this account's value and the update's value. The type parameter
	 * only lets target be any subclass.
	 */
	public <T extends TAccount> void mergeUpdatedFields(T target, TAccount update) {
		target.setID(MergeUtils.mergeValue(getID(), update.getID()));
		target.setName(MergeUtils.mergeValue(getName(), update.getName()));
		target.setJID(MergeUtils.mergeValue(getJID(), update.getJID()));
		target.setOrganizationID(MergeUtils.mergeValue(getOrganizationID(), update.getOrganizationID()));
		target.setAvatarID(MergeUtils.mergeValue(getAvatarID(), update.getAvatarID()));
		target.setType(MergeUtils.mergeValue(getType(), update.getType()));
		target.setUpdated(MergeUtils.mergeValue(getUpdated(), update.getUpdated()));
		target.setBitcoinAddress(MergeUtils.mergeValue(getBitcoinAddress(), update.getBitcoinAddress()));
		target.setPublicKey(MergeUtils.mergeValue(getPublicKey(), update.getPublicKey()));
		// Unwraps both OptionalUtils to nullable strings because the setter takes a plain String.
		target.setUsername(MergeUtils.mergeValue(getUsername().orNull(), update.getUsername().orNull()));
		target.setCreated(MergeUtils.mergeValue(getCreated(), update.getCreated()));
	}
	

	
}
