/*
 * Lists countries as a dial code plus a name and narrows the list with a text query. The nested
 * filter writes filteredCountriesInfo in publishResults and then notifies the list. Every read of
 * the count and of items goes through that field and falls back to the full countriesInfo list
 * while it is null. A null filtered list therefore means no filter is in effect, and an empty
 * query also produces null.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.contacts.profile.CountryView;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.android.utils.countries.CountryInfo;
import com.ralvera.GeneralUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CountryAdapter extends BaseAdapter implements FilterableAdapter {
    private final List<CountryInfo> countriesInfo;
    private final CountriesFilter countriesFilter = new CountriesFilter();

    /**
     * Null whenever no query narrows the list; otherwise it holds the matching subset in the
     * original order.
     */
    private List<CountryInfo> filteredCountriesInfo;

    public CountryAdapter(List<CountryInfo> countriesInfo) {
        this.countriesInfo = countriesInfo;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CountryInfo countryInfo = getItem(i);

        CountryView countryView;
        if (view == null) {
            countryView = CountryView.create(viewGroup.getContext());
        } else {
            countryView = (CountryView) view;
        }
        // The dial code is shown with a leading plus sign, so code 44 becomes "+44".
        countryView.setCountry("+" + countryInfo.getCountryCode(), countryInfo.getCountryName());
        return countryView;
    }

    @Override
    public Filter getFilter() {
        return countriesFilter;
    }

    @Override
    public Optional<CharSequence> getCurrentFilter() {
        return countriesFilter.getCurrentFilter();
    }

    @Override
    public CountryInfo getItem(int i) {
        // Returns null for positions at or past getCount instead of throwing.
        return i < getCount() ? filteredCountriesInfo == null ? countriesInfo.get(i) : filteredCountriesInfo.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the filter changes.
        return i;
    }

    @Override
    public int getCount() {
        return filteredCountriesInfo == null ? countriesInfo.size() : filteredCountriesInfo.size();
    }

    @Override
    public int getUnfilteredCount() {
        return countriesInfo.size();
    }

    @Override
    public boolean isSuggestionMode() {
        return false;
    }

    @Override
    public SearchSuggestions getSuggestionTask() {
        return SearchSuggestions.stub;
    }

    private class CountriesFilter extends Filter {
        /**
         * Starts absent; publishResults replaces it with each query it publishes.
         */
        private Optional<CharSequence> currentFilter = Optional.absent();

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();
            result.values = GeneralUtils.nullVoid;
            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            currentFilter = Optional.fromNullable(charSequence);

            // A null result value clears both the remembered query and the filtered list, which
            // brings back the full list.
            if (filterResults.values == null) {
                currentFilter = null;
                filteredCountriesInfo = null;
            } else {
                filteredCountriesInfo = filteredCountries(charSequence);
            }

            notifyDataSetChanged();
        }

        private List<CountryInfo> filteredCountries(CharSequence charSequence) {
            List<CountryInfo> filteringResult;

            // An empty or null query returns null, which getCount and getItem treat as unfiltered.
            if (StringUtils.isEmpty(charSequence)) {
                filteringResult = null;
            } else {
                filteringResult = Lists.newArrayList();

                for (CountryInfo countryInfo : countriesInfo) {
                    // Case-insensitive substring match on the name or the ISO code. The query "us"
                    // keeps any country whose name or code contains "us", "US" or "Us".
                    if (StringUtils.containsIgnoreCase(countryInfo.getCountryName(), charSequence) ||
                            StringUtils.containsIgnoreCase(countryInfo.getCountryIso(), charSequence)) {
                        filteringResult.add(countryInfo);
                    }
                }
            }

            return filteringResult;
        }

        public Optional<CharSequence> getCurrentFilter() {
            return currentFilter;
        }
    }
}
