/*
 * Lets the user pick app users from their phone contacts, then either adds them to an existing
 * group or opens the group-creation screen with them. onCreateView wires two lists: a vertical
 * list of candidates (datalist, shown by Contacts_Adapter) and a horizontal strip of picks
 * (selected_datalist, shown by Selected_Contact_Adapter). Both adapters hold the same list objects
 * this fragment changes. Contacts load by reading device phone numbers on a background task,
 * posting them to the findAppUsers endpoint and parsing the reply. A cached reply is parsed first,
 * so the list can appear before the network answers, and the next button branches on whether the
 * arguments carried a group_id.
 */
package com.miderel.wowchat.Groups.CreateGroup;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.ContactsModel;
import com.miderel.wowchat.Contacts.Contacts_Adapter;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Select_Contact_F extends RootFragment implements View.OnClickListener {
    View view;
    Context context;
    RecyclerView recyclerView;
    Contacts_Adapter adapter;
    /**
     * Candidate list shared with Contacts_Adapter; Parse_Data clears and refills this same
     * instance, so reassigning it would leave the adapter showing the old list.
     */
    ArrayList<ContactsModel> datalist = new ArrayList<>();
    CamomileSpinner pbar;
    EditText search_edit;
    Fragment_Callback fragment_callback;
    /**
     * Set only from the "group_id" argument; non-null means the picks are added to that group,
     * null means a new group is created from them.
     */
    String group_id;

    RecyclerView select_recylerview;
    /**
     * Picked contacts in pick order; shared by reference with Selected_Contact_Adapter and handed
     * as a Serializable to Create_Group_F.
     */
    ArrayList<ContactsModel> selected_datalist = new ArrayList<>();
    Selected_Contact_Adapter selected_adapter;
    TextView count_txt;

    public Select_Contact_F() {

    }

    /**
     * The callback is told when members were added or a group was created; the no-argument
     * constructor leaves it null.
     */
    public Select_Contact_F(Fragment_Callback fragment_callback1) {
        fragment_callback = fragment_callback1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_select_contacts, container, false);
        context = getContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            group_id = bundle.getString("group_id");
        }

        pbar = view.findViewById(R.id.loading_progress);

        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        adapter = new Contacts_Adapter(context, datalist, new Contacts_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(ContactsModel item) {
                // Contacts without an _id are skipped because their ids are what the add-members
                // request sends; a repeat tap on a contact already picked is ignored by the
                // contains() check.
                if (!selected_datalist.contains(item) && !TextUtils.isEmpty(item._id)) {
                    selected_datalist.add(item);
                    // The item was just appended, so its index is size() - 1.
                    selected_adapter.notifyItemInserted(selected_datalist.size() - 1);
                    // The counter joins the selected count, the "of" string, the candidate count
                    // and the "select" string; with 2 picks out of 10 candidates it reads 2, then
                    // the of text, then 10, then the select text.
                    count_txt.setText(selected_datalist.size() + context.getResources().getString(R.string.of) + datalist.size() + context.getResources().getString(R.string.select));
                }
            }
        }, new Contacts_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(ContactsModel item) {

            }
        });
        recyclerView.setAdapter(adapter);


        select_recylerview = view.findViewById(R.id.select_recylerview);
        LinearLayoutManager Layout_selected = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        select_recylerview.setLayoutManager(Layout_selected);
        select_recylerview.setHasFixedSize(false);
        selected_adapter = new Selected_Contact_Adapter(context, selected_datalist, new Selected_Contact_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, ContactsModel item) {
                // The pos was captured at bind time, so after earlier removals it can lag behind
                // the item's real index; the index is looked up again here.
                pos = selected_datalist.indexOf(item);
                selected_datalist.remove(pos);
                selected_adapter.notifyItemRemoved(pos);
                // After the removal, this rebinds the row that slid into pos so its click handler
                // captures its new position.
                selected_adapter.notifyItemChanged(pos);
                count_txt.setText(selected_datalist.size() + context.getResources().getString(R.string.of) + datalist.size() + context.getResources().getString(R.string.select));
            }
        });
        select_recylerview.setAdapter(selected_adapter);


        count_txt = view.findViewById(R.id.count_txt);
        view.findViewById(R.id.next_btn).setOnClickListener(this);
        view.findViewById(R.id.GoBack).setOnClickListener(this);
        search_edit = view.findViewById(R.id.search_edit);
        search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke hands the whole current text to the candidate adapter's filter,
                // so the filter works from the full query rather than the change.
                String text = search_edit.getText().toString();
                if (adapter != null) adapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The spinner runs until a findAppUsers reply arrives or the cached reply parses with code
        // 200.
        pbar.setVisibility(View.VISIBLE);
        pbar.start();

        // The permission flow starts the live fetch; the cached reply below is parsed at once and
        // later replaced in place by the fresh one.
        askForContactPermission();
        if (!Variables.sharedPreferences.getString(Variables.contact_list_responce, "").equals("")) {
            Parse_Data(Variables.sharedPreferences.getString(Variables.contact_list_responce, ""));
        }

        return view;
    }

    public void askForContactPermission() {
        // Below API 23 permissions are granted at install, so contacts are read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                // When the user has denied before, a dialog explains first and the request is made
                // on dismissal, however the dialog is closed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]
                                            {Manifest.permission.READ_CONTACTS}
                                    , PERMISSIONS_REQUEST_READ_CONTACTS);

                        }
                    });
                    builder.show();

                } else {
                    requestPermissions(
                            new String[]
                                    {Manifest.permission.READ_CONTACTS}
                            , PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            } else {
                getContactList();
            }
        } else {
            getContactList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults means the request was cancelled; on cancel or denial nothing
            // is fetched and only cached data shows.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContactList();
            }
        }
    }

    private void getContactList() {
        // A fresh list on each call, so a second run does not append to the numbers from the
        // first.
        numberlist = new ArrayList<>();
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] objects) {

                ContentResolver cr = context.getContentResolver();
                Cursor cur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        PROJECTION,
                        null,
                        null,
                        null);

                if (cur != null) {
                    try {
                        final int numberIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        while (cur.moveToNext()) {
                            String number = cur.getString(numberIdx);
                            // Strips whitespace, '*', '#' and '.', while dashes, parentheses and
                            // '+' stay. For example "+1 555.123.4567" becomes "+15551234567" (12
                            // chars, kept), and "12 34" becomes "1234" (dropped by the length
                            // check). Duplicate numbers are kept.
                            number = number.replaceAll("[\\s*#.]", "");
                            if (number.length() > 7) {
                                numberlist.add(number);
                            }
                        }
                    } finally {
                        cur.close();
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // onPostExecute runs on the main thread, so the API call and later UI updates
                // start there; a null cursor still sends an empty list.
                Get_App_users();

            }
        }.execute();
    }

    ArrayList<String> numberlist;

    public void Get_App_users() {

        JSONObject jsonObject = new JSONObject();
        try {
            // The request body is {"contactsList": [numbers...]}.
            JSONArray array = new JSONArray(numberlist);
            jsonObject.put("contactsList", array);
        } catch (JSONException ignored) {
        }
        ApiRequests.Call_Api(context, Config.findAppUsers, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                // The spinner is hidden whatever code the reply carries.
                pbar.setVisibility(View.GONE);
                pbar.stop();
                Parse_Data(resp);
            }
        });
    }

    public void Parse_Data(String resp) {
        try {
            JSONObject object = new JSONObject(resp);
            String Rcode = object.optString("code");
            // Any other code leaves the current list, the cache and the counter as they were.
            if (Rcode.equals("200")) {
                datalist.clear();
                pbar.stop();
                pbar.setVisibility(View.GONE);
                // Only a 200 reply is cached, so a cached reply passes this check on the next
                // open; commit() writes synchronously.
                Variables.sharedPreferences.edit().putString(Variables.contact_list_responce, resp).commit();
                JSONArray responce_array = object.optJSONArray("response");

                for (int i = 0; i < responce_array.length(); i++) {
                    JSONObject loop_object = responce_array.optJSONObject(i);
                    ContactsModel contactsModel = new ContactsModel();

                    contactsModel._id = loop_object.optString("_id");
                    contactsModel.name = loop_object.optString("name");
                    contactsModel.countryCode = loop_object.optString("countryCode");
                    contactsModel.phoneNumber = loop_object.optString("phoneNumber");
                    contactsModel.deviceToken = loop_object.optString("deviceToken");
                    contactsModel.createdAt = loop_object.optString("createdAt");
                    contactsModel.updatedAt = loop_object.optString("updatedAt");
                    contactsModel.__v = loop_object.optString("__v");
                    contactsModel.image = loop_object.optString("image");

                    // Entries whose phoneNumber is contained in Variables.user_phone are left out
                    // of the candidates.
                    if (!Variables.user_phone.contains(contactsModel.phoneNumber)) {
                        datalist.add(contactsModel);
                    }
                }
                count_txt.setText(selected_datalist.size() + context.getResources().getString(R.string.of) + datalist.size() + context.getResources().getString(R.string.select));
                adapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON shows the exception text in a toast and leaves the
            // list as it was.
            Toast.makeText(context, "" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends {"group_id", "members": [selected _ids]} to addGroupMembers. On code 200 the caller is
     * notified and the screen is popped. On any other code, or a reply that cannot be parsed, the
     * screen stays open with the spinner hidden.
     */
    public void Get_Api_For_add_group_member() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("group_id", group_id);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < selected_datalist.size(); i++) {
                jsonArray.put(selected_datalist.get(i)._id);
            }
            jsonObject.put("members", jsonArray);
        } catch (JSONException ignored) {
        }

        pbar.setVisibility(View.VISIBLE);
        pbar.start();

        ApiRequests.Call_Api(context, Config.addGroupMembers, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                pbar.setVisibility(View.GONE);
                pbar.stop();

                try {
                    JSONObject object = new JSONObject(resp);
                    String Rcode = object.optString("code");

                    if (Rcode.equals("200")) {
                        // The caller is notified with an empty response before the screen is
                        // popped. A screen recreated through the no-argument constructor has no
                        // callback and is only popped.
                        if (fragment_callback != null) {
                            fragment_callback.Fragment_callback("", null);
                        }
                        getActivity().onBackPressed();
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.GoBack:
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
                break;
            case R.id.next_btn:
                // With no picks the screen is not left; a snackbar asks for at least one user.
                if (selected_datalist.size() > 0) {
                    if (group_id != null) Get_Api_For_add_group_member();
                    else Create_Group_F();
                } else {
                    Functions.snakbar_message(context, getActivity().findViewById(android.R.id.content), context.getResources().getString(R.string.Select_atleast_1_user));
                }

                break;
        }
    }

    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 111;

    // Define a projection that specifies which columns from the database you will actually use after this query.
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };


    /**
     * Opens Create_Group_F in place of this screen's container and passes the picks under
     * "user_list". Because of addToBackStack, back returns here with the selection intact. When
     * Create_Group_F reports back, this screen is popped and its own caller is told "yes".
     */
    public void Create_Group_F() {

        Create_Group_F create_group_F = new Create_Group_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String responce, Bundle bundle) {
                getActivity().onBackPressed();
                fragment_callback.Fragment_callback("yes", null);
            }
        });
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so going back plays the
        // reverse slide.
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);

        Bundle bundle = new Bundle();
        bundle.putSerializable("user_list", selected_datalist);
        create_group_F.setArguments(bundle);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.Select_Contact_F, create_group_F, "Create_Group_F").commit();

    }
}
