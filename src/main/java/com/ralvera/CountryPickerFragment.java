/*
 * Shows a searchable list of countries. Tapping a row stores the chosen calling code and country
 * name through PhoneNumberHelper and reports them to a CountrySelectionListener.
 * CountryPickerScreen supplies the layout and menu and calls setupList once the list view is
 * found. The adapter built there then serves as the search data source. Search use is reported as
 * an analytics event both from the keyboard search action and from a pick made while a filter is
 * active.
 */
package com.ralvera;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class CountryPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener , PagedFragment {
    private static final Logger logger = LoggerFactory.getLogger(CountryPickerFragment.class);
    /**
     * Called on every row click without a null check, so it must be set before the list is used.
     */
    public CountrySelectionListener listener;
    protected ListView countriesList;
    /**
     * Chooses the callback: true calls onCountrySelected with code and name, false calls
     * onCountryChosen with the code only.
     */
    public boolean returnDisplayName;
    private CountryListAdapter adapter;
    private final SearchHandler searchHelper = new SearchHandler();

    /**
     * Builds a picker through CountryPickerScreen's factory and assigns the given listener, which
     * must be a CountrySelectionListener because of the cast.
     */
    public static final Function<CountrySelectionListener, CountryPickerFragment> FACTORY = new Function() {

        @Override
        public CountryPickerFragment apply(@Nonnull final Object listener) {
            final CountryPickerFragment fragment = CountryPickerScreen.createFactory().build();
            fragment.listener = (CountrySelectionListener) listener;
            return fragment;
        }
    };

    public static CountryPickerFragment newInstance() {
        return CountryPickerScreen.createFactory().build();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Runs only when an AppCompat activity is present. It expects the subclass to have
        // inflated a menu containing the country search item beforehand.
        for (final AppCompatActivity activity : getCompatActivity().asSet()) {
            final MenuItem item = menu.findItem(R.id.menu_country_search);
            searchHelper.attach(item, activity, this);
            searchHelper.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onEvent(AnalyticsEvents.countryCodeSearched(Properties.SearchCountryResult.SEARCH_BUTTON));
                  }
                  // Returning false leaves the editor action unconsumed, so the default handling
                  // still runs after the analytics event.
                  return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public interface CountrySelectionListener {
        public void onCountrySelected(final String countryPhoneCode, final String countryName);

        public void onCountryChosen(final String countryPhoneCode);
    }

    /**
     * Must run after countriesList is assigned. The adapter is rebuilt from CountryList on each
     * call, and the action bar is made transparent with an up arrow.
     */
    public final void setupList() {
        for (final ActionBar actionBar : getSupportActionBar().asSet()) {
            actionBar.setTitle(getResources().getString(R.string.select_country_code));
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        adapter = new CountryListAdapter(CountryList.getInstance(getActivity().getApplicationContext()).getCountries());

        countriesList.setAdapter(adapter);
        countriesList.setOnItemClickListener(this);
    }

    /**
     * Absent until setupList has created the adapter.
     */
    @Override
    public final Optional<FilterableAdapter> getDataSource() {
        return Optional.<FilterableAdapter>fromNullable(adapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final Country country = adapter.getItem(position);
        logger.debug(country.toString());

        final String code = country.callingCode;
        final String displayCountry = country.locale.getDisplayCountry();
        // The choice is stored before the listener is told, so code that reacts to the callback
        // can already read it back.
        PhoneNumberHelper.storeCountry(getActivity().getApplicationContext(), code, displayCountry);

        // A pick made while the filter text is non-empty counts as a search-driven selection.
        if (StringUtils2.isNotEmpty(adapter.filter.filterText.orNull())) {
          onEvent(AnalyticsEvents.countryCodeSearched(Properties.SearchCountryResult.SEARCH_HINT));
        }

        if (returnDisplayName) {
            listener.onCountrySelected(code, displayCountry);
        } else {
            listener.onCountryChosen(code);
        }
    }
}
