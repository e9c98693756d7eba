package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.Ordering;
import com.ralvera.core.struct.TContactEJ;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Stores {@code TContactEJ}s in a list, most recent last event first.
 */
public class ContactList extends ListBackedStore<ContactList, AccountId, TContactEJ> {
    /**
     * Sorts by last event descending: right is compared against left, so a later event sorts first
     * and a null last event sorts first too.
     */
    private static final LastEventComparator LAST_EVENT_COMPARATOR = new LastEventComparator();
    private static final Ordering<TContactEJ> ORDERING = Ordering.from(LAST_EVENT_COMPARATOR);

    /**
     * Observers of this list are notified with the list itself as the value.
     */
    private final ObservableValue<ContactList> observers = ObservableValue.of(this);

    public ContactList(ClientStore store) {
        super(store.getContacts());

        // Registers with the store so changes there reach this list; runs while the subclass
        // constructor has not finished.
        store.registerListener(this);
    }

    @Override
    public final Ordering<TContactEJ> ordering() {
        return ORDERING;
    }

    public final void putContact(AccountId accountId, TContactEJ value) {
        // Compares by reference, so an equal but distinct id is still replaced by the given
        // instance.
        if (value.getID() != accountId)
            value.setID(accountId);

        // Mutates the given contact's id before storing it; callers keep the same object.
        addValue(value);
    }

    /**
     * Merges the contact into the one held under its id (TContactEJ.mergeUpdate: a field the
     * update lacks keeps its value), as a partial update (a message's last event, a status, a
     * roster push's subscription) carries only its own fields.
     */
    @Override
    public final void addValue(TContactEJ value) {
        final TContactEJ held = get(value.getID());
        super.addValue(held == null ? value : held.mergeUpdate(value));
    }

    @Override
    public boolean addObserver(Observer<? super ContactList> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super ContactList> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    /**
     * Raw comparator; comparing anything other than a contact throws ClassCastException.
     */
    static final class LastEventComparator implements Comparator {
        private LastEventComparator() {
        }

        @Override
        public final int compare(Object o1, Object o2) {
            TContactEJ left = (TContactEJ) o1;
            TContactEJ right = (TContactEJ) o2;
            return ObjectUtils.compare(right.getLastEvent(), left.getLastEvent());
        }
    }

}
