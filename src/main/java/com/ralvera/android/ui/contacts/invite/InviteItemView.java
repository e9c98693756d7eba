/*
 * List banner preset with a share icon and an invite-friends label. Both show methods return the
 * view itself, so calls can be chained.
 */
package com.ralvera.android.ui.contacts.invite;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.ListBanner;

public class InviteItemView extends ListBanner {

	public InviteItemView(Context context) {
        this(context, null);
    }

    public InviteItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain into this one, so the icon and text are set however the view
     * is created.
     */
    public InviteItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setIcon(R.drawable.ic_share);
        setText(R.string.invite_friends);
    }

    
    /**
     * Same effect as setShown, but it returns InviteItemView rather than ListBanner.
     */
    public final InviteItemView showBannerChained(boolean show) {
        super.setShown(show);
        return this;
    }

    @Override
    public final ListBanner setShown(boolean show) {
        super.setShown(show);
        return this;
    }

}
