package com.ralvera.wallet.ui;

import com.ralvera.android.R;

/**
 * A row of the payment preview and transaction details lists, with its label.
 */
public enum PreviewListItem {
    AMOUNT(R.string.wallet_preview_amount),
    FEE(R.string.wallet_preview_fee),
    TOTAL(R.string.wallet_preview_total),
    REMAINING_BALANCE(R.string.wallet_preview_remaining_balance),
    DATE(R.string.wallet_preview_date),
    CUSTOM_MESSAGE(R.string.wallet_preview_message),
    ADVANCED_DETAILS(R.string.wallet_preview_advanced_details);

    public final int label;

    PreviewListItem(int label) {
        this.label = label;
    }
}
