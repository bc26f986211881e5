/*
 * Lists the given phone contacts with a search box, and invites a contact by text message.
 * onCreateView gives each contact a random color from the app's color array, sorts the list by
 * name and hands it to All_Contacts_Adapter; each change to the search box then runs the adapter's
 * filter on the full text. Tapping a row's send button opens a messaging app addressed to that
 * number, with an install link already in the body.
 */
package com.miderel.wowchat.Contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Contact list built from a list handed to the constructor; one recreated through the
 * no-argument constructor starts empty until Contacts_Main_F, which loads the contacts again,
 * replaces it.
 */
public class All_Contacts_F extends RootFragment implements View.OnClickListener {

    View view;
    Context context;
    CamomileSpinner pbar;
    RecyclerView recyclerView;
    All_Contacts_Adapter adapter;
    EditText search_edit;
    /**
     * The second constructor replaces this with the caller's list, which onCreateView then
     * recolors and sorts in place, so the caller's list changes too.
     */
    ArrayList<Phone_Contacts_Model> contacts_list = new ArrayList<>();
    int[] androidColors;

    public All_Contacts_F() {
    }

    public All_Contacts_F(ArrayList<Phone_Contacts_Model> contacts_list) {
        this.contacts_list = contacts_list;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacts, container, false);
        context = getContext();
        pbar = view.findViewById(R.id.loading_progress);
        androidColors = context.getResources().getIntArray(R.array.androidcolors);


        // Colors are picked at random, so they change every time the view is created. Removing and
        // reinserting at i puts the same object back at the same index, leaving the order
        // unchanged.
        for (int i=0; i<contacts_list.size();i++) {
            Phone_Contacts_Model all_contacts_model=contacts_list.get(i);
            int randomAndroidColor = androidColors[new Random().nextInt(androidColors.length)];
            all_contacts_model.color=randomAndroidColor;
            contacts_list.remove(i);
            contacts_list.add(i,all_contacts_model);
        }
        // String.compareTo is case-sensitive: "bob" sorts after "Zoe" because lowercase letters
        // come after uppercase ones. Every name must be non-null.
        Collections.sort(contacts_list, new Comparator<Phone_Contacts_Model>() {
            @Override
            public int compare(Phone_Contacts_Model contacts_model, Phone_Contacts_Model other) {
                return contacts_model.name.compareTo(other.name);
            }
        });
        recyclerView = view.findViewById(R.id.recyclerview);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(false);

        // The adapter shows contacts_list itself, so the coloring and sorting above have to finish
        // first; otherwise the rows would not match the list without a notify.
        adapter = new All_Contacts_Adapter(context, contacts_list, new All_Contacts_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Phone_Contacts_Model item) {
                invite_by_message(item.number);
            }
        }, new All_Contacts_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(Phone_Contacts_Model item) {

            }
        });
        recyclerView.setAdapter(adapter);


        search_edit = view.findViewById(R.id.search_edit);

        search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on the whole text of the box, not just the changed part, and starts a
                // new filter request on each keystroke.
                String text = search_edit.getText().toString();
                if(adapter!=null)
                    adapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return view;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
    public void invite_by_message(String number)
    {
        // The smsto: URI addresses the message to the number, and sms_body fills in the text;
        // startActivity throws ActivityNotFoundException if no app handles ACTION_SENDTO.
        Uri uri = Uri.parse("smsto:"+number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);

        String body ="\nInstall this application to connect with me \n\n"
                + "https://play.google.com/store/apps/details?id=com.miderel.wowchat"  ;

        it.putExtra("sms_body", body);

        startActivity(it);
    }

}
