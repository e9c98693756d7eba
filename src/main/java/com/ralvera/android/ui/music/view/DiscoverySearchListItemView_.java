/*
 * Inflates view_discovery_search_item into the item, stores the search text view and content group
 * in the fields inherited from SearchListItemView, and then runs initViews. The constructor
 * registers the item with its own ViewInjector, and onFinishInflate notifies that injector after
 * inflating, which leads to onViewChanged.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

/**
 * Binds searchView and contentView from the layout, then calls initViews. Create it with build.
 */
public final class DiscoverySearchListItemView_ extends DiscoverySearchListItemView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewStateHolder = new ViewInjector();
    private boolean inflated;

    public DiscoverySearchListItemView_(Context context) {
        super(context);
        // Registers while viewStateHolder is the current notifier, then restores whichever
        // notifier was current before, so other views keep theirs.
        final ViewInjector previous = ViewInjector.replaceNotifier(viewStateHolder);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previous);
    }

    public static DiscoverySearchListItemView build(Context context) {
        final DiscoverySearchListItemView_ instance = new DiscoverySearchListItemView_(context);
        // A view created in code never gets this callback from inflation.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        searchView = (TextView) finder.findViewById(R.id.search_view);
        contentView = (ViewGroup) finder.findViewById(R.id.content);

        initViews();
    }

    @Override
    public final void onFinishInflate() {
        // Guarded so any later call does not add the layout's children a second time.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_discovery_search_item, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
