/*
 * Concrete DiscoveryFragment that inflates the discovery layout and binds its views. onCreate
 * makes this fragment's own ViewInjector the active notifier while registering itself and running
 * the base onCreate, then restores the previous notifier. onViewCreated notifies that injector,
 * which calls onViewChanged: it looks up the views, attaches the results click handler and finally
 * calls setupGenreList. findViewById resolves against the view kept since onCreateView and returns
 * null once onDestroyView has cleared it.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.client.media.MediaItem;

public final class GenreDiscoveryFragment extends com.ralvera.DiscoveryFragment implements ViewFinder, InjectionTarget {
    private View fragmentView;
    private final ViewInjector scopeState = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the base class returns no view, and it is not attached
        // to the container because the fragment framework adds it.
        this.fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.fragmentView == null) {
            this.fragmentView = inflater.inflate(R.layout.fragment_music_discovery, container, false);
        }

        return this.fragmentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registration happens while scopeState is the active notifier, so this listener is tied
        // to it; the previous notifier is restored after the base onCreate.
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
        this.genreList = (ListView) finder.findViewById(R.id.genres_list);
        this.searchList = (EndlessLoadingListView) finder.findViewById(R.id.loading_list);
        this.emptyFilter = (EmptyFilterView) finder.findViewById(R.id.empty_view);
        this.searchTip = (TextView) finder.findViewById(R.id.search_tip);
        // The click handler is attached only when the layout has this list. Each tap casts the
        // adapter item to MediaItem and passes it to selectItem.
        AdapterView<?> listView = (AdapterView<?>) finder.findViewById(R.id.list);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GenreDiscoveryFragment.this.selectItem((MediaItem) parent.getAdapter().getItem(position));
                }
            });
        }

        // Must come last, because setupGenreList dereferences genreList and searchList.
        this.setupGenreList();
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
     * DiscoveryFragment.create uses this builder only for its arguments; build itself returns a
     * GenreDiscoveryFragment that carries those arguments.
     */
    public static final class Factory extends FragmentBuilder<GenreDiscoveryFragment.Factory, com.ralvera.DiscoveryFragment> {

        @Override
        public com.ralvera.DiscoveryFragment build() {
            final GenreDiscoveryFragment fragment = new GenreDiscoveryFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
