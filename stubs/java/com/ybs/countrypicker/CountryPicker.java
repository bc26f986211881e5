// Stand-in for the ybs country picker's CountryPicker: a dialog listing every region libphonenumber
// supports (flag placeholder, name, dial code) under a search box that filters by name. Tapping a
// row calls the listener; the caller dismisses the dialog.
package com.ybs.countrypicker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;
    private List<Country> allCountries;
    private final List<Country> shown = new ArrayList<>();
    private BaseAdapter adapter;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.countrypicker_dialog, container, false);
        TextView title = view.findViewById(R.id.countrypicker_title);
        title.setText(getArguments() != null ? getArguments().getString("dialogTitle") : null);

        allCountries = Country.getAllCountries();
        for (Country country : allCountries) {
            country.loadFlagByCode(getContext());
        }
        shown.addAll(allCountries);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public Object getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.countrypicker_row, parent, false);
                }
                Country country = shown.get(position);
                ((ImageView) row.findViewById(R.id.countrypicker_row_flag)).setImageResource(country.getFlag());
                ((TextView) row.findViewById(R.id.countrypicker_row_name)).setText(country.getName());
                ((TextView) row.findViewById(R.id.countrypicker_row_dial_code)).setText(country.getDialCode());
                return row;
            }
        };
        ListView list = view.findViewById(R.id.countrypicker_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Country country = shown.get(position);
                if (listener != null) {
                    listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
                }
            }
        });

        EditText search = view.findViewById(R.id.countrypicker_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        return view;
    }

    private void filter(String query) {
        String q = query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (Country country : allCountries) {
            if (country.getName().toLowerCase(Locale.getDefault()).contains(q)) {
                shown.add(country);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
