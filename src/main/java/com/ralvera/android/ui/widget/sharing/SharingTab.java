/*
 * Tabs of the sharing screen, each with an icon. list holds all four tabs in declaration order,
 * reversed when LanguageSupportUtils.isRTL is true. exceptSearchList keeps the same order without
 * SEARCH. Both lists are built once, when the enum class initialises.
 */
package com.ralvera.android.ui.widget.sharing;

import com.google.common.collect.Lists;
import com.ralvera.android.R;
import com.ralvera.android.utils.countries.LanguageSupportUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum SharingTab {

    SEARCH(R.drawable.ic_tab_search),
    INBOX(R.drawable.ic_tab_inbox),
    OUTBOX(R.drawable.ic_tab_outbox),
    FAVORITE(R.drawable.ic_tab_favorite);

    public static List<SharingTab> list = initTabs();
    /**
     * Must stay below list, because static fields initialise in textual order and
     * initExceptSearchTabs copies list.
     */
    public static List<SharingTab> exceptSearchList = initExceptSearchTabs();

    private static List<SharingTab> initTabs() {
        List<SharingTab> tabs = Lists.newArrayList(Arrays.asList(values()));

        if (LanguageSupportUtils.isRTL()) {
            Collections.reverse(tabs);
        }

        return tabs;
    }

    private static List<SharingTab> initExceptSearchTabs() {
        List<SharingTab> tabs = Lists.newArrayList(list);
        tabs.remove(SEARCH);

        return tabs;
    }

    /**
     * An index outside the list gives null rather than throwing; for example, 4 or -1 returns
     * null.
     */
    public static SharingTab tabAtIndex(int tabIndex) {
        return ((tabIndex < list.size()) && (tabIndex >= 0)) ? list.get(tabIndex) : null;
    }

    /**
     * Linear search. A tab that is not found, including null, gives -1. With RTL order, list is
     * FAVORITE, OUTBOX, INBOX, SEARCH, so SEARCH is at index 3.
     */
    public static int indexOfTab(SharingTab tab) {
        int index;
        for (index = 0; index < list.size(); index++) {
            if (tab == list.get(index)) {
                break;
            }
        }

        if (index == list.size()) {
            index = -1;
        }

        return index;
    }

    private final int icon;

    private SharingTab(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }
}
