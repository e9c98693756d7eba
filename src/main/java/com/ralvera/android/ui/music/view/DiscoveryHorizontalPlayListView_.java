/*
 * Concrete DiscoveryHorizontalPlayListView that inflates view_discovery_horizontal_playlist into
 * itself and binds its child views. build runs the constructor, which registers this instance with
 * its own ViewInjector, and then onFinishInflate, which inflates once and notifies that injector.
 * The notification reaches onViewChanged, which finds the views, wires the try-again button to the
 * listener and finally calls initViews.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;


public final class DiscoveryHorizontalPlayListView_ extends DiscoveryHorizontalPlayListView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewStateHolder = new ViewInjector();
    private boolean inflated = false;

    /**
     * Private so that instances come only from build. The registration is made while
     * viewStateHolder is the current notifier, and the notifier that replaceNotifier returned is
     * restored afterwards, so other views keep it.
     */
    private DiscoveryHorizontalPlayListView_(Context context, DiscoveryHorizontalPlayListView.Listener listener) {
        super(context, listener);

        /** Set this view listeners */

        ViewInjector viewInjector = ViewInjector.replaceNotifier(viewStateHolder);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(viewInjector);
    }

    public static DiscoveryHorizontalPlayListView build(Context context, DiscoveryHorizontalPlayListView.Listener listener) {
        DiscoveryHorizontalPlayListView_ view = new DiscoveryHorizontalPlayListView_(context, listener);
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        listView = (HorizontalListView) finder.findViewById(R.id.horizontal_list);
        connectionLostView = finder.findViewById(R.id.connection_lost);
        titleView = (TextView) finder.findViewById(R.id.title);
        loadingSpinner = (ProgressBar) finder.findViewById(R.id.spinner);

        View tryagain = finder.findViewById(R.id.try_again);
        if (tryagain != null) {
            tryagain.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    DiscoveryHorizontalPlayListView_.this.listener.onRetry();
                }
            });
        }

        // Must come after the lookups above, since initViews passes listView, loadingSpinner and
        // connectionLostView to the base class.
        initViews();
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes inflation happen only once even if onFinishInflate is called again; build
        // calls it by hand because a view made in code gets no such call from an inflater.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_discovery_horizontal_playlist, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
