/*
 * Lets the user replace the account's phone number after re-entering the current one. Two included
 * layouts, old and new, each hold a country code picker and a number field. Continue checks that
 * both fields are filled and that the old number, built as "+" plus the code plus the digits,
 * matches the stored full number, then shows a Yes/No dialog with the stored number. Yes sends the
 * id, old number and new number in a bearer request. A JSON reply carrying response.phoneNumber
 * updates the stored number and the Users/<uid>/number value in Firebase, then goes back.
 */
package com.miderel.wowchat.Delete_Account;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.google.firebase.database.FirebaseDatabase;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Edit_Change_number extends RootFragment implements View.OnClickListener {
    /**
     * ccpOld and editOld belong to the old-number include, and ccpNew and editNew to the
     * new-number include; the getXnumberlayout methods set both pairs before any click can read
     * them.
     */
    CountryCodePicker ccpOld, ccpNew;
    RoundKornerRelativeLayout continue_btn;
    EditText editOld, editNew;
    View view, old, current;
    Dialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_change_number, container, false);

        old = view.findViewById(R.id.old_ID);
        current = view.findViewById(R.id.new_ID);

        // These must run after old and current are found, since they search inside those views.
        getOldnumberlayout();
        getNewnumberlayout();

        continue_btn = view.findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        ((TextView) current.findViewById(R.id.titleID)).setText(getResources().getString(R.string.enter_your_new_number));

        view.findViewById(R.id.GoBack).setOnClickListener(this);
        view.findViewById(R.id.continue_btn).setOnClickListener(this);

        dialog = new Dialog(Objects.requireNonNull(getContext()));
        dialog.setContentView(R.layout.number_verify_dialog);

        TextView txtTitle = dialog.findViewById(R.id.verify_code);

        TextView txtMessage = dialog.findViewById(R.id.verify_number_text);
        // The dialog shows the number currently stored, as the one about to be replaced, rather
        // than what was typed.
        txtMessage.setText(Variables.sharedPreferences.getString(Variables.u_full_number, ""));

        txtTitle.setText(getResources().getString(R.string.sure));

        TextView txtChange = dialog.findViewById(R.id.txtChange);
        txtChange.setText("Yes");

        TextView txtConfirm = dialog.findViewById(R.id.txtConfirm);
        txtConfirm.setText("No");

        txtChange.setOnClickListener(Edit_Change_number.this);
        txtConfirm.setOnClickListener(Edit_Change_number.this);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // GoBack leaves through the activity's back handling rather than popping the fragment
            // directly.
            case R.id.GoBack:
                getActivity().onBackPressed();
                break;
            case R.id.txtChange:
                // Yes is the only path to the request, and the dialog that offers it opens only
                // after the continue checks pass.
                dialog.dismiss();
                Call_api_for_Change_number();
                break;
            case R.id.txtConfirm:
                dialog.dismiss();
                break;
            case R.id.continue_btn:
                // Example: code 44 and digits 7700900123 give +447700900123. The match ignores
                // case but is otherwise exact, so a leading zero or a space in the typed digits
                // causes a mismatch.
                String oldnumber = "+" + ccpOld.getSelectedCountryCode() + editOld.getText().toString();
                // Here the new number is only checked for being non-empty.
                if (!TextUtils.isEmpty(editOld.getText().toString()) && !TextUtils.isEmpty(editNew.getText().toString())) {
                    if (oldnumber.equalsIgnoreCase(Variables.sharedPreferences.getString(Variables.u_full_number, "null"))){
                        dialog.show();
                    }else {
                        Toast.makeText(getContext(), "Old number is not match with current account", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Missing Required Fields", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reads the pickers and fields again at send time rather than reusing the value checked in
     * onClick, with the dialog between that check and this call.
     */
    void Call_api_for_Change_number() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("_id", Variables.sharedPreferences.getString(Variables.u_id, "null"));
            parameters.put("oldNumber","+" + ccpOld.getSelectedCountryCode() + editOld.getText().toString());
            parameters.put("newNumber","+" + ccpNew.getSelectedCountryCode() + editNew.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.Call_Api_bearer(getContext(), Config.numberChange, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                // Any other response is parsed as JSON. If it is not valid JSON the exception is
                // printed and the user gets no message.
                // The user may have left this screen before the answer came; then there is
                // nothing to show it on.
                if (resp.equals("404") || resp.equals("401") || resp.equals("403")) {
                    if (isAdded())
                        Toast.makeText(getContext(), "Error occur in changing number", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        // If "response" is absent, getJSONObject throws a JSONException.
                        String u_phoneNumber = jsonObject.getJSONObject("response").getString("phoneNumber");
                        // The stored number is replaced with the server's value, so later
                        // old-number checks compare against it; Users/<uid> shows it to others.
                        Variables.sharedPreferences.edit().putString(Variables.u_full_number, u_phoneNumber).apply();
                        FirebaseDatabase.getInstance().getReference().child("Users").child(Variables.sharedPreferences.getString(Variables.u_id, "null")).child("number").setValue(u_phoneNumber);

                        if (isAdded()) {
                            Toast.makeText(getContext(), "You have changed your number to " + u_phoneNumber, Toast.LENGTH_SHORT).show();

                            // Asks the activity to go back, which leaves this screen once the
                            // change is stored.
                            getActivity().onBackPressed();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Both includes reuse the ids phone_number_edit and ccp, so each lookup is scoped to its own
     * include root to get the right pair.
     */
    void getOldnumberlayout() {
        editOld = old.findViewById(R.id.phone_number_edit);
        ccpOld = old.findViewById(R.id.ccp);
        ccpOld.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {

            }
        });
    }

    /**
     * Same lookup as for the old number, scoped to the new-number include.
     */
    void getNewnumberlayout() {
        editNew = current.findViewById(R.id.phone_number_edit);
        ccpNew = current.findViewById(R.id.ccp);
        ccpNew.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {

            }
        });
    }
}
