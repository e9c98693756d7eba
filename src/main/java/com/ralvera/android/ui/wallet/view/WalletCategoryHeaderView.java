/*
 * Category header view whose build() delegates to the subclass that inflates the layout and
 * assigns categoryNameView.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;

import com.ralvera.android.ui.util.view.CategoryHeaderView;

public class WalletCategoryHeaderView extends CategoryHeaderView {

    public WalletCategoryHeaderView(Context context) {
        super(context);
    }

    public static WalletCategoryHeaderView build(Context context) {
        return WalletCategoryHeaderView_.build(context);
    }
}
