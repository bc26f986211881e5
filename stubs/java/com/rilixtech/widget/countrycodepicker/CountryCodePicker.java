// Stand-in for rilixtech's CountryCodePicker: a view showing "+<code>"; a tap opens a list dialog
// of the countries libphonenumber supports (names from Locale). The default is the device locale's
// country, or +1 when that has no dial code.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private Country selected;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        String iso = getResources().getConfiguration().getLocales().get(0).getCountry();
        // No XML attributes are read, such as the library's default country, so the default comes
        // only from the device locale.
        selected = country(iso == null ? "" : iso.toUpperCase(Locale.US));
        if (selected.getPhoneCode().equals("0")) selected = country("US");
        showSelected();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    public String getSelectedCountryCode() {
        return selected.getPhoneCode();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    private static Country country(String iso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso);
        return new Country(String.valueOf(code), new Locale("", iso).getDisplayCountry());
    }

    private void showSelected() {
        setText("+" + selected.getPhoneCode());
    }

    private void showDialog() {
        final List<Country> countries = new ArrayList<>();
        for (String iso : PhoneNumberUtil.getInstance().getSupportedRegions()) countries.add(country(iso));
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        String[] items = new String[countries.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = countries.get(i).getName() + " (+" + countries.get(i).getPhoneCode() + ")";
        // The dialog is a plain list with no flags or search box, unlike the library's picker.
        new AlertDialog.Builder(getContext())
                .setTitle("Select country")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = countries.get(which);
                        showSelected();
                        if (listener != null) listener.onCountrySelected(selected);
                    }
                })
                .show();
    }
}
