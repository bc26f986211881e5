// Stand-in for the ybs country picker's CountryPickerListener: told which row the user tapped.
package com.ybs.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
