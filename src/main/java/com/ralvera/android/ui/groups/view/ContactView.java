/*
 * Avatar list item for a contact that caches the aqua accent color when it is built; create
 * returns the inflated generated subclass.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.AbstractAvatarItemView;

public class ContactView extends AbstractAvatarItemView {
    public final int accentColor;

    public ContactView(Context context) {
        super(context);
        accentColor = context.getResources().getColor(R.color.wiper_aqua);
    }

    public static ContactView create(Context context) {
        return ContactView_.createInflated(context);
    }
}
