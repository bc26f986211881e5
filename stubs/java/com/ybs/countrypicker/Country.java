// Stand-in for the ybs country picker's Country: a region libphonenumber supports, with its name
// (from Locale), ISO code and dial code ("+" and libphonenumber's country calling code). All
// countries share one placeholder flag drawable.
package com.ybs.countrypicker;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {
    private final String code;
    private final String name;
    private final String dialCode;
    private int flag;

    private Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    // iso is a two-letter region code in any case (e.g. a SIM's "us"); null if not supported.
    public static Country getCountryByISO(String iso) {
        if (iso == null) return null;
        String code = iso.toUpperCase(Locale.US);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (!util.getSupportedRegions().contains(code)) return null;
        return new Country(code, new Locale("", code).getDisplayCountry(), "+" + util.getCountryCodeForRegion(code));
    }

    // Every supported region, sorted by name.
    static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            Country country = getCountryByISO(region);
            if (country != null) countries.add(country);
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.name, b.name);
            }
        });
        return countries;
    }

    public void loadFlagByCode(Context context) {
        // The context is not used; the library looks up a drawable named after the code through
        // it.
        flag = R.drawable.countrypicker_flag;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    int getFlag() {
        return flag;
    }
}
