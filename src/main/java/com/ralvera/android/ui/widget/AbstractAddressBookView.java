/*
 * Base class for address book list rows, with a factory that picks the concrete row for a contacts
 * view type. Callers build a row with create and then fill it through bind with an item, a contact
 * string and a selection flag.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;

import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.ui.fragment.ContactsFragment.ViewType;
import com.ralvera.utils.CodeStyle;

public abstract class AbstractAddressBookView extends AbstractAvatarItemView {

    public static AbstractAddressBookView create(Context context, ViewType viewType) {
        switch (viewType) {
            case DEFAULT:
            case WIPER_ONLY:
            case SHARE_MUSIC:
                // The logo flag is true for DEFAULT and WIPER_ONLY and false for SHARE_MUSIC; with
                // false the contact row shows a checkbox instead of the logo.
                return AddressBookContactView.create(context, viewType != ViewType.SHARE_MUSIC);
            case INVITE_EMAIL:
            case INVITE_SMS:
                return AddressBookInviteView.create(context);
            default:
                // Any other view type falls through to CodeStyle.stub(), and its result is cast to
                // this type.
                return (AbstractAddressBookView) CodeStyle.stub();
        }
    }
    
    public abstract void bind(AddressBookItem item, String contact, boolean selected);

    public AbstractAddressBookView(Context context) {
        super(context);
    }
}
