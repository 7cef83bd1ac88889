/*
 * Stand-in for the host platform's country table, on java.util.Locale: English names and
 * two-letter codes.
 */
package kd.ebg.aqap.common.utils;

import java.util.Locale;

import kd.ebg.egf.common.framework.bank.info.CountryISOCode;

public class ISOCountryUtils {

    private static final ISOCountryUtils instance = new ISOCountryUtils();

    public static ISOCountryUtils getInstance() {
        return instance;
    }

    public CountryISOCode getCountryInfoByName(String name) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return new CountryISOCode(code);
            }
        }
        return null;
    }

    public CountryISOCode getCountryInfo(String code) {
        for (String isoCode : Locale.getISOCountries()) {
            if (isoCode.equalsIgnoreCase(code)) {
                return new CountryISOCode(isoCode);
            }
        }
        return null;
    }
}
