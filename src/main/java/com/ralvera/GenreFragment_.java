/*
 * Subclass of GenreFragment that adds an options menu with a watch-list entry, keeps the root view
 * so findViewById can search it, and brackets creation and view setup with calls into a
 * ViewInjector. Its builder creates instances of this class carrying the builder's argument
 * bundle.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

public final class GenreFragment_ extends GenreFragment implements ViewFinder {
    private View rootView;
    private final ViewInjector lifecycleHelper = new ViewInjector();

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        return this.rootView;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // This fragment's helper becomes the notifier only while super.onCreate runs, and the
        // previous notifier is put back afterwards.
        final ViewInjector previousTarget = ViewInjector.replaceNotifier(this.lifecycleHelper);
        // Without this the framework does not call onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousTarget);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the view exists, so lookups the helper triggers through findViewById can
        // find views in it.
        this.lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public final void onDestroyView() {
        // Cleared so findViewById returns null once the view is gone.
        this.rootView = null;
        super.onDestroyView();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_film_genres, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Only the watch-list item is handled here; every other item falls through to the
        // superclass.
        switch(item.getItemId()) {
            case R.id.menu_watch_list:
                this.getNavigator().navigateToWatchList();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final View findViewById(final int id) {
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    public static final class GenreFragmentBuilder
            extends FragmentBuilder<GenreFragmentBuilder, GenreFragment> {

        @Override
        public GenreFragment build() {
            final GenreFragment_ fragment = new GenreFragment_();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
