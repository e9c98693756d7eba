/*
 * Searchable country list for onboarding. loadCountries fills a CountryAdapter from CountryUtils
 * and makes this fragment the row click listener. onCreateOptionsMenu attaches a SearchHandler to
 * that same adapter, so loadCountries must run first or the handler gets a null adapter. Picking a
 * row saves the country code and name through PhoneNumberHelper, tracks the pick if it came from a
 * search, and calls the callback in one of two forms chosen by countryNameReturn.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.adapter.CountryAdapter;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.PhoneNumberHelper;
import com.ralvera.android.utils.countries.CountryInfo;
import com.ralvera.android.utils.countries.CountryUtils;
import com.ralvera.android.utils.search.SearchHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryPickerFragment extends TrackedFragment implements AdapterView.OnItemClickListener, Filterable {
	
	private static final Logger log = LoggerFactory.getLogger(CountryPickerFragment.class);

	private final SearchHandler searchHandler = new SearchHandler();

    protected ListView listView;
	private CountryAdapter adapter;
	
	/**
	 * Defaults to false, so the callback gets only the code unless setCountryNameReturn(true) is
	 * called.
	 */
	private boolean countryNameReturn;
	private Callback callback;


	public static CountryPickerFragment build() {
		// Instances come from CountryPickerFragment_'s builder, not from this class's constructor.
		return CountryPickerFragment_.builder().build();
	}
	
	
	public void loadCountries() {
		// Uses the application context, so the country source does not hold on to the activity.
		adapter = new CountryAdapter(CountryUtils.getInstance(getActivity().getApplicationContext()).getCountries());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final CountryInfo countryInfo = adapter.getItem(position);
		log.debug(countryInfo.toString());

        final String countryCode = countryInfo.getCountryCode();
        final String countryName = countryInfo.getCountryName();

        // The choice is saved before the callback is called.
        PhoneNumberHelper.storeCountry(getActivity().getApplicationContext(), countryCode, countryName);
		
		// A null, empty or whitespace filter does not count as a search. Picking a row while "ger"
		// is typed tracks SEARCH_HINT; picking with no filter tracks nothing.
		if (StringUtils.isNotBlank(adapter.getCurrentFilter().orNull())) {
			track(MixPanel.Event.SEARCH_COUNTRY(MixPanel.Event.SearchCountryResult.SEARCH_HINT));
		}
		
		if (countryNameReturn) {
			callback.onCountrySelected(countryCode, countryName);
		} else {
			callback.onCountrySelected(countryCode);
		}
	}
	
	@Override
	public FilterableAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem searchItem = menu.findItem(R.id.menu_country_search);
		// Passes this fragment as the Filterable, so the handler reaches the adapter through
		// getAdapter.
		searchHandler.install(searchItem, getActivity(), adapter, this);
		searchHandler.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					track(MixPanel.Event.SEARCH_COUNTRY(MixPanel.Event.SearchCountryResult.SEARCH_BUTTON));
				}
				// Returning false leaves the action unconsumed, so default handling still runs
				// after the search tap is tracked.
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	public boolean isCountryNameReturn() {
		return countryNameReturn;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	

	public void setCountryNameReturn(boolean countryNameReturn) {
		this.countryNameReturn = countryNameReturn;
	}


	public interface Callback {
        void onCountrySelected(String countryCode, String countryName);
		void onCountrySelected(String countryCode);
	}
	
}
