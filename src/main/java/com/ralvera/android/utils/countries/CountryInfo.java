/*
 * Mutable holder for one country's dialing code, ISO code and display name. compareTo orders
 * countries by name, ignoring case, which lets Collections.sort put a list in alphabetical order.
 * If either country's name is unset, compareTo throws NullPointerException.
 */
package com.ralvera.android.utils.countries;

public class CountryInfo implements Comparable<CountryInfo> {
    private String countryCode;
    private String countryIso;
    private String countryName;



    @Override
    public int compareTo(CountryInfo that) {
        return countryName.compareToIgnoreCase(that.countryName);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
