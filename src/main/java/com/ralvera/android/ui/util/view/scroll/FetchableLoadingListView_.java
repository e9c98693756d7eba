/*
 * Concrete form of FetchableLoadingListView that inflates view_fetchable_loading_list into itself,
 * finds the refresh layout, empty view and RecyclerView by id, and then calls setUpList. Every
 * constructor registers the view with its own ViewInjector, and onFinishInflate inflates at most
 * once before firing that injector.
 */
package com.ralvera.android.ui.util.view.scroll;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;

public final class FetchableLoadingListView_ extends FetchableLoadingListView implements ViewFinder, InjectionTarget {

    private boolean inflated = false;
    private final ViewInjector notifier = new ViewInjector();

    public FetchableLoadingListView_(Context context) {
        super(context);
        installNotifier();
    }

    public FetchableLoadingListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        installNotifier();
    }

    public FetchableLoadingListView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        installNotifier();
    }

    private void installNotifier() {
        // The global notifier is replaced only for the registration call and then restored.
        final ViewInjector previousNotifier = ViewInjector.replaceNotifier(notifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        // All three lookups come before setUpList, which uses swipeRefresh and recyclerView.
        swipeRefresh = (SwipeRefreshLayout) finder.findViewById(R.id.refresh);
        emptyResultView = (EmptyResultView) finder.findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) finder.findViewById(R.id.recycler_view);
        setUpList();
    }

    @Override
    public final void onFinishInflate() {
        // Inflating and notifying only the first time avoids duplicate children and a second
        // setUpList, which would add another divider decoration.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_fetchable_loading_list, this);
            notifier.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
