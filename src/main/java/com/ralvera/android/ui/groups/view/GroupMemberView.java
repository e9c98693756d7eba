/*
 * Avatar list row for one group member, holding an optional account, a role label and a card whose
 * margins can be changed. The row fills the parent's width and wraps its height. When accountBound
 * is true the shown name comes from the account, otherwise from the base class. roleView and
 * cardView are set by the generated subclass after inflation, so the setters need a view made by
 * create.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.OptionalUtils;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.AbstractAvatarItemView;
import com.ralvera.core.struct.TAccount;

public class GroupMemberView extends AbstractAvatarItemView {

    public Optional<TAccount> account = Optional.absent();
    public boolean accountBound;

    public final int cardViewAntiMargin;

    protected TextView roleView;

    protected CardView cardView;

    public GroupMemberView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Resource dimension converted to pixels and truncated to int.
        cardViewAntiMargin = (int) getResources().getDimension(R.dimen.profile_cardview_anti_margin);
    }
    public static GroupMemberView create(Context context) {
        return GroupMemberView_.createInflated(context);
    }

    public Optional<TAccount> getAccount() {
        return account;
    }

    @Override
    public CharSequence getName() {
        // Gives an empty string when the account is absent or has no name.
        return accountBound ? OptionalUtils.flatMapOptional(account, TAccount.getName).or("") : super.getName();
    }

    public void setCardViewMargin(int top, int bottom) {
        // Assumes the card sits in a FrameLayout; other LayoutParams throw ClassCastException.
        // Left and right margins are reset to 0.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(0, top, 0, bottom);
        cardView.setLayoutParams(params);
    }

    public void setRole(boolean isAdmin, boolean isOwner) {
        // Admin wins over owner: setRole(true, true) shows the admin label, and with neither flag
        // the member label is shown.
        if (isAdmin) {
            roleView.setText(R.string.admin);
        } else if (isOwner) {
            roleView.setText(R.string.owner);
        } else {
            roleView.setText(R.string.member);
        }
    }
}
