/*
 * Binds the music tab screen to the fragment_music layout. onCreate registers with ViewInjector
 * under its own bindingHelper. onViewCreated leads to onViewChanged, which assigns pageSwitcher
 * and viewPager, then calls setupPager. findViewById searches rootView, which is only valid while
 * the view exists.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
public final class MusicFragment extends MusicTabsFragment implements ViewFinder, InjectionTarget{

    private android.view.View rootView;
    private final ViewInjector bindingHelper = new ViewInjector();

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Used only when the superclass produced no view.
            rootView = inflater.inflate(com.ralvera.android.R.layout.fragment_music, container, false);
        }
        return rootView;
    }

    /**
     * There is no newBuilder factory here, so callers construct Builder directly. build returns
     * the concrete MusicFragment typed as MusicTabsFragment.
     */
    public static final class Builder extends FragmentBuilder<Builder, MusicTabsFragment> {

        @Override
        public MusicTabsFragment build() {
            final MusicFragment fragment = new MusicFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // bindingHelper serves as notifier during registration and super.onCreate, and the earlier
        // notifier is restored afterwards.
        ViewInjector parentBindingHelper = ViewInjector.replaceNotifier(bindingHelper);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(parentBindingHelper);
    }

    @java.lang.Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after rootView is set, so the lookups in onViewChanged can find views.
        bindingHelper.notifyViewChanged(this);
    }

    public void onViewChanged(ViewFinder finder) {
        pageSwitcher = (com.ralvera.android.ui.music.view.MusicPageSwitcher)(finder.findViewById(com.ralvera.android.R.id.music_page_switcher));
        viewPager = (com.ralvera.android.ui.util.view.BlockingViewPager)(finder.findViewById(com.ralvera.android.R.id.view_pager));
        // Called after both views are assigned, since setupPager can depend on them.
        setupPager();
    }

    @java.lang.Override
    public android.view.View findViewById(int id) {
        // Returns null once onDestroyView has cleared rootView.
        return (rootView == null) ? (null) : (rootView.findViewById(id));
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

}
