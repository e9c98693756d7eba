/*
 * Extends the contact stored in the contact table with two roster fields, ask and subscription,
 * each mapped to JSON and to a column. mergeUpdate combines these two through MergeUtils and hands
 * the remaining fields to the superclass's mergeChanges.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.Contact2;
import com.ralvera.MergeUtils;
import com.ralvera.Mergeable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import com.ralvera.AccountId;

@DatabaseTable(tableName = "contact")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuppressWarnings("unused")
public class TContactEJ extends Contact2 implements Mergeable<AccountId, TContactEJ> {
	@JsonProperty("ask")
    @DatabaseField(columnName = "ask")
	private Ask ask;
		
	@JsonProperty("subscription")
    @DatabaseField(columnName = "subscription")
	private Subscription subscription;
	
	/**
	 * Lets the Lombok-generated equals, which includes the superclass check, accept only
	 * TContactEJ instances.
	 */
	@Override
	protected boolean canEqual(Object o) {
		return o instanceof TContactEJ;
	}
	
	public Ask getAsk() {
		return ask;
	}
	
	public Subscription getSubscription() {
		return subscription;
	}
	
	public void setAsk(Ask ask) {
		this.ask = ask;
	}
	
	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}
	
	@Override
	public TContactEJ mergeUpdate(TContactEJ fromContact) {
		setAsk(MergeUtils.mergeValue(this.getAsk(), fromContact.getAsk()));
		setSubscription(MergeUtils.mergeValue(this.getSubscription(), fromContact.getSubscription()));
		super.mergeChanges(fromContact);
		return this;
	}

	/** 
	 * Subscription type reflects who has whom in the contact list.
	 * */	
	public static enum Subscription {
		none,
		from,
		to,
		both,
		remove
	}
	
	public static enum Ask {
		/**
		 * Means no subscription request is pending on either side.
		 */
		none,
		out, // user has sent subscription request for that account
		in,  // that account has sent subscription request to user
		both,  // mutual subscription requests
	}
}
