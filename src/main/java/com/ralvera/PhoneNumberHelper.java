package com.ralvera;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvera.android.app.WiperApplication;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhoneNumberHelper {
    private static final Logger log = LoggerFactory.getLogger(PhoneNumberHelper.class);

    /**
     * An empty string means not detected yet; the getters detect again whenever the cached value
     * is empty.
     */
    private static String cachedCountryCode = "";
    private static String cachedCountryName = "";

    /**
     * Cannot be instantiated.
     */
    private PhoneNumberHelper() {
    }

    public static String getCountryCode(Context context) {
        if (StringUtils2.isEmpty((CharSequence) cachedCountryCode)) {
            detectCountryCode(context);
        }

        return cachedCountryCode;
    }

    /**
     * Returns null when either part is empty or the national part is shorter than 5 characters;
     * for example, "44" and "1234" give null.
     */
    public static String combineNumber(String countryCode, String nationalNumber) {
        if (!StringUtils2.isNotEmpty((CharSequence) countryCode) || !StringUtils2.isNotEmpty((CharSequence) nationalNumber) ||
            nationalNumber.length() < 5)
        {
            return null;
        }
        return new StringBuilder(countryCode)
            .append(nationalNumber).toString();
    }

    /**
     * A name stored in preferences wins; otherwise the code is matched against country names
     * without regard to case.
     */
    private static void updateCountryName(Context context, String code) {
        String name = WiperApplication.getInstance().storage.prefs.getString("country_name", "");
        if (StringUtils2.isEmpty((CharSequence) name) &&
            StringUtils2.isNotEmpty((CharSequence) code))
        {
            CountryList countryList = CountryList.getInstance(context);
            for (Country country : countryList.getCountries()) {
                if (country.name.equalsIgnoreCase(code)) {
                    name = country.locale.getDisplayCountry();
                    cachedCountryName = name;
                    return;
                }
            }
            // No match leaves the cached name empty, so the next getCountryName call searches
            // again.
            name = "";
        }

        cachedCountryName = name;
    }

    /**
     * The writes are asynchronous, so the detection below may still read the old stored code.
     */
    public static void storeCountry(Context context, String code, String name) {
        AppSettings settings = WiperApplication.getInstance().storage;
        settings.putStringAsync("country_code", code);
        settings.putStringAsync("country_name", name);

        detectCountryCode(context);
        updateCountryName(context, code);
    }

    /**
     * An empty code is never special; only a leading '#' or '*' counts.
     */
    public static boolean isSpecialCode(String code) {
        return code.length() > 0 && (code.charAt(0) == '#' || code.charAt(0) == '*');
    }

    public static String getCountryName(Context context) {
        if(StringUtils2.isEmpty((CharSequence) cachedCountryName)) {
            updateCountryName(context, getCountryCode(context));
        }

        return cachedCountryName;
    }

    /**
     * Returns an empty string, not null, when the number cannot be parsed.
     */
    public static String getNationalNumber(String number){
        try {
            Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
            return PhoneNumberUtil.a().a(phoneNumber);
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

        // This may be null or empty when the SIM exposes no line number.
        return telephonyManager.getLine1Number();
    }

    /**
     * Wraps the text in left-to-right embedding and pop-directional marks so that digits keep
     * their order in right-to-left layouts.
     */
    public static String wrapLtr(String text){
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

    /**
     * Returns the calling code as decimal text, or an empty string when parsing fails.
     */
    private static String getCountryCallingCode(String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
            final PhoneNumberUtil util = PhoneNumberUtil.a();

            int countryCallingCode = phoneNumber.getCountryCode();
            List<String> regionCodes = util.i.get(countryCallingCode);
            String regionCode;
            if (regionCodes == null) {
                String phoneNumberString = PhoneNumberUtil.a(phoneNumber);
                PhoneNumberUtil.b.log(Level.WARNING,
                        new StringBuilder(String.valueOf(phoneNumberString)
                                .length() + 54)
                                .append("Missing/invalid country_code (")
                                .append(countryCallingCode)
                                .append(") for number ")
                                .append(phoneNumberString)
                                .toString());
                regionCode = null;
            } else {
                // When a calling code is shared by several regions, the number itself chooses the
                // region.
                regionCode = regionCodes.size() == 1 ? regionCodes.get(0) :
                        util.a(phoneNumber, regionCodes);
            }
            return Integer.toString(util.d(regionCode));
        } catch (NumberParseException e) {
            log.debug("cannot parse phone number: {}", number);
            return "";
        }
    }

    /**
     * Parses without a default region, so only numbers with an international prefix can yield a
     * country code.
     */
    private static Phonenumber.PhoneNumber parseNumber(String numberToParse) throws NumberParseException{
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.a();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

        if (numberToParse == null) {
            throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER,
                    "The phone number supplied was null.");
        } else if (numberToParse.length() > 250) {
            throw new NumberParseException(NumberParseException.ErrorType.TOO_LONG,
                    "The string supplied was too long to parse.");
        }

        StringBuilder nationalNumber = new StringBuilder();
        int indexOfPhoneContext = numberToParse.indexOf(";phone-context=");
        // For RFC 3966 input, a phone-context starting with '+' is placed before the local part,
        // which gives a global number.
        if (indexOfPhoneContext > 0) {
                int phoneContextStart = indexOfPhoneContext + ";phone-context=".length();
                if (numberToParse.charAt(phoneContextStart) == '+') {
                    int phoneContextEnd = numberToParse.indexOf(';', phoneContextStart);
                    if (phoneContextEnd > 0) {
                        nationalNumber.append(numberToParse.substring(phoneContextStart, phoneContextEnd));
                    } else {
                        nationalNumber.append(numberToParse.substring(phoneContextStart));
                    }
                }

                // The text between "tel:" and the phone-context parameter is the local number.
                int globalPhoneNumberStart = numberToParse.indexOf("tel:");
                if (globalPhoneNumberStart >= 0) {
                    globalPhoneNumberStart += "tel:".length();
                } else {
                    globalPhoneNumberStart = 0;
                }

                nationalNumber.append(numberToParse.substring(globalPhoneNumberStart, indexOfPhoneContext));
            } else {
                String startsAt = "";

                Matcher matcher = PhoneNumberUtil.d.matcher(numberToParse);
                if (matcher.find()) {
                    startsAt = numberToParse.substring(matcher.start());

                    Matcher trailingCharsMatcher = PhoneNumberUtil.f.matcher(startsAt);
                    if (trailingCharsMatcher.find()) {
                        startsAt = startsAt.substring(0, trailingCharsMatcher.start());
                        PhoneNumberUtil.b.log(Level.FINER,
                                new StringBuilder(String.valueOf(startsAt).length() + 27)
                                        .append("Stripped trailing characters: ")
                                        .append(startsAt)
                                        .toString());
                    }

                    Matcher secondNumberMatcher = PhoneNumberUtil.e.matcher(startsAt);
                    if (secondNumberMatcher.find()) {
                        startsAt = startsAt.substring(0, secondNumberMatcher.start());
                    }
                }
                nationalNumber.append(startsAt);
            }

            // An ISDN subaddress and everything after it is removed before parsing.
            int indexOfIsdn = nationalNumber.indexOf(";isub=");
            if (indexOfIsdn > 0) {
                nationalNumber.delete(indexOfIsdn, nationalNumber.length());
            }
            if (PhoneNumberUtil.a(nationalNumber.toString())) {

                boolean isValid = (nationalNumber != null && nationalNumber.length() > 0 && PhoneNumberUtil.c.matcher(nationalNumber).lookingAt());
                // With an empty default region, only input that passes the validity check can go
                // on.
                if (phoneUtil.b("") || isValid) {
                    String numberExtension = PhoneNumberUtil.b(nationalNumber);
                    if (numberExtension.length() > 0) {
                        phoneNumber.setExtension(numberExtension);
                    }

                    Phonemetadata.PhoneMetadata regionMetadata = phoneUtil.c("");
                    StringBuilder normalizedNationalNumber = new StringBuilder();
                    int countryCode;
                    try {
                        countryCode = phoneUtil.a(nationalNumber.toString(), regionMetadata,
                                normalizedNationalNumber, phoneNumber);
                    } catch (NumberParseException e) {
                        Matcher matcher = PhoneNumberUtil.c.matcher(nationalNumber.toString());
                        // An invalid country code with a leading plus is tried once more on the
                        // text after the plus.
                        if (e.getErrorType() == NumberParseException.ErrorType.INVALID_COUNTRY_CODE &&
                                matcher.lookingAt())
                        {
                            int countryCodeIndex = phoneUtil.a(nationalNumber.substring(matcher.end()), regionMetadata, normalizedNationalNumber, phoneNumber);

                            if (countryCodeIndex != 0) {
                                countryCode = countryCodeIndex;
                            } else {
                                throw new NumberParseException(NumberParseException.ErrorType.INVALID_COUNTRY_CODE,
                                        "Could not interpret numbers after plus-sign.");
                            }
                        } else {
                            throw new NumberParseException(e.getErrorType(), e.getMessage());
                        }
                    }

                    if (countryCode != 0) {
                        List<String> regionCodes = phoneUtil.i.get(countryCode);
                        // The first region listed for the calling code supplies the metadata, and
                        // "001" selects non-geographic metadata.
                        String defaultRegion = regionCodes == null ? "ZZ" : regionCodes.get(0);
                        if (!defaultRegion.equals("")) {
                            if ("001".equals(defaultRegion))
                                regionMetadata = phoneUtil.a(countryCode);
                            else
                                regionMetadata = phoneUtil.c(defaultRegion);
                        }
                    } else {
                        PhoneNumberUtil.a(nationalNumber);
                        normalizedNationalNumber.append(nationalNumber);
                        phoneNumber.setCountryCode(regionMetadata.getCountryCode());
                    }

                    // National numbers are checked as 2 to 17 digits both before and after prefix
                    // stripping.
                    if (normalizedNationalNumber.length() < 2) {
                        throw new NumberParseException(NumberParseException.ErrorType.TOO_SHORT_NSN,
                                "The string supplied is too short to be a phone number.");
                    }
                    if (regionMetadata != null) {
                        StringBuilder carrierCode = new StringBuilder();
                        StringBuilder potentialNationalNumber = new StringBuilder(normalizedNationalNumber);
                        phoneUtil.a(potentialNationalNumber, regionMetadata, carrierCode);
                        // A national prefix or carrier code is kept stripped only if the rest is
                        // still not too short for the region's pattern.
                        if (PhoneNumberUtil.a(phoneUtil.j.a(regionMetadata.getGeneralDesc().getPossibleNumberPattern()),
                                potentialNationalNumber.toString()) != PhoneNumberUtil.ValidationResult.TOO_SHORT) {
                            normalizedNationalNumber = potentialNationalNumber;
                        }
                    }


                    int lengthOfNationalNumber = normalizedNationalNumber.length();
                    if (lengthOfNationalNumber < 2) {
                        throw new NumberParseException(NumberParseException.ErrorType.TOO_SHORT_NSN,
                                "The string supplied is too short to be a phone number.");
                    }
                    if (lengthOfNationalNumber > 17) {
                        throw new NumberParseException(NumberParseException.ErrorType.TOO_LONG,
                                "The string supplied is too long to be a phone number.");
                    }

                    PhoneNumberUtil.a(normalizedNationalNumber.toString(), phoneNumber);
                    // The national number is stored as a long, so leading zeros are preserved only
                    // through the setting made just above.
                    phoneNumber.setNationalNumber(Long.parseLong(normalizedNationalNumber.toString()));
                    return phoneNumber;

                } else {
                    throw new NumberParseException(NumberParseException.ErrorType.INVALID_COUNTRY_CODE,
                            "Missing or invalid default region.");
                }

            } else {
                throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER,
                        "The string supplied did not seem to be a phone number.");
            }
    }

    /**
     * The order of fallbacks is: the line number, the stored code, the SIM or locale country, and
     * finally the locale's calling code.
     */
    private static void detectCountryCode(Context context) {
        String phoneLine = getPhoneLine(context);

        String countryCode = getCountryCallingCode(phoneLine);

        if (StringUtils2.isEmpty((CharSequence) countryCode)) {
            countryCode = WiperApplication.getInstance().storage.prefs.getString("country_code", "");
        }

        if (StringUtils2.isEmpty((CharSequence) countryCode)) {

            String simCountry = getSimCountry(context);
            // A blank SIM country falls back to the default locale's country.
            if (StringUtils2.isBlank((CharSequence) simCountry)) {
                simCountry = Locale.getDefault().getCountry();
                countryCode = CountryList.getInstance(context).getCountryName(simCountry);
            } else {
                countryCode = CountryList.getInstance(context).getCountryName(simCountry);
            }

        }

        if (StringUtils2.isEmpty((CharSequence) countryCode)) {
            countryCode = String.valueOf(PhoneNumberUtil.a().d(Locale.getDefault().getCountry()));

            // A calling code of 0 means the locale is unknown, so "1" is used.
            if (StringUtils2.equals((CharSequence) countryCode, (CharSequence) "0")) {
                countryCode = "1";
            }
        }

        cachedCountryCode = countryCode;
    }
}
