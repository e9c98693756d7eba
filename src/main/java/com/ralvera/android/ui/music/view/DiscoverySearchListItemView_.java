package com.ralvera.android.ui.music.view;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

/**
 * Binds searchView and contentView from the layout, then calls initViews.
 */
public final class DiscoverySearchListItemView_ extends DiscoverySearchListItemView implements ViewFinder, InjectionTarget {

    private ViewInjector viewStateHolder;
    private boolean inflated;

    @Override
    public final void onViewChanged(ViewFinder finder) {
        searchView = (TextView) finder.findViewById(R.id.search_view);
        contentView = (ViewGroup) finder.findViewById(R.id.content);

        initViews();
    }

    @Override
    public final void onFinishInflate() {
        // The guard ensures the layout is inflated and injected at most once per instance.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_discovery_search_item, this);
            // viewStateHolder is never assigned in this class, so this call depends on it being
            // set before inflation.
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
