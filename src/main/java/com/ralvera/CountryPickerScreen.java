/*
 * Concrete country picker that supplies the layout, menu and view binding for
 * CountryPickerFragment. onCreate makes this fragment's ViewInjector the current notifier and
 * registers the fragment as a view-change listener while it is current. onViewCreated then
 * notifies it, so onViewChanged finds the list view and calls setupList once the view exists.
 * findViewById resolves against the root view kept from onCreateView, which is cleared in
 * onDestroyView.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.androidannotations.api.builder.FragmentBuilder;

public final class CountryPickerScreen extends CountryPickerFragment implements ViewFinder,
        InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(CountryPickerScreen.class);

    /**
     * Each call returns a new builder whose build produces a CountryPickerScreen with the
     * builder's arguments.
     */
    public static CountryPickerFactory createFactory() {
        return new CountryPickerFactory();
    }

    public static final class CountryPickerFactory extends FragmentBuilder<CountryPickerFactory,
            CountryPickerFragment> {
        public final CountryPickerFragment build() {
            final CountryPickerScreen fragment = new CountryPickerScreen();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * A view from the superclass takes precedence; the country picker layout is inflated only when
     * it returns null.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_country_picker, container, false);
        }

        return rootView;
    }

    private final ViewInjector viewInjector = new ViewInjector();
    private View rootView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        // The listener registration happens while this fragment's injector is the current
        // notifier. The previous notifier is restored after super.onCreate.
        final ViewInjector old = ViewInjector.replaceNotifier(viewInjector);
        ViewInjector.registerOnViewChangedListener(this);

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(old);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflated before calling super, because the superclass looks up the country search item
        // in this menu.
        inflater.inflate(R.menu.fragment_country_picker, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged find real views.
        viewInjector.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(final ViewFinder viewFinder) {
        // The list view must be assigned before setupList, which sets the adapter on it.
        countriesList = (ListView) viewFinder.findViewById(R.id.countries_list);

        setupList();
    }

    @Override
    public final View findViewById(final int id) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

}
