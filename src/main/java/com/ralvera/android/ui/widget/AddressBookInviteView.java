/*
 * Address book row for invitations that shows the contact's name, the contact string passed to
 * bind and a selection checkbox. Binding stores the item so the base class can load its avatar.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.app.addressbook.AddressBookItem;

import org.apache.commons.lang3.StringUtils;

public class AddressBookInviteView extends AbstractAddressBookView {

    protected TextView contactView;
    protected CheckedTextView checkBox;
    
    public static AddressBookInviteView create(final Context context) {
        return AddressBookInviteView_.build(context);
    }
    
    public AddressBookInviteView(final Context context) {
        super(context);
    }
    
    @Override
    public void bind(AddressBookItem value, String contact, boolean selected) {
        // Binding does not load the avatar; the base class loads it on attach or when an avatar ID
        // is set.
        item = Optional.of(value);

        name.setText(StringUtils.defaultString(value.getName()));
        // A null contact string shows as empty text, the same as a null name.
        contactView.setText(StringUtils.defaultString(contact));
        checkBox.setChecked(selected);
    }

}
