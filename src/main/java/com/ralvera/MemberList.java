package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

/** Ordered list of contact details for the group
 *
 */
public final class MemberList implements Observable<MemberList> {

	/**
	 * Contacts are ordered by the natural order of their names.
	 */
	public final static Ordering<Contact> naturalOrdering = Ordering.natural().onResultOf(Contact.nameFunction);

	/** Observer for our changes */
	protected ObservableValue<MemberList> observable = ObservableValue.of(this);

	/** Current list of contacts */
	public ImmutableList<Contact> members = ImmutableList.of();

    /** @return set of the account IDs */
    public ImmutableSet<AccountId> getAccountIds() {
        // Contacts that share an account collapse to a single ID.
        return ImmutableSet.copyOf(CollectionUtils.transform(members, Contact.accountFunction));
    }

    @Override public boolean addObserver(Observer<? super MemberList> observer) {
		return this.observable.addObserver(observer);
	}

	@Override public void notifyObservers() {
		this.observable.notifyObservers();
	}

	@Override public boolean removeObserver(Observer<? super MemberList> observer) {
		return this.observable.removeObserver(observer);
	}
}
