/*
 * Concrete SearchResultsFragment that inflates the local tracks layout and binds its views, using
 * the same injector sequence as the genre fragment. onCreate registers this fragment with its own
 * ViewInjector while the base onCreate runs, and onViewCreated fires onViewChanged. That method
 * finds the track list and the empty view, sends each tapped row's MediaItem to addToPlaylist,
 * then calls setupTrackList.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.ui.music.view.EmptyShareView;
import com.ralvera.client.media.MediaItem;

public final class LocalTracksFragment extends SearchResultsFragment implements ViewFinder, InjectionTarget {
    private View fragmentView;
    private final ViewInjector scopeState = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the base class supplies no view.
        this.fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.fragmentView == null) {
            this.fragmentView = inflater.inflate(R.layout.fragment_local_tracks, container, false);
        }

        return this.fragmentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ViewInjector oldInjector = ViewInjector.replaceNotifier(this.scopeState);
        ViewInjector.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(oldInjector);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.scopeState.notifyViewChanged(this);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.trackList = (ListView) finder.findViewById(R.id.track_list);
        this.emptyView = (EmptyShareView) finder.findViewById(R.id.empty_view);
        // The tap handler is attached only if the layout contains the track list.
        if (this.trackList != null) {
            this.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LocalTracksFragment.this.addToPlaylist((MediaItem) parent.getAdapter().getItem(position));
                }
            });
        }

        // Kept last, since setupTrackList uses trackList and emptyView without null checks.
        this.setupTrackList();
    }

    @Override
    public final View findViewById(int id) {
        return this.fragmentView == null ? null : this.fragmentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        this.fragmentView = null;
        super.onDestroyView();
    }

    /**
     * SearchResultsFragment.create takes only the arguments bundle from this builder.
     */
    public static final class Factory extends FragmentBuilder<LocalTracksFragment.Factory, SearchResultsFragment> {

        @Override
        public SearchResultsFragment build() {
            final LocalTracksFragment fragment = new LocalTracksFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
