/*
 * A grid fragment that inflates its own layout when the parent class gives no view, then binds the
 * grid view and sets it up once the view exists. During onCreate it puts its own ViewInjector in
 * place and registers itself as a view-changed listener. After onViewCreated it tells that
 * injector to notify listeners, passing itself as the ViewFinder, which leads to onViewChanged.
 * findViewById searches only rootView, which is held from onCreateView until onDestroyView.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.ui.settings.MoreGridFragment;
import com.ralvera.android.ui.util.view.HeaderGridView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.androidannotations.api.builder.FragmentBuilder;

public final class HeaderGridFragment extends MoreGridFragment implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(HeaderGridFragment.class);
    /**
     * This injector's listeners are notified in onViewCreated.
     */
    private final ViewInjector viewBinder=  new ViewInjector();
    private View rootView;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it gives one; only a null result falls back to the
        // fragment_grid layout.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        }
        return this.rootView;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The injector that replaceNotifier returns is kept and put back after super.onCreate, so
        // the swap lasts only for this call.
        ViewInjector injector = ViewInjector.replaceNotifier(this.viewBinder);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        // Restoring the earlier injector keeps later registrations elsewhere from landing on this
        // fragment's injector.
        ViewInjector.replaceNotifier(injector);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceStateView) {
        super.onViewCreated(view, savedInstanceStateView);
        // Runs after super.onViewCreated, so rootView is set and findViewById can find the grid.
        this.viewBinder.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        // Fills the inherited gridView field before setupGrid uses it; the layout must contain
        // grid_frame as a HeaderGridView or the cast fails.
        this.gridView = (HeaderGridView) finder.findViewById(R.id.grid_frame);
        setupGrid();
    }

    @Override
    public final View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view to search, so null is
        // returned.
        if (this.rootView == null) {
            return null;
        }
        return this.rootView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Clearing rootView first means lookups during teardown return null and no longer reach
        // the old views.
        this.rootView = null;
        super.onDestroyView();
    }

    public static final class Builder extends FragmentBuilder<Builder, MoreGridFragment> {
        /**
         * The arguments collected by the builder become the new fragment's arguments, so they come
         * back if the system re-creates the fragment.
         */
        public final MoreGridFragment build() {
            HeaderGridFragment fragment = new HeaderGridFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
