/*
 * Static helpers for phone numbers and the user's country, with the calling code and country name
 * cached in static fields. The code is detected lazily from, in order: the SIM line number, the
 * stored country_code preference, the SIM or locale country looked up in CountryList, and finally
 * libphonenumber's code for the default locale. storeCountry saves a user choice and refreshes
 * both caches. getCountryName relies on getCountryCode when no name is cached.
 */
package com.ralvera;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvera.android.app.WiperApplication;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhoneNumberHelper {
    private static final Logger log = LoggerFactory.getLogger(PhoneNumberHelper.class);

    private static String cachedCountryCode = "";
    private static String cachedCountryName = "";

    /**
     * Cannot be instantiated.
     */
    private PhoneNumberHelper() {
    }

    public static String getCountryCode(Context context) {
        // An empty cache triggers detection, so while detection yields empty, every call retries
        // it.
        if (StringUtils2.isEmpty(cachedCountryCode)) {
            detectCountryCode(context);
        }

        return cachedCountryCode;
    }

    public static String combineNumber(String countryCode, String nationalNumber) {
        // Returns null when either part is empty or the national part has fewer than 5 characters.
        // Otherwise the parts are joined with no plus sign, e.g. "44" and "2071234567" give
        // "442071234567".
        if (!StringUtils2.isNotEmpty(countryCode) || !StringUtils2.isNotEmpty(nationalNumber) ||
            nationalNumber.length() < 5)
        {
            return null;
        }
        return new StringBuilder(countryCode)
            .append(nationalNumber).toString();
    }

    private static void updateCountryName(Context context, String code) {
        String name = WiperApplication.getInstance().storage.prefs.getString("country_name", "");
        // A stored name wins. Only when none is stored is the name derived from the code, taking
        // the first country whose calling code matches ignoring case.
        if (StringUtils2.isEmpty(name) &&
            StringUtils2.isNotEmpty(code))
        {
            CountryList countryList = CountryList.getInstance(context);
            for (Country country : countryList.getCountries()) {
                if (country.callingCode.equalsIgnoreCase(code)) {
                    name = country.locale.getDisplayCountry();
                    cachedCountryName = name;
                    return;
                }
            }
            name = "";
        }

        cachedCountryName = name;
    }

    public static void storeCountry(Context context, String code, String name) {
        AppSettings settings = WiperApplication.getInstance().storage;
        settings.putStringAsync("country_code", code);
        settings.putStringAsync("country_name", name);

        // Detection reads the phone line first, so the stored code is used only when the line
        // number yields no calling code.
        detectCountryCode(context);
        updateCountryName(context, code);
    }

    public static boolean isSpecialCode(String code) {
        // An empty code is not special; only the first character decides.
        return code.length() > 0 && (code.charAt(0) == '#' || code.charAt(0) == '*');
    }

    public static String getCountryName(Context context) {
        if(StringUtils2.isEmpty(cachedCountryName)) {
            updateCountryName(context, getCountryCode(context));
        }

        return cachedCountryName;
    }

    public static String getNationalNumber(String number){
        try {
            Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
            return PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber);
        } catch (NumberParseException e) {
            log.debug("cannot extract national phone number");
            return "";
        }
    }

    public static String getPhoneLine(Context context) {
        TelephonyManager telephonyManager = SystemServices.getTelephonyManager(context);
        if (telephonyManager == null) {
            return "";
        }

        return telephonyManager.getLine1Number();
    }

    public static String wrapLtr(String text){
        // Wraps text in the Unicode left-to-right embedding and pop directional formatting marks,
        // so numbers keep their order inside right-to-left text.
        return "\u202a" + text + "\u202c";
    }

    public static String getSimCountry(Context context) {
        TelephonyManager telephonyManager = SystemServices.getTelephonyManager(context);
        String simCountry = "";

        if (telephonyManager != null) {
            Locale current = context.getResources().getConfiguration().locale;
            simCountry = StringUtils2.upperCase(telephonyManager.getSimCountryIso(), current);
        }
        return simCountry;
    }

    private static String getCountryCallingCode(String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

            String regionCode = util.getRegionCodeForNumber(phoneNumber);
            return Integer.toString(util.getCountryCodeForRegion(regionCode));
        } catch (NumberParseException e) {
            log.debug("cannot parse phone number: {}", number);
            return "";
        }
    }

    private static Phonenumber.PhoneNumber parseNumber(String numberToParse) throws NumberParseException{
        // With an empty default region, libphonenumber only parses numbers in international form
        // with a leading plus. Others throw, and the callers fall back.
        return PhoneNumberUtil.getInstance().parse(numberToParse, "");
    }

    private static void detectCountryCode(Context context) {
        String phoneLine = getPhoneLine(context);

        String countryCode = getCountryCallingCode(phoneLine);

        if (StringUtils2.isEmpty(countryCode)) {
            countryCode = WiperApplication.getInstance().storage.prefs.getString("country_code", "");
        }

        if (StringUtils2.isEmpty(countryCode)) {

            String simCountry = getSimCountry(context);
            if (StringUtils2.isBlank(simCountry)) {
                simCountry = Locale.getDefault().getCountry();
                countryCode = CountryList.getInstance(context).getCallingCode(simCountry);
            } else {
                countryCode = CountryList.getInstance(context).getCallingCode(simCountry);
            }

        }

        if (StringUtils2.isEmpty(countryCode)) {
            // getCountryCodeForRegion returns 0 for an unknown region, which is replaced by "1".
            countryCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));

            if (StringUtils2.equals(countryCode, "0")) {
                countryCode = "1";
            }
        }

        cachedCountryCode = countryCode;
    }
}
