/*
 * Common abstract base for the address-book row views; it only forwards the context to its parent.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;

import com.ralvera.android.ui.util.view.AbstractAvatarItemView;

public abstract class AbstractAddressBookView extends AbstractAvatarItemView {
    public AbstractAddressBookView(Context context) {
        super(context);
    }
}
