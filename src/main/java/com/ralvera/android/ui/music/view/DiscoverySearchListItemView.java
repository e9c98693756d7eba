/*
 * SearchListItemView given its own type for the discovery screen; inflation and binding come from
 * DiscoverySearchListItemView_.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;

import com.ralvera.android.ui.util.view.SearchListItemView;

public class DiscoverySearchListItemView extends SearchListItemView {
    public DiscoverySearchListItemView(Context context) {
        super(context);
    }
}
