/*
 * Shows one group's details: its title and picture come from the fragment arguments, then the
 * member list is loaded from Config.listMembersOfGroup into a Group_Detail_Adapter. Parse_Data
 * records which member is admin, and Show_button then shows the delete, add and edit controls to
 * that admin and the exit control to everyone else. Leaving the group, removing a member and
 * deleting the group first call the server. When the server answers with code "200", they clear
 * the matching Firebase Inbox or GroupChat nodes and then either reload the members or report
 * "delete" through fragment_callback and go back. Editing the group, adding members, chatting and
 * viewing a profile each replace the R.id.Group_Detail_F container with another fragment on the
 * back stack.
 */
package com.miderel.wowchat.Groups.GroupDetail;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.ContactsModel;
import com.miderel.wowchat.Groups.CreateGroup.Create_Group_F;
import com.miderel.wowchat.Groups.CreateGroup.Select_Contact_F;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.Profile.Profile_detail_F;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group_Detail_F extends RootFragment implements View.OnClickListener {

    Context context;
    String group_id,group_name,group_image;
    CollapsingToolbarLayout collapsingToolbar;
    SimpleDraweeView picture;
    LinearLayout exit_group_layout,delete_group_layout;
    CamomileSpinner pbar;
    Fragment_Callback fragment_callback;
    RecyclerView recyclerView;
    View view;
    /**
     * Members from the last load. The adapter holds this same list, so Parse_Data refills it in
     * place rather than replacing it.
     */
    ArrayList<ContactsModel> datalist;
    Group_Detail_Adapter adapter;
    FloatingActionButton edit_btn;
    /**
     * Id of the member marked admin in the latest load. It is null until a load succeeds, which
     * keeps the admin controls and the Remove option hidden.
     */
    String admin_id;
    DatabaseReference rootref;

    public Group_Detail_F() {
    }

    /**
     * The callback receives "delete" after the group is left or deleted. The no-argument
     * constructor leaves it null, and both places that use it check for null first.
     */
    public Group_Detail_F(Fragment_Callback fragment_callback) {
        this.fragment_callback = fragment_callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_group_detail, container,false);
        context = getContext();
        rootref = FirebaseDatabase.getInstance().getReference();
        pbar = view.findViewById(R.id.loading_progress);


        // The arguments are read before set_group_data and Call_api, which need group_name,
        // group_image and group_id; without a bundle these stay null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            group_id = bundle.getString("id");
            group_name = bundle.getString("name");
            group_image = bundle.getString("picture");
        }



        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        picture = view.findViewById(R.id.group_image);

        datalist = new ArrayList<>();

        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(false);
        adapter = new Group_Detail_Adapter(context, datalist, new Group_Detail_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(ContactsModel item) {

                // Tapping your own row opens nothing; any other row opens the action dialog.
                if(!item._id.equals(Variables.user_id)) {
                    user_dialog(item);
                }
            }

        }, new Group_Detail_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(ContactsModel item) {

            }
        });
        recyclerView.setAdapter(adapter);

        edit_btn = view.findViewById(R.id.edit_btn);
        exit_group_layout = view.findViewById(R.id.exit_group_layout);
        delete_group_layout = view.findViewById(R.id.delete_group_layout);

        exit_group_layout.setOnClickListener(this);
        delete_group_layout.setOnClickListener(this);
        // Both the method references and the plain this listeners route to the same onClick switch
        // below.
        view.findViewById(R.id.add_participant_layout).setOnClickListener(this::onClick);
        edit_btn.setOnClickListener(this::onClick);

        // The title and picture show at once from the arguments, while the members arrive only
        // after the request answers.
        set_group_data();
        Call_api();
        return view;
    }

    public void set_group_data(){
        collapsingToolbar.setTitle(group_name);
        // Nothing is set for a missing or empty image, so the view keeps whatever picture it
        // already shows.
        if(group_image!=null && !group_image.equals("")) {
            Uri uri = Uri.parse(group_image);
            picture.setImageURI(uri);
        }
    }

    public void Call_api() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId", group_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spinner shows until the callback runs and is hidden before Parse_Data fills the
        // list.
        pbar.setVisibility(View.VISIBLE);
        pbar.start();
        ApiRequests.Call_Api(context, Config.listMembersOfGroup, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                pbar.setVisibility(View.GONE);
                pbar.stop();
                Parse_Data(resp);
            }
        });

    }

    public void Parse_Data(String responce) {

        // The list is cleared first, so a reload after adding or removing members does not double
        // the rows.
        datalist.clear();
        try {
            JSONObject object = new JSONObject(responce);

            JSONArray jsonArray = object.getJSONArray("response");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataobj = jsonArray.getJSONObject(i);
                ContactsModel contactsModel = new ContactsModel();
                // optString returns "" for a missing key, so is_admin is never null here and the
                // equals check below needs no null test.
                contactsModel._id = dataobj.optString("_id");
                contactsModel.name = dataobj.optString("name");
                contactsModel.image = dataobj.optString("image");
                contactsModel.is_admin = dataobj.optString("isadmin");

                // If several rows are marked "true", the last one wins.
                if(contactsModel.is_admin.equals("true")){
                    admin_id = contactsModel._id;
                }

                datalist.add(contactsModel);

            }
            // Show_button runs after the loop because it needs admin_id from this response.
            Show_button();
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void Show_button() {

        // This compares with the stored u_id (an empty default when it is absent), while
        // user_dialog compares with Variables.user_id. This method only makes views visible; the
        // layout's initial visibility decides the rest.
        if(admin_id!=null && admin_id.equals(Variables.sharedPreferences.getString(Variables.u_id,""))) {
            delete_group_layout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.add_participant_layout).setVisibility(View.VISIBLE);
            edit_btn.setVisibility(View.VISIBLE);
        }
        else{
            exit_group_layout.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exit_group_layout:
                // Leaving sends the current user as senderId, with a notice built from the stored
                // user name.
                Call_Api_exit(Variables.sharedPreferences.getString(Variables.u_id,""),Variables.sharedPreferences.getString(Variables.u_name,"") + " has leave the group");
                break;
            case R.id.add_participant_layout:

                Open_select_Contact();

                break;
            case R.id.delete_group_layout:

                Call_Api_delete();

                break;
            case R.id.edit_btn:

                Open_create_group();

                break;
        }
    }

    // update group data
    public void Open_create_group() {

        // Create_Group_F reports the edited name and picture through the bundle keys "group_name"
        // and "group_image". A null bundle leaves this screen unchanged.
        Create_Group_F fragment = new Create_Group_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String response, Bundle bundle) {

                // set new group detail
                if (bundle != null) {

                    group_name = bundle.getString("group_name");
                    group_image = bundle.getString("group_image");
                    set_group_data();

                }

            }
        });
        // The edit screen gets this fragment's own arguments ("id", "name", "picture"), so it
        // starts from the current group.
        fragment.setArguments(this.getArguments());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
                R.anim.out_to_right);
        transaction.addToBackStack(null);
        // addToBackStack lets back return here, and the tag "Create_Group_F" lets that fragment be
        // found by name.
        transaction.replace(R.id.Group_Detail_F, fragment, "Create_Group_F").commit();

    }


    public void Open_select_Contact() {

        // Whatever the response, the callback reloads the members from the server.
        Select_Contact_F fragment = new Select_Contact_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String response, Bundle bundle) {

                // reload member list

                Call_api();

            }
        });
        Bundle bundle = new Bundle();
        // The group id is stored under "group_id", not "id" as in this fragment's own arguments.
        bundle.putSerializable("group_id", group_id);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
                R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Group_Detail_F, fragment).commit();

    }


    public void Call_Api_exit(String senderId,String description) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("senderId", senderId);
            jsonObject.put("groupId", group_id);
            jsonObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The loader is shown before the request and cancelled in the callback before parsing.
        Functions.Show_loader(context, false, false);
        ApiRequests.Call_Api(context, Config.leaveGroup, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                Functions.cancel_loader();
                Parse_exit_group(resp, senderId);
            }
        });
    }

    public void Parse_exit_group(String responce, String senderId) {

        try {
            JSONObject object = new JSONObject(responce);
            String code = object.optString("code");
            // Any code other than "200", or a reply that does not parse, does nothing and leaves
            // the screen as it is.
            if (code.equals("200")) {

                // Leaving removes only the inbox entry of the member who left (the current user,
                // or the member the admin removed). The other members' entries are left alone.
                rootref.child("Inbox").child(senderId).child(group_id).removeValue();
                // The admin who removed a member stays in the group: only the member list reloads.
                if (!senderId.equals(Variables.sharedPreferences.getString(Variables.u_id,""))) {
                    Call_api();
                    return;
                }

                // This is reached only when the current user left: the caller is told "delete" and
                // the screen closes.
                if (fragment_callback != null) {
                    fragment_callback.Fragment_callback("delete", null);
                }
                getActivity().onBackPressed();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void Call_Api_delete() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", Variables.sharedPreferences.getString(Variables.u_id,""));
            jsonObject.put("groupId", group_id);
            jsonObject.put("description", Variables.sharedPreferences.getString(Variables.u_name,"") + " has leave the group");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Functions.Show_loader(context, false, false);
        ApiRequests.Call_Api(context, Config.deleteGroup, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                Functions.cancel_loader();
                Parse_delete_group(resp);
            }
        });
    }

    public void Parse_delete_group(String responce) {
        try {
            JSONObject object = new JSONObject(responce);
            String code = object.optString("code");
            if (code.equals("200")) {

                // Each member in the last loaded list loses the group's inbox entry, so the list
                // must already be loaded before deleting. A member added after the last load keeps
                // their entry.
                for (int i = 0; i < datalist.size(); i++) {
                    rootref.child("Inbox").child(datalist.get(i)._id).child(group_id).removeValue();
                }

                // The group's message node is removed after the inbox entries.
                rootref.child("GroupChat").child(group_id).removeValue();

                if (fragment_callback != null) {
                    fragment_callback.Fragment_callback("delete", null);
                }
                getActivity().onBackPressed();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void user_dialog(ContactsModel contactsModel) {

        // Everyone gets two options; a third one, Remove, is added only when admin_id matches
        // Variables.user_id.
        int size = 2;
        if(admin_id!=null && admin_id.equals(Variables.user_id)) {
            size = 3;
        }

        final CharSequence[] options = new CharSequence[size];
        options[0] = "Message " + contactsModel.name;
        options[1] = "View " + contactsModel.name;
        if(admin_id!=null && admin_id.equals(Variables.user_id)) {
            options[2] = "Remove " + contactsModel.name;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(null);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Options are matched by their text, not their index: for a member named "Sam",
                // "Message Sam" opens the chat, "View Sam" the profile and "Remove Sam" the
                // removal.
                if (options[item].equals("Message " + contactsModel.name)) {
                    chatFragment(contactsModel);
                }

                if (options[item].equals("View " + contactsModel.name)) {
                    Open_Profile_detail(contactsModel);
                }

                if (options[item].equals("Remove " + contactsModel.name)) {

                    // Removing a member reuses the leave endpoint, with the member's id sent as
                    // the sender. When it succeeds, that member's inbox entry goes and the member
                    // list reloads.
                    Call_Api_exit(contactsModel._id,Variables.sharedPreferences.getString(Variables.u_name," ") + " Remove you from group");

                }

            }
        });
        builder.show();
    }


    public void chatFragment(ContactsModel item) {
        Chat_Activity fragobj = new Chat_Activity();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
                R.anim.out_to_right);
        Bundle bundle = new Bundle();
        // The chat gets the current user as sender and the tapped member as receiver, along with
        // the member's name and picture.
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("Receiver_Id", item._id);
        bundle.putString("Receiver_name", item.name);
        bundle.putString("Receiver_pic", item.image);

        fragobj.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Group_Detail_F, fragobj).commit();
    }


    public void Open_Profile_detail(ContactsModel item) {

        // The profile callback is empty, so nothing here reacts when the profile screen reports
        // back.
        Profile_detail_F fragment_obj = new Profile_detail_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String response, Bundle bundle) {

            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
                R.anim.out_to_right);
        Bundle bundle = new Bundle();
        // The profile receives only the member's id, name and picture, with no sender id.
        bundle.putString("Receiver_Id", item._id);
        bundle.putString("Receiver_name", item.name);
        bundle.putString("Receiver_pic", item.image);

        fragment_obj.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Group_Detail_F, fragment_obj).commit();


    }




}
