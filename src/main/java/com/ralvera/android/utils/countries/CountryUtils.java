/*
 * Builds the country list from the countries string-array resource at most once per process and
 * answers lookups by ISO code and by dialing code. A single shared instance is kept in an
 * AtomicReference. The list is built on the first getCountries call and memoized, so every caller
 * gets the same mutable ArrayList. Lookups scan the list in order and return an empty string when
 * nothing matches.
 */
package com.ralvera.android.utils.countries;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public final class CountryUtils {
    private static final int ISO_POSITION = 0;
    private static final int CODE_POSITION = 1;
    private static final String ISO_US = "us";
    private static final AtomicReference<CountryUtils> instance = new AtomicReference<>();

    private final Supplier<ArrayList<CountryInfo>> countriesSupplier;


    /**
     * If two threads race, both may build an instance, but compareAndSet keeps only the first one
     * stored and the loser returns it instead. The context passed to any later call is ignored.
     */
    public static CountryUtils getInstance(Context context) {
        CountryUtils countryUtils = instance.get();

        if (countryUtils == null) {
            countryUtils = new CountryUtils(context);
            if (!instance.compareAndSet(null, countryUtils)) {
                countryUtils = instance.get();
            }
        }

        return countryUtils;
    }

    private CountryUtils(Context context) {
        // Suppliers.memoize runs the loader on the first get only and returns that same list from
        // then on.
        this.countriesSupplier = Suppliers.memoize(new CountryLoader(context));
    }




    public ArrayList<CountryInfo> getCountries() {
        return countriesSupplier.get();
    }

    /**
     * The ISO code is matched ignoring case, so "US" finds "us", and the first match wins. A null
     * ISO code matches nothing and gives "".
     */
    public String getCodeByIso(String iso) {
        List<CountryInfo> countries = getCountries();

        for (CountryInfo countryInfo : countries) {
            if (countryInfo.getCountryIso().equalsIgnoreCase(iso)) {
                return countryInfo.getCountryCode();
            }
        }

        return "";
    }

    public String getNameByCode(String code) {
        // A null or blank code skips the scan and returns "".
        if (StringUtils.isNotBlank(code)) {
            List<CountryInfo> countries = getCountries();

            for (CountryInfo countryInfo : countries) {
                if (countryInfo.getCountryCode().equalsIgnoreCase(code)) {
                    return countryInfo.getCountryName();
                }
            }
        }

        return "";
    }




    private class CountryLoader implements Supplier<ArrayList<CountryInfo>> {
        private final Context context;

        @Override
        public ArrayList<CountryInfo> get() {
            ArrayList<CountryInfo> countries = new ArrayList<>();
            String[] countriesResources = context.getResources().getStringArray(R.array.countries);
            Optional<CountryInfo> US = Optional.absent();

            for (String s : countriesResources) {
                // Each entry is split on commas, with the ISO code first and the dialing code
                // second, so "ab,12" gives ISO "ab" and code "12"; any further fields are ignored.
                String[] data = s.split(",");
                CountryInfo countryInfo = new CountryInfo();

	            countryInfo.setCountryIso(data[ISO_POSITION]);
	            countryInfo.setCountryCode(data[CODE_POSITION]);
	            Locale locale = new Locale("", data[ISO_POSITION]);
	            // The name is shown in the default locale at load time. Because the list is
	            // memoized, later locale changes do not rename the countries.
	            countryInfo.setCountryName(locale.getDisplayCountry());

                // This equals is case-sensitive, so only a lowercase "us" entry is held back; if
                // there are several, the last one wins.
                if (countryInfo.getCountryIso().equals(ISO_US)) {
                    US = Optional.of(countryInfo);
                } else {
                    countries.add(countryInfo);
                }
            }

            // Sorted by name, with the US always first
            Collections.sort(countries);
            // US.get() throws IllegalStateException when the resource has no "us" entry.
            countries.add(0, US.get());

            return countries;
        }

        public CountryLoader(Context context) {
            this.context = context;
        }
    }
}
