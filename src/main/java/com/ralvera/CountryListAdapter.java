/*
 * Backs the country picker list. It renders each Country as a CountryView showing the calling code
 * and the localized country name. It filters the list with a predicate that tests a (country,
 * query) pair against the display name, the locale's country code and the calling code.
 */
package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.contacts.profile.CountryView;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import com.google.common.base.Predicate;

public final class CountryListAdapter extends FilterableListAdapter<Country> {

    public CountryListAdapter(final ImmutableList<Country> countries) {
        super(countries, new CountryFilter());
    }

    @Override
    public final View getView(final int position,
            final View convertView,
            final ViewGroup parent) {
        final Country country = getItem(position);
        final CountryView contactView;

        // Reuses the recycled row when given one. Otherwise it creates a new CountryView, so
        // convertView must always be a CountryView.
        if (convertView == null) {
            contactView = CountryView.create(parent.getContext());
        } else {
            contactView = (CountryView) convertView;
        }
        // The calling code is shown with a leading plus.
        contactView.setCountry("+" + country.callingCode, country.locale.getDisplayCountry());

        return contactView;
    }


    /**
     * Receives a Pair of country and query and matches case-insensitively on any of three fields.
     * For example, a query of "us" matches a country whose locale code is "US", even if its
     * display name lacks "us".
     */
    static final class CountryFilter implements Predicate {
        @Override
        public final boolean apply(@Nonnull final Object input) {
            @SuppressWarnings("unchecked")
            final Pair<Country, CharSequence> pair = (Pair<Country, CharSequence>) input;
            final Country c = pair.getLeft();
            final CharSequence q = pair.getRight();
            return StringUtils2.containsIgnoreCase(c.locale.getDisplayCountry(), q)
                    || StringUtils2.containsIgnoreCase(c.locale.getCountry(), q)
                    || StringUtils2.containsIgnoreCase(c.callingCode, q);
        }
    }
}
