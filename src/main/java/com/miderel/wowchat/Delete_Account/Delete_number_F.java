/*
 * Shows the account-deletion warning screen, and deletes the account only after the user re-enters
 * the number on record and confirms in a Yes/No dialog. onCreateView fills the warning text and
 * builds one reusable dialog. The continue button opens that dialog, and onClick handles Yes, No,
 * country selection and the change-number link. On Yes, the dial code and the typed number are
 * joined and compared with the stored full number before Call_Api_for_delete_number posts the
 * stored id and number. A JSON reply leads to removal of the Firebase user node, clearing of all
 * stored preferences and a switch to the login activity.
 */
package com.miderel.wowchat.Delete_Account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.Phone_Login_A;
import com.miderel.wowchat.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.ybs.countrypicker.CountryPicker;
import com.ybs.countrypicker.CountryPickerListener;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Delete_number_F extends RootFragment implements View.OnClickListener {

    /**
     * countrycodetxt and phone_number_edit together form the number checked against the stored
     * one; countrytxt only shows the name of the picked country.
     */
    TextView countrycodetxt, countrytxt, phone_number_edit;
    RelativeLayout select_country_layout;
    LinearLayout changenumber;
    RoundKornerRelativeLayout button;
    /**
     * Built once in onCreateView and reused; its txtChange button acts as Yes (delete) and
     * txtConfirm as No.
     */
    Dialog dialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_number, container, false);

        countrytxt = view.findViewById(R.id.countrytxt);
        countrycodetxt = view.findViewById(R.id.countrycodetxt);


        phone_number_edit = view.findViewById(R.id.phone_number_edit);
        changenumber = view.findViewById(R.id.changenumber);
        changenumber.setOnClickListener(this);

        select_country_layout = view.findViewById(R.id.select_country_layout);
        select_country_layout.setOnClickListener(this);
        // requireNonNull fails at once if the fragment has no context, since the dialog cannot be
        // built without one.
        dialog = new Dialog(Objects.requireNonNull(getContext()));
        dialog.setContentView(R.layout.number_verify_dialog);

        TextView txtTitle = dialog.findViewById(R.id.verify_code);

        TextView txtMessage = dialog.findViewById(R.id.verify_number_text);
        // Here the dialog asks only the title question, so its message line is hidden.
        txtMessage.setVisibility(View.GONE);

        txtTitle.setText(getResources().getString(R.string.permanent));

        TextView txtChange = dialog.findViewById(R.id.txtChange);
        txtChange.setText("Yes");

        TextView txtConfirm = dialog.findViewById(R.id.txtConfirm);
        txtConfirm.setText("No");

        txtChange.setOnClickListener(Delete_number_F.this);
        txtConfirm.setOnClickListener(Delete_number_F.this);


        button = view.findViewById(R.id.continue_btn);
        // The continue button only opens the confirmation; the number check happens after Yes is
        // tapped, in onClick.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // The title block is an included layout, so its text and icon are found by id inside it
        // and restyled as a caution heading.
        View incId = view.findViewById(R.id.title);

        ((TextView) incId.findViewById(R.id.textID)).setText(getResources().getString(R.string.Deleting_your_account_will));
        ((TextView) incId.findViewById(R.id.textID)).setTextColor(getResources().getColor(R.color.green_color));
        ((TextView) incId.findViewById(R.id.textID)).setTextSize(18);
        ((TextView) incId.findViewById(R.id.textID)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/sf_compact_text_semibold.otf"));

        incId.findViewById(R.id.imageID).getLayoutParams().height = 45;
        incId.findViewById(R.id.imageID).getLayoutParams().width = 45;
        ((ImageView) incId.findViewById(R.id.imageID)).setImageResource(R.drawable.ic_caution);

        // The six included rows share the same inner textID, so setTextofView fills each one by
        // its position.
        setTextofView(view.findViewById(R.id.line1), 1);
        setTextofView(view.findViewById(R.id.line2), 2);
        setTextofView(view.findViewById(R.id.line3), 3);
        setTextofView(view.findViewById(R.id.line4), 4);
        setTextofView(view.findViewById(R.id.line5), 5);
        setTextofView(view.findViewById(R.id.line6), 6);
        return view;
    }

    @Override
    public void onClick(View v) {
        // One handler serves the fragment's own views and both dialog buttons, told apart by view
        // id.
        switch (v.getId()) {
            case R.id.changenumber:
                Change_number_Fragment();
                break;
            case R.id.select_country_layout:
                Opencountry();
                break;
            case R.id.txtConfirm:
                dialog.dismiss();
                break;
            case R.id.txtChange:
                // The comparison is exact on the joined strings: dial code text +44 and entry
                // 7700900123 give +447700900123, which must equal the stored full number character
                // for character, so a typed space breaks the match.
                if ((countrycodetxt.getText().toString() + phone_number_edit.getText().toString()).equals(Variables.sharedPreferences.getString(Variables.u_full_number, ""))) {
                    dialog.dismiss();
                    Call_Api_for_delete_number();  // call api
                } else {
                    // The dialog is dismissed in both branches, so it never stays open over the
                    // toast.
                    dialog.dismiss();
                    Toast.makeText(getContext(), "Phone number is not match with this account", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @SuppressLint("WrongConstant")
    public void Opencountry() {
        // The picked name and dial code go straight into the text views that the Yes check in
        // onClick reads.
        final CountryPicker picker = CountryPicker.newInstance(getResources().getString(R.string.Select_the_Country));  // dialog title
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                countrytxt.setText(name);
                countrycodetxt.setText(dialCode);
                picker.dismiss();
            }
        });
        picker.setStyle(R.style.countrypicker_style, R.style.countrypicker_style);

        // Show the dialog as usual
        picker.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Select_the_Country));
    }

    /**
     * Maps row positions 1 to 6 to their delete_line strings; any other value leaves the row's
     * text as inflated.
     */
    void setTextofView(View inclId, int i) {
        TextView textview_line = inclId.findViewById(R.id.textID);
        switch (i) {
            case 1:
                textview_line.setText(getResources().getString(R.string.delete_line_1));
                break;
            case 2:
                textview_line.setText(getResources().getString(R.string.delete_line_2));
                break;
            case 3:
                textview_line.setText(getResources().getString(R.string.delete_line_3));
                break;
            case 4:
                textview_line.setText(getResources().getString(R.string.delete_line_4));
                break;
            case 5:
                textview_line.setText(getResources().getString(R.string.delete_line_5));
                break;
            case 6:
                textview_line.setText(getResources().getString(R.string.delete_line_6));
                break;
        }
    }

    /**
     * Builds the request from stored preferences, not from the fields on screen; the typed number
     * has already been matched against the stored one before this runs.
     */
    public void Call_Api_for_delete_number() {

        String u_token = FirebaseInstanceId.getInstance().getToken();
        if (u_token == null || u_token.equals("null") || u_token.equals("")) {
            u_token = Variables.sharedPreferences.getString(Variables.u_token, "");
        }
        JSONObject parameters = new JSONObject();
        try {
            // A missing key is sent as the literal string "null".
            parameters.put("_id", Variables.sharedPreferences.getString(Variables.u_id, "null"));
            parameters.put("phoneNumber", Variables.sharedPreferences.getString(Variables.u_full_number, "null"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The activity is kept for the answer, which may come after the user has left this screen.
        final Activity activity = getActivity();
        ApiRequests.Call_Api(activity, Config.deleteAccount, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                // Only the server's JSON answer counts as a delete; an HTTP status, or "" when no
                // answer came, is a failure.
                if (!resp.startsWith("{")) {
                    Toast.makeText(activity, "Number not Deleted", Toast.LENGTH_SHORT).show();
                } else {

                    // The Firebase removal runs asynchronously, so the login screen opens and this
                    // activity finishes before the user node is actually removed. The stored
                    // session is cleared now, whether or not that node is there.
                    delete_from_firebase();
                    // Order matters: delete_from_firebase reads the stored id as soon as it builds
                    // the node path, so it must run before the preferences are cleared, or the
                    // path would use the default "null".
                    delete_from_SharedPreferences();

                    // The login activity starts and the current one finishes, so this screen is
                    // not left behind the login screen.
                    Intent intent = new Intent(activity, Phone_Login_A.class);
                    activity.startActivity(intent);
                    activity.finish();

                    Toast.makeText(activity, "Deleted Successfully", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * clear() drops every key, including the id and the number, so later reads fall back to their
     * defaults; apply() writes in the background.
     */
    void delete_from_SharedPreferences() {
        Variables.sharedPreferences.edit().clear().apply();
    }

    /**
     * Removes the user node under "Users" keyed by the stored id, if that node exists.
     */
    void delete_from_firebase() {

        FirebaseDatabase.getInstance().getReference().child("Users").child(Variables.sharedPreferences.getString(Variables.u_id, "null"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Reading first means a missing node is left alone rather than written; if
                        // the read fails, onCancelled does nothing and the node stays.
                        if (dataSnapshot.exists()) {
                            dataSnapshot.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Swaps the change-number screen into the main menu container and adds it to the back stack,
     * so going back returns here with the reverse slide animations.
     */
    public void Change_number_Fragment() {

        Edit_Change_number fragmanet = new Edit_Change_number();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.addToBackStack(null);
        ft.replace(R.id.mainmenuFragment, fragmanet).commit();
    }
}
