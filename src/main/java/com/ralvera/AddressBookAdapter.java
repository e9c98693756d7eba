/*
 * Fills an address-book list with one AddressBookContactView per account and marks the signed-in
 * user's row.
 */
package com.ralvera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.AddressBookContactView;
import com.ralvera.core.struct.TAccount;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public final class AddressBookAdapter extends ArrayAdapter<TAccount>
{
    private final Activity activity;
    private final CurrentUser currentUser;

    public AddressBookAdapter(Activity activity, CurrentUser currentUser, List<TAccount> data)
    {
        // The base adapter gets the application context, while the activity is kept for binding
        // cells.
        super(activity.getApplicationContext(), R.layout.view_addressbook_contact, data);

        this.activity = activity;
        this.currentUser = currentUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AddressBookContactView cell;

        // A recycled row is reused as is, so convertView must always be an AddressBookContactView.
        if (convertView == null)
        {
            cell = AddressBookContactView.create(parent.getContext());
        }
        else
        {
            cell = (AddressBookContactView) convertView;
        }

        TAccount account = getItem(position);
        // False when the item or currentUser is null, otherwise true when the IDs are equal.
        boolean isCurrentUser = (account != null) && (currentUser != null) && (ObjectUtils.equals(account.getID(), currentUser.getId()));

        cell.bindAccount(activity, account, isCurrentUser);

        return cell;
    }
}
