/*
 * Lists countries and reports the one the user taps to a host Callback, after recording its code
 * and name through PhoneNumberHelper. Once listView is bound, loadCountries fills it with an
 * adapter over CountryUtils' countries. onCreateOptionsMenu hands that same adapter to a
 * SearchHandler attached to the country search menu item.
 */
package com.ralvera.android.ui.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvera.android.R;
import com.ralvera.android.ui.adapter.CountryAdapter;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.PhoneNumberHelper;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.android.utils.countries.CountryInfo;
import com.ralvera.android.utils.countries.CountryUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryPickerFragment extends TrackedFragment implements AdapterView.OnItemClickListener, Filterable {

    private static final Logger log = LoggerFactory.getLogger(CountryPickerFragment.class);

    private CountryAdapter adapter;

    protected ListView listView;

    /**
     * Returns a CountryPickerFragment_, the subclass that binds listView and calls loadCountries.
     */
    public static CountryPickerFragment build() {
        return CountryPickerFragment_.builder().build();
    }

    private Callback callback;

    public interface Callback {
        void onCountrySelected(String countryCode);
    }

    private final SearchHandler searchHandler = new SearchHandler();

    public void loadCountries() {
        adapter = new CountryAdapter(CountryUtils.getInstance(getActivity()).getCountries());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CountryInfo countryInfo = adapter.getItem(position);

        log.debug(countryInfo.toString());

        String countryCode = countryInfo.getCountryCode();
        PhoneNumberHelper.storeCountry(getActivity(), countryCode, countryInfo.getCountryName());

        // setCallback must have been called before the first tap, because the callback is not
        // null-checked here.
        callback.onCountrySelected(countryCode);
    }

    @Override
    public FilterableAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.menu_country_search);
        // Uses the adapter set by loadCountries. The search item exists only after the subclass
        // has inflated the picker menu.
        searchHandler.install(searchItem, getActivity(), adapter, this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
