/*
 * Pairs a region-only locale with its calling code and defines the order used for country lists.
 */
package com.ralvera;

import java.util.Locale;

/**
 * Country built from a resource entry "region,calling code"; sorting puts the US first and orders
 * the rest by display name.
 */
public final class Country implements Comparable {
    public final Locale locale;
    public final String callingCode;


    private Country(Locale locale, String callingCode) {
        this.locale = locale;
        this.callingCode = callingCode;
    }

    /**
     * split[0] is the region and split[1] the calling code, so "US,1" gives region US with code
     * "1". An entry without a comma throws ArrayIndexOutOfBoundsException, and fields after the
     * second are ignored.
     */
    public static Country parse(String code) {
        String[] split   = code.split(",");
        String   callingCode = split[1];
        Locale   locale  = new Locale("", split[0]);
        return new Country(locale, callingCode);
    }

    private boolean isUnitedStates() {
        return StringUtils2.equalsIgnoreCase(locale.getCountry(), "us");
    }

    /**
     * The US check on this object comes first. Names are compared as display names in the default
     * locale, ignoring case.
     */
    @Override public int compareTo(Object another) {
        Country that = (Country) another;
        if (this.isUnitedStates()) {
            return -1;
        } else if (that.isUnitedStates()) {
            return 1;
        } else {
            return this.locale.getDisplayCountry().compareToIgnoreCase(that.locale.getDisplayCountry());
        }
    }
}
