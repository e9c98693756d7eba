/*
 * Defines the Tab contract: a title string ID plus a factory for filterable fragments.
 */
package com.ralvera.android.ui.adapter;

import android.app.Fragment;
import android.widget.Filterable;

public class SearchableActionBarTabsController {
    public interface Tab {
        int getTitleTextID();

        <T extends Fragment & Filterable> T createFragment();
    }
}
