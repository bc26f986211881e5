// Stand-in for rilixtech CountryCodePicker's Country: a country's name and dial code.
package com.rilixtech.widget.countrycodepicker;

public class Country {
    private final String phoneCode;
    private final String name;

    public Country(String phoneCode, String name) {
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }
}
