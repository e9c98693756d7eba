/*
 * Defines the wallet screen's tabs with their label resources and converts between tabs and
 * positions in list.
 */
package com.ralvera.android.ui.wallet.view;

import com.google.common.collect.Lists;
import com.ralvera.android.R;

import java.util.Arrays;
import java.util.List;

/**
 * Main wallet tabs enum.
 */
public enum WalletTab {
    ACTIVITY (R.string.wallet_activity),
    RECEIVE (R.string.wallet_receive),
    SEND (R.string.wallet_send);

    /**
     * Mutable copy of values(). indexOfTab and tabAtIndex follow this list's order, which starts
     * as declaration order.
     */
    public static List<WalletTab> list = Lists.newArrayList(Arrays.asList(values()));

    private final int label;

    WalletTab(int label) {
        this.label = label;
    }

    /**
     * Linear search by identity; returns -1 for a tab not in the list, including null.
     */
    public static int indexOfTab(WalletTab tab) {
        for (int i = 0; i < list.size(); i++) {
            if (tab == list.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes give null instead of throwing. With the initial list, 1 gives RECEIVE,
     * while -1 or 3 gives null.
     */
    public static WalletTab tabAtIndex(int index) {
        return index < list.size() && index >= 0
                ? list.get(index)
                : null;
    }

    public final int getLabel() {
        return label;
    }
}
