/*
 * Binds the loading screen to the fragment_loading layout. onCreate registers this fragment with
 * ViewInjector under its own bindingHelper. onViewCreated triggers onViewChanged, which finds the
 * progress view and shows it immediately. findViewById searches rootView, which is only set
 * between onCreateView and onDestroyView.
 */
package com.ralvera;

import android.view.View;
import org.androidannotations.api.builder.FragmentBuilder;

public final class LoadingFragment extends LoadingBaseFragment implements ViewFinder, InjectionTarget {


    private android.view.View rootView;
    private final ViewInjector bindingHelper = new ViewInjector();

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The layout is used only when the superclass returns no view.
            rootView = inflater.inflate(com.ralvera.android.R.layout.fragment_loading, container, false);
        }
        return rootView;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends FragmentBuilder<Builder, LoadingBaseFragment> {
        public final LoadingBaseFragment build() {
            LoadingFragment fragment = new LoadingFragment();
            fragment.setArguments(args);
            return fragment;
        }
        
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // bindingHelper is the installed notifier during registration and super.onCreate, and the
        // previous one is put back afterwards.
        ViewInjector parentBindingHelper = ViewInjector.replaceNotifier(bindingHelper);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(parentBindingHelper);
    }

    @java.lang.Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the view exists, so the progress lookup can succeed.
        bindingHelper.notifyViewChanged(this);
    }

    public void onViewChanged(ViewFinder finder) {
        progressView = finder.findViewById(com.ralvera.android.R.id.progress);
        // The indicator is made visible as soon as it is bound, with no separate call needed.
        show();
    }

    @java.lang.Override
    public android.view.View findViewById(int id) {
        // Returns null before the view is created and after it is destroyed.
        return (rootView == null) ? (null) : (rootView.findViewById(id));
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

}
