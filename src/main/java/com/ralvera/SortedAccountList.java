package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.ralvera.core.struct.TAccount;

import java.util.Comparator;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;
import com.ralvera.core.struct.TAccountFull;

/**
 * Sorts the accounts of a room for display and relays the room's change notifications through {@link #observable}.
 */
public final class SortedAccountList implements Observable<SortedAccountList> {

	/** ObservableDelegate for our change */
	protected final ObservableDelegate<SortedAccountList, Object> observable;
    public final RoomChat room;
	/** Function that sorts a set of accounts for display */
	public final AccountSetSorter accountSorter;

    /** Current user account **/
    private final UserAccountHolder myAccount;

	public SortedAccountList(AddressBook addressBook, UserAccountHolder myAccount,
	                         RoomChat room) {
        // The delegate is created first so that it exists before the constructor registers it with
        // the room.
        observable = ObservableValue.delegate(this);
        // The address book is checked here because it is only held by the comparator.
        Checks.checkNotNull(addressBook);
        this.myAccount = Checks.checkNotNull(myAccount);
        this.room = Checks.checkNotNull(room);
		// Compile comparator

		Ordering<TAccount> ordering;

		{
            AccountComparator comparator = AccountComparator.create(addressBook, myAccount);
			ordering = Ordering.from(comparator);
		}

		this.accountSorter = new AccountSetSorter(ordering);

		// Relay room changes to our observers

		room.addObserver(observable);
	}

	/** Comparator to sort accounts conveniently for display **/
	final @RequiredArgsConstructor(staticName = "create")
	static class AccountComparator implements Comparator<TAccount> {
		@NonNull private final AddressBook addressBook;
        @NonNull private final UserAccountHolder myAccount;

		/**
		 * Order: the current user goes last, then non-full accounts, then accounts with an address
		 * book entry ordered by that entry, then the normalized name. Two accounts that are both
		 * 'me' still return 1, so the order is not symmetric in that case.
		 */
		@Override public int compare(TAccount a, TAccount b) {
			// 'me' is last

            if (ObjectUtils.equals(a.getID(), myAccount.getOrganization()))
                return 1;
            else if (ObjectUtils.equals(b.getID(), myAccount.getOrganization()))
                return -1;
			// Accounts that are not full accounts go to the end

			if (!(a instanceof TAccountFull) && !(b instanceof TAccountFull))
				return StringUtils2.normalize(a.getName()).compareTo(StringUtils2.normalize(b.getName()));
			if (!(a instanceof TAccountFull && b instanceof TAccountFull))
				return a instanceof TAccountFull ? -1 : 1;

			// Accounts with an address book entry come first, ordered by that entry

			Optional<AddressBookItem> optA = addressBook.findByAccount((TAccountFull)a), optB = addressBook.findByAccount((TAccountFull)b);
            // This is present only when both accounts have an entry.
            Optional<ImmutablePair<AddressBookItem, AddressBookItem>> zipped = OptionalUtils.zipOptionals(optA, optB);
            int result;
            if (zipped.isPresent()) {
                ImmutablePair<AddressBookItem, AddressBookItem> pair = zipped.get();
                result = pair.left.compareTo(pair.right);
            }
            else if (optA.isPresent())
                result = -1;
            else if (optB.isPresent())
                result = 1;
            else
                result = 0;

			// If still equal, compare account names as a fallback

			if (result == 0)
				result = StringUtils2.normalize(a.getName()).compareTo(StringUtils2.normalize(b.getName()));

			return result;
		}
	}

	/** Function to apply the sorting ordering  */
	public final @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
	static class AccountSetSorter implements Function<Set<TAccount>, ImmutableSet<TAccount>> {
		@NonNull private final Ordering<TAccount> ordering;

		@Override
        public ImmutableSet<TAccount> apply(Set<TAccount> accounts) {
			// The set is sorted first and then copied into an ImmutableSet, which keeps the sorted
			// iteration order and drops duplicates.
			return ImmutableSet.copyOf(ordering.sortedCopy(accounts));
		}
	}

    /**
     * This is true for admins and owners, not for plain members.
     */
    public boolean isCurrentUserInRoom() {
        return this.room.isAdmin(myAccount.getOrganization())
            || this.room.isOwner(myAccount.getOrganization());
    }

	@Override public boolean addObserver(Observer<? super SortedAccountList> observer) {
		return this.observable.addObserver(observer);
	}

	@Override public void notifyObservers() {
		this.observable.notifyObservers();
	}

	@Override public boolean removeObserver(Observer<? super SortedAccountList> observer) {
		return this.observable.removeObserver(observer);
	}
}
