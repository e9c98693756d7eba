/*
 * Wires a feed fragment's views into its fields. In onCreate it registers itself with its own
 * injector. The view comes from the superclass or is inflated from fragment_feed. After
 * onViewCreated, it hands itself to that injector as the ViewFinder, and onViewChanged then looks
 * up the refresh layout, loading list, empty view and recycler. Lookups go through rootView, which
 * is cleared in onDestroyView.
 */
package com.ralvera.android.ui.movie.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.android.ui.util.view.scroll.FetchableLoadingListView;
import com.ralvera.MovieFeedFragment;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeedFragment_ extends MovieFeedFragment implements ViewFinder, InjectionTarget {

    private View rootView;
    private final ViewInjector injectionHelper = new ViewInjector();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    @Override
    public final void showTooltip() {
        // Posts the tooltip to the main looper so the superclass call runs on the UI thread,
        // whichever thread calls this.
        this.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                FeedFragment_.super.showTooltip();
            }

        });
    }

    @Override
    public final void onDestroyView() {
        // Clearing rootView makes later findViewById calls return null instead of reaching into a
        // destroyed view hierarchy.
        this.rootView = null;
        super.onDestroyView();
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        // Each lookup depends on findViewById, so it yields null if rootView is not set yet.
        refreshLayout = (SwipeRefreshLayout)finder.findViewById(R.id.refresh);
        loadingList = (FetchableLoadingListView)finder.findViewById(R.id.loading_list);
        emptyView = (EmptyResultView)finder.findViewById(R.id.empty_view);
        feedRecycler = (RecyclerView)finder.findViewById(R.id.recycler_view);
    }

    private static final Logger logger = LoggerFactory.getLogger(FeedFragment_.class);

    @Override
    public final View findViewById(final int id) {
        if (this.rootView == null) {
            return null;
        }
        return this.rootView.findViewById(id);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The superclass may supply its own view. The fragment_feed layout is inflated only when
        // it returns null, and attachToRoot is false because the fragment manager adds the view to
        // the container itself.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        }
        return this.rootView;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The registration has to go into this fragment's own injector, so that injector is
        // swapped in around super.onCreate and the previous one is restored afterwards. This keeps
        // other injection targets unaffected.
        final ViewInjector previousViewInjector = ViewInjector.replaceNotifier(this.injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousViewInjector);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has set up the view, so rootView is already in place when the
        // injector resolves views through this finder.
        this.injectionHelper.notifyViewChanged(this);
    }

}
