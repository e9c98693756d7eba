/*
 * Address book row that shows a contact's name with either a logo badge or a checkbox, chosen once
 * at creation by the showWiperLogo flag. Binding stores the item for avatar loading and updates
 * the name, the badge visibility and the checked state.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.utils.Android;

import org.apache.commons.lang3.StringUtils;

public class AddressBookContactView extends AbstractAddressBookView {

    protected ImageView wiperContactView;
    protected CheckedTextView checkBox;
    
    private boolean showWiperLogo;
    
    public static AddressBookContactView create(Context context, boolean showWiperLogo) {
        AddressBookContactView result = AddressBookContactView_.build(context);
        // Set right after building, so the flag is in place before the first bind.
        result.showWiperLogo = showWiperLogo;
        return result;
    }
    
    public AddressBookContactView(Context context) {
        super(context);
    }

    @Override
    public void bind(AddressBookItem value, String contact, boolean selected) {
        item = Optional.of(value);

        // A null name shows as an empty string.
        name.setText(StringUtils.defaultString(value.getName()));
        // The badge appears only in logo mode and only for contacts who are app users or social
        // friends; the checkbox appears only when logo mode is off.
        Android.setViewVisible(wiperContactView, showWiperLogo && (value.isWiperUser() || value.isSocialFriend()));
        Android.setViewVisible(checkBox, !showWiperLogo);
        // The checked state is set even while the checkbox is hidden.
        checkBox.setChecked(selected);
    }

}
