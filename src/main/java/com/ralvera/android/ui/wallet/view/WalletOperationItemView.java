/*
 * Row view for one wallet operation, showing its icon and a title chosen by direction; build()
 * returns an inflated instance.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WalletOperationItemView extends LinearLayout {

    protected TextView titleView;

    protected ImageView iconView;

    public WalletOperationItemView(Context context) {
        super(context);
    }


    public static WalletOperationItemView build(Context context) {
        return WalletOperationItemView_.build(context);
    }

    /**
     * RECEIVE selects the receive label, and any other type selects the send label. titleView and
     * iconView must already be assigned, as they are in views from build().
     */
    public final void bind(WalletOperationType operationType, WalletOperation operation) {
        int titleId = WalletOperationType.RECEIVE == operationType
                ? operation.getReceiveLabel()
                : operation.getSendLabel();

        titleView.setText(titleId);
        iconView.setImageResource(operation.getIcon());
    }
}
