/*
 * Lists the wallet tabs, each with a label string resource. list is built once, at class
 * initialization, from the declared constants, and is reversed when the layout is right to left,
 * so tab positions follow the reading direction. tabAtIndex and indexOfTab map between positions
 * and constants through that list.
 */
package com.ralvera.android.ui.wallet.view;

import com.google.common.collect.Lists;
import com.ralvera.RtlUtils;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum WalletType {
    BITCOIN(R.string.bitcoin);

    public static List<WalletType> list = initTabs();

    private final int label;

    WalletType(int labelResId) {
        this.label = labelResId;
    }

    private static List<WalletType> initTabs() {
        ArrayList<WalletType> tabs = Lists.newArrayList(Arrays.asList(values()));
        if (RtlUtils.isRtl()) {
            Collections.reverse(tabs);
        }
        return tabs;
    }

    public static WalletType tabAtIndex(int index) {
        // Negative or too-large indexes give null instead of throwing.
        return index < list.size() && index >= 0 ? list.get(index) : null;
    }

    /**
     * The scan compares by identity; the result is -1 for a type that is not in the list,
     * including null.
     */
    public static int indexOfTab(WalletType type) {
        for (int i = 0; i < list.size(); i++)
            if (type == list.get(i))
                return i;
        return -1;
    }

    public final int getLabel() {
        return label;
    }
}
