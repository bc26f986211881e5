/*
 * Loads the phone book, finds which of its numbers belong to app accounts, and splits the contacts
 * between the two tabs. onCreateView wires the list and tabs, then reads contacts at once if
 * READ_CONTACTS is granted, or after onRequestPermissionsResult reports a grant. getContactList
 * reads on a background thread and hands its result to Get_App_users through phone_contacts, so
 * that field must be set before the request is built. The server reply goes to Parse_Data, which
 * refills datalist for the adapter and builds the invite page from phone_contacts. Each callback
 * that returns asynchronously first checks isAdded and stops if the fragment has left.
 */
package com.miderel.wowchat.Contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.android.material.tabs.TabLayout;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New chat: reads the phone book, asks the server which of those numbers use the app
 * (findAppUsers), and shows them on the first tab (a tap opens the chat). The other phone
 * contacts go to the second tab, All_Contacts_F, where they can be invited by SMS.
 */
public class Contacts_Main_F extends RootFragment implements View.OnClickListener {

    View view;
    Context context;
    CamomileSpinner pbar;
    RecyclerView recyclerView;
    Contacts_Adapter adapter;
    TextView no_data_txt;
    /**
     * Handed to the adapter in onCreateView; Parse_Data clears and refills this same object and
     * then calls notifyDataSetChanged, rather than assigning a new list.
     */
    ArrayList<ContactsModel> datalist = new ArrayList<>();
    /**
     * Deduplicated phone-book entries, replaced in onPostExecute, read by Get_App_users for the
     * request and by Parse_Data to build the invite list.
     */
    ArrayList<Phone_Contacts_Model> phone_contacts = new ArrayList<>();

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own permission result.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 112;

