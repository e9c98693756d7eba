/*
 * Mirrors the account holder's email and phone into public fields. It notifies its own observers
 * only when either value changes.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import org.apache.commons.lang3.ObjectUtils;

public final class UserContactInfo implements Observable<UserContactInfo>, Observer<UserAccountHolder> {
    public String phone;
    public String name;

    private final ObservableValue<UserContactInfo> observers;

    @Override
    public boolean addObserver(final Observer<? super UserContactInfo> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(final Observer<? super UserContactInfo> observer) {
        return observers.removeObserver(observer);
    }
    
    @Override
    public void handleUpdate(final UserAccountHolder userAccountHolder) {
        boolean changed = false;
        // The name field takes the holder's email, which is "" when there is none.
        String newName = userAccountHolder.getEmail();
        // ObjectUtils.notEqual handles nulls, so moving between null and a value counts as a
        // change.
        if (ObjectUtils.notEqual(name, newName)) {
            name = newName;
            changed = true;
        }

        // Reads account without a check, so the holder must have an account whenever it notifies.
        String newPhone = userAccountHolder.account.getPhone();
        if (ObjectUtils.notEqual(phone, newPhone)) {
            phone = newPhone;
            changed = true;
        }

        if (changed) {
            notifyObservers();
        }
    }

    public UserContactInfo() {
        this.observers = new ObservableValue<>(this);
    }
}
