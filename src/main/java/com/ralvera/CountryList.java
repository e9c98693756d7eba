/*
 * Shares one country list across the process. getInstance publishes a single instance through
 * compare-and-set. The sorted list is built from the countries resource on the first getCountries
 * call and then cached by the memoizing supplier. getCallingCode scans that cached list from the
 * start.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import com.google.common.base.Supplier;

public final class CountryList {
    private static final AtomicReference<CountryList> INSTANCE = new AtomicReference<>();

    private final Supplier<ImmutableList<Country>> countries;


    private CountryList(Context context) {
        countries = Suppliers.memoize(new CountriesSupplier(context));
    }

    /**
     * Two threads can both see null and each build an instance. Only the first compare-and-set
     * succeeds, and the loser adopts the winner's instance. The context held is the one from the
     * winning call; contexts passed later are ignored.
     */
    public static CountryList getInstance(Context context) {
        CountryList countryList = INSTANCE.get();
        if (countryList == null) {
            countryList = new CountryList(context);

            if (!INSTANCE.compareAndSet(null, countryList)) {
                countryList = INSTANCE.get();
            }
        }
        return countryList;
    }

    public final ImmutableList<Country> getCountries() {
        return countries.get();
    }

    /**
     * Region codes are matched ignoring case, and the first match wins. For example, "us" returns
     * the US entry's code. When nothing matches, the result is the empty string, not null.
     */
    public final String getCallingCode(String code) {
        String result = "";
        for (Country country : getCountries()) {
            if (country.locale.getCountry().equalsIgnoreCase(code)) {
                result = country.callingCode;
                break;
            }
        }
        return result;
    }

    final class CountriesSupplier implements Supplier<ImmutableList<Country>> {
        private final Context context;

        public CountriesSupplier(Context context) {
            this.context = context;
        }

        /**
         * Runs once per CountryList because of the memoizing wrapper. Parsing happens per entry,
         * and the sort puts the US first.
         */
        @Override public final ImmutableList<Country> get() {
            String[] countryList = context.getResources().getStringArray(R.array.countries);
            ArrayList<Country> countries = Lists.newArrayListWithCapacity(countryList.length);
            for (String countryStr : countryList) {
                Country country = Country.parse(countryStr);
                countries.add(country);
            }
            Collections.sort(countries);
            return ImmutableList.copyOf(countries);
        }
    }
}
