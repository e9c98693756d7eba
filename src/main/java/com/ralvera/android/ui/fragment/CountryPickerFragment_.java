/*
 * Connects CountryPickerFragment to its layout and options menu. onCreate registers the fragment
 * with this instance's ViewInjector, which is installed only while init_ and the superclass's
 * onCreate run; init_ also opts into an options menu. onCreateView keeps the root view so
 * findViewById can search it. onViewCreated notifies the injector, and onViewChanged binds the
 * country list and loads the countries into it.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class CountryPickerFragment_
    extends CountryPickerFragment
    implements ViewFinder, InjectionTarget
{

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the picker layout only when the superclass returned no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_country_picker, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
        // Without this the platform does not call onCreateOptionsMenu, so the search item would
        // never be installed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CountryPickerFragment_.FragmentBuilder_ builder() {
        return new CountryPickerFragment_.FragmentBuilder_();
    }

    public void onViewChanged(ViewFinder hasViews) {
        listView = ((ListView) hasViews.findViewById(R.id.countries_list));
        // listView must be assigned before loadCountries, which sets the adapter and the click
        // listener on it.
        loadCountries();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated before calling the superclass, whose findItem for the search item
        // would otherwise find nothing.
        menuInflater.inflate(R.menu.fragment_country_picker, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public CountryPickerFragment build() {
            CountryPickerFragment_ fragment_ = new CountryPickerFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