    public Contacts_Main_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacts_main, container, false);
        context = getContext();

        pbar = view.findViewById(R.id.contacts_progress);
        no_data_txt = view.findViewById(R.id.no_data_txt);
        recyclerView = view.findViewById(R.id.app_users_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(false);
        adapter = new Contacts_Adapter(context, datalist, new Contacts_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(ContactsModel item) {
                chatFragment(item);
            }
        }, new Contacts_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(ContactsModel item) {

            }
        });
        recyclerView.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.contacts_tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the app-user list; any other position shows the invite
                // container instead.
                boolean app_users = tab.getPosition() == 0;
                view.findViewById(R.id.app_users_layout).setVisibility(app_users ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.invite_container).setVisibility(app_users ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        view.findViewById(R.id.GoBack).setOnClickListener(this);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getContactList();
        } else {
            // The fragment's own request, so the answer comes back to this fragment's
            // onRequestPermissionsResult and the contacts load only from there.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults, as when the dialog is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContactList();
            } else {
                pbar.setVisibility(View.GONE);
                no_data_txt.setText(R.string.contacts_permission_needed);
                no_data_txt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads names and numbers off the main thread; a number seen twice (same digits) is kept once.
     */
    private void getContactList() {
        pbar.setVisibility(View.VISIBLE);
        pbar.start();
        new AsyncTask<Object, Object, ArrayList<Phone_Contacts_Model>>() {
            @Override
            protected ArrayList<Phone_Contacts_Model> doInBackground(Object... objects) {
                ArrayList<Phone_Contacts_Model> list = new ArrayList<>();
                ArrayList<String> seen = new ArrayList<>();
                Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) {
                            // Column indexes follow the projection above: 0 is the display name, 1
                            // the number.
                            String number = cur.getString(1);
                            if (number == null) continue;
                            // Only whitespace, '*', '#' and '.' are removed, so "+1 (201)
                            // 555-0111" is kept as "+1(201)555-0111" while its digit key below is
                            // "12015550111".
                            number = number.replaceAll("[\\s*#.]", "");
                            String digits = number.replaceAll("[^0-9]", "");
                            // "201-555-0111" and "(201) 555 0111" share the key "2015550111", so
                            // only the first is kept; a number with no digits at all is skipped.
                            if (digits.isEmpty() || seen.contains(digits)) continue;
                            seen.add(digits);
                            Phone_Contacts_Model model = new Phone_Contacts_Model();
                            String name = cur.getString(0);
                            // All_Contacts_F shows the first letter, so a contact always has a name.
                            model.name = (name == null || name.trim().isEmpty()) ? number : name.trim();
                            model.number = number;
                            list.add(model);
                        }
                    } finally {
                        // In finally so the cursor is closed even when reading a row throws.
                        cur.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Phone_Contacts_Model> list) {
                // The query may finish after the fragment has been detached; then phone_contacts
                // is left as it was and no request is sent.
                if (!isAdded()) return;
                phone_contacts = list;
                Get_App_users();
            }
        }.execute();
    }

    /**
     * Sends every kept number in its cleaned form, not digits only, under "contactsList"; with no
     * contacts the array is empty and the request is still made.
     */
    public void Get_App_users() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Phone_Contacts_Model model : phone_contacts) {
                array.put(model.number);
            }
            jsonObject.put("contactsList", array);
        } catch (JSONException ignored) {
        }
        ApiRequests.Call_Api(context, Config.findAppUsers, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                // A reply that arrives after the screen has gone is dropped; otherwise the spinner
                // is stopped before parsing, so it hides whether or not the reply parses.
                if (!isAdded()) return;
                pbar.stop();
                pbar.setVisibility(View.GONE);
                Parse_Data(resp);
            }
        });
    }

    /**
     * App users (except oneself) fill the first tab; every phone contact whose number matches
     * none of them (oneself included) goes to the invite tab. A failed request leaves all
     * contacts to invite.
     */
    public void Parse_Data(String resp) {
        // Cleared first so a repeated call does not append duplicate rows.
        datalist.clear();
        // Holds every returned account, including one's own and those with an empty id, so all of
        // them are kept off the invite list even when not shown on the first tab.
        ArrayList<ContactsModel> found = new ArrayList<>();
        // Empty when no id is stored; empty ids are already excluded by the check below.
        String my_id = Variables.sharedPreferences.getString(Variables.u_id, "");
        try {
            JSONObject object = new JSONObject(resp);
            JSONArray responce_array = object.optJSONArray("response");
            // The code is compared as a string; any other code, or a missing "response" array,
            // leaves both lists to be built from no accounts.
            if (object.optString("code").equals("200") && responce_array != null) {
                for (int i = 0; i < responce_array.length(); i++) {
                    JSONObject loop_object = responce_array.optJSONObject(i);
                    ContactsModel contactsModel = new ContactsModel();
                    contactsModel._id = loop_object.optString("_id");
                    contactsModel.name = loop_object.optString("name");
                    contactsModel.countryCode = loop_object.optString("countryCode");
                    contactsModel.phoneNumber = loop_object.optString("phoneNumber");
                    contactsModel.deviceToken = loop_object.optString("deviceToken");
                    contactsModel.image = loop_object.optString("image");
                    found.add(contactsModel);
                    if (!contactsModel._id.equals("") && !contactsModel._id.equals(my_id)) {
                        datalist.add(contactsModel);
                    }
                }
            }
        } catch (JSONException e) {
            // On malformed JSON, accounts parsed before the error stay in datalist and found.
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        if (datalist.isEmpty()) {
            no_data_txt.setText(R.string.contacts_no_app_users);
            no_data_txt.setVisibility(View.VISIBLE);
        } else {
            no_data_txt.setVisibility(View.GONE);
        }

        ArrayList<Phone_Contacts_Model> invite_list = new ArrayList<>();
        // Each contact is compared with every returned account, stopping at the first match.
        for (Phone_Contacts_Model model : phone_contacts) {
            boolean uses_app = false;
            for (ContactsModel user : found) {
                if (same_number(model.number, user.phoneNumber)) {
                    uses_app = true;
                    break;
                }
            }
            if (!uses_app) {
                invite_list.add(model);
            }
        }
        // commitAllowingStateLoss because the reply can arrive after the activity has saved its
        // state; replace means a later Parse_Data swaps in a new invite page rather than stacking
        // one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.invite_container, new All_Contacts_F(invite_list)).commitAllowingStateLoss();
    }

    /**
     * A phone-book number matches an account number when, digits only and without leading zeros,
     * it has at least 7 digits and ends the account number ("0201 555 0111" matches
     * "+12015550111").
     */
    static boolean same_number(String contact, String account) {
        if (contact == null || account == null) return false;
        // For "555 0111" the contact becomes "5550111", 7 digits, and matches any account ending
        // in those digits; "555 011" has 6 and never matches, and a null on either side returns
        // false.
        String c = contact.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        String a = account.replaceAll("[^0-9]", "");
        return c.length() >= 7 && a.endsWith(c);
    }

    /**
     * Closes this screen and opens the chat in its place, so Back from the chat returns to the
     * inbox.
     */
    public void chatFragment(ContactsModel item) {
        Functions.hideSoftKeyboard(getActivity());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The pop is queued rather than applied at once; it removes this screen's entry before the
        // chat transaction below is added.
        fragmentManager.popBackStack();

        Chat_Activity fragment = new Chat_Activity();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        // Null when no id is stored.
        bundle.putString("Sender_Id", Variables.sharedPreferences.getString(Variables.u_id, null));
        bundle.putString("Receiver_Id", item._id);
        bundle.putString("Receiver_name", item.name);
        bundle.putString("Receiver_pic", item.image);
        fragment.setArguments(bundle);
        // Gives the chat its own back-stack entry, so Back pops the chat.
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        switch (v.getId()) {
            case R.id.GoBack:
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
                break;
        }
    }
}
