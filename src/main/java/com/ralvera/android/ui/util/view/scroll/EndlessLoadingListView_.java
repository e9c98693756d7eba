/*
 * Concrete form of EndlessLoadingListView that inflates view_endless_loading_list into itself,
 * finds its child views by id and wires them through setUpViews. Each constructor registers the
 * view with a ViewInjector. onFinishInflate inflates once and fires that injector, which leads to
 * onViewChanged. Empty-view updates are moved onto the main thread.
 */
package com.ralvera.android.ui.util.view.scroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;

public final class EndlessLoadingListView_ extends EndlessLoadingListView implements ViewFinder, InjectionTarget {

    /**
     * Guards against inflating the layout a second time if onFinishInflate runs again.
     */
    private boolean inflated = false;
    private final ViewInjector notifier = new ViewInjector();
    /**
     * Bound to the main looper so posted work runs on the UI thread even when setEmptyViewVisible
     * is called from another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public EndlessLoadingListView_(final Context context) {
        super(context);
        installNotifier();
    }

    public EndlessLoadingListView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        installNotifier();
    }

    public EndlessLoadingListView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        installNotifier();
    }

    private void installNotifier() {
        // This view's notifier is swapped in only around the registration call, and the previous
        // one is put back afterwards.
        final ViewInjector previousNotifier = ViewInjector.replaceNotifier(notifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        // Lookups run against the just-inflated layout, and setUpViews comes last because it needs
        // the views found here.
        spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        emptyResultView = (EmptyResultView) finder.findViewById(R.id.empty_view);
        list = (ListView) finder.findViewById(R.id.list);
        connectionLostView = finder.findViewById(R.id.connection_lost);
        setUpViews();
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // Inflation has to come before the notify call so findViewById can see the children.
            inflate(getContext(), R.layout.view_endless_loading_list, this);
            notifier.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }

    @Override
    public final void setEmptyViewVisible(final boolean visible) {
        // Each call is deferred to the main thread, so the change shows up later and calls apply
        // in post order; the parent's updateVisibility also reaches this override.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                EndlessLoadingListView_.super.setEmptyViewVisible(visible);
            }
        });
    }
}
