/*
 * Shows the signed-in user's inbox as a list that stays live against the Firebase node Inbox/<own
 * id>, ordered by "sort" and shown newest-sort first. onStart attaches the listener and onStop
 * detaches it. Each snapshot rebuilds datalist, which the adapter shares, and typing in the search
 * box filters the adapter. A tap opens a one-to-one or group chat, and a tap on the avatar opens a
 * profile dialog whose callback picks details, full image, chat or video call. A long press starts
 * multi-select in selected_id_list; while that list is non-empty, taps only toggle selection, and
 * the delete button removes the selected conversations from both users' inbox and chat nodes.
 */
package com.miderel.wowchat.Inbox;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.Contacts_Main_F;
import com.miderel.wowchat.Groups.GroupDetail.Group_Detail_F;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.Profile.Profile_detail_F;
import com.miderel.wowchat.Profile.Profile_dialog_F;
import com.miderel.wowchat.R;
import com.miderel.wowchat.See_Full_Image_F;
import com.miderel.wowchat.Video_Calling.VideoActivity;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Every screen it opens replaces the activity's R.id.mainmenuFragment container and is added to
 * the back stack, so back returns here; the add and delete buttons route through onClick.
 */
public class Inbox_F extends RootFragment implements View.OnClickListener {
    Context context;
    RecyclerView recyclerView;
    Inbox_Adapter adapter;
    /**
     * The same list instance is given to the adapter and refilled in place on every snapshot, so
     * it must not be reassigned or the adapter would keep showing the old list.
     */
    ArrayList<Inbox_Get_Set> datalist;
    EditText search_edit;
    CamomileSpinner pbar;
    /**
     * Query and listener are kept as fields so onStop can remove exactly the listener that onStart
     * added.
     */
    Query inbox_query;
    ValueEventListener valueEventListener;
    TextView title_txt;
    Toolbar toolbar;
    ImageView delete_btn;
    /**
     * Holds the rid of each selected row; it is passed to the adapter, and being non-empty
     * switches taps from navigation to selection and feeds Delete_Chat.
     */
    ArrayList<String> selected_id_list;
    View view;
    DatabaseReference rootref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_inbox, container, false);
        context = getContext();
        Log.d("fragment", "inbox");

        rootref = FirebaseDatabase.getInstance().getReference();
        pbar = view.findViewById(R.id.loading_progress);
        title_txt = view.findViewById(R.id.title_txt);
        toolbar = view.findViewById(R.id.toolbar);
        delete_btn = view.findViewById(R.id.delete_btn);
        delete_btn.setOnClickListener(this);

        datalist = new ArrayList<>();
        selected_id_list = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        adapter = new Inbox_Adapter(context, datalist, selected_id_list, new Inbox_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Inbox_Get_Set item) {
                // In selection mode any tap, including on the avatar, only toggles that row.
                if (selected_id_list.size() > 0) {
                    selected_unselect_items(item);
                } else {
                    Functions.hideSoftKeyboard(getActivity());
                    // The adapter reports which child view was tapped; the avatar opens the
                    // profile dialog instead of the chat.
                    if (view.getId() == R.id.userimage) {
                        Open_Transition_image(view, item);
                    } else {
                        // A row opens only when Functions.check_permissions returns true and its
                        // type is "user" or "group"; any other type does nothing.
                        if (Functions.check_permissions(getActivity()) && item.type.equals("user")) {
                            chatFragment(item);
                        } else if (Functions.check_permissions(getActivity()) && item.type.equals("group")) {
                            groupchatFragment(item);
                        }
                    }
                }
            }
        }, new Inbox_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(Inbox_Get_Set item) {
                selected_unselect_items(item);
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
                // Reads the whole current text rather than the changed span, so each keystroke
                // refilters from the full query.
                String text = search_edit.getText().toString();
                if (adapter != null) {
                    adapter.getFilter().filter(text);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        view.findViewById(R.id.add_btn).setOnClickListener(this::onClick);
        return view;
    }

    /**
     * The item goes to the dialog serialized under "data", and the string the dialog sends back
     * chooses the action: info_click opens user or group details by type, image_click the full
     * image, chat_click the chat, call_click a video call; any other string is ignored.
     */
    public void Open_Transition_image(View v, Inbox_Get_Set item) {
        Profile_dialog_F callback_fragment = new Profile_dialog_F(new Callback() {
            @Override
            public void Responce(String response) {
                if (response.equals("info_click")) {
                    if (Functions.check_permissions(getActivity()) && item.type.equals("user")) {
                        Open_Profile_detail(item);
                    } else if (Functions.check_permissions(getActivity()) && item.type.equals("group")) {
                        Open_group_details(item);
                    }
                } else if (response.equals("image_click")) {
                    OpenfullsizeImage(item);
                } else if (response.equals("chat_click")) {
                    if (Functions.check_permissions(getActivity()) && item.type.equals("user")) {
                        chatFragment(item);
                    } else if (Functions.check_permissions(getActivity()) && item.type.equals("group")) {
                        groupchatFragment(item);
                    }
                } else if (response.equals("call_click")) {
                    Call_user(item);
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", item);
        callback_fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().replace
                (R.id.mainmenuFragment, callback_fragment).addToBackStack(null).commit();
    }

    /**
     * Toggles the row's rid, then redraws the toolbar from the resulting count: selecting two rows
     * shows "2 " followed by the select string, and deselecting the last one hides the toolbar and
     * delete button. notifyDataSetChanged lets the adapter, which received the same list, redraw
     * selection marks.
     */
    public void selected_unselect_items(Inbox_Get_Set item) {
        if (selected_id_list.contains(item.rid)) {
            selected_id_list.remove(item.rid);
        } else {
            selected_id_list.add(item.rid);
        }
        if (selected_id_list.size() > 0) {
            toolbar.setVisibility(View.VISIBLE);
            title_txt.setText(selected_id_list.size() + " " + context.getResources().getString(R.string.select));
            delete_btn.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            title_txt.setText("");
            delete_btn.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The media checkbox decides whether local downloaded files are removed as well as the
     * database entries.
     */
    public void delete_chat_dialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_delete_chat_dialog);
        CheckBox checkBox = dialog.findViewById(R.id.media_checkbox);
        dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
                // The dialog is closed before deleting, so the delete runs with the dialog already
                // gone.
                Delete_Chat(checkBox.isChecked());
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * For each selected id it optionally deletes that id's local download folder, then issues four
     * removals without waiting for or checking their results. Afterwards the selection is emptied
     * and the title reset; the rows themselves disappear when the inbox listener sees the removed
     * entries.
     */
    public void Delete_Chat(boolean is_checked) {
        for (int i = 0; i < selected_id_list.size(); i++) {
            if (is_checked) {
                // The path is plain string concatenation of the external storage directory,
                // Variables.Download_Folder and the id, so any separators have to come from
                // Download_Folder.
                File dir = new File(Environment.getExternalStorageDirectory() + Variables.Download_Folder + selected_id_list.get(i));
                deleteRecursive(dir);
            }
            // Removes the conversation from both sides' inboxes: Inbox/<own id>/<rid> and
            // Inbox/<rid>/<own id>.
            rootref.child("Inbox").child(Variables.sharedPreferences.getString(Variables.u_id, null)).child(selected_id_list.get(i)).removeValue();
            rootref.child("Inbox").child(selected_id_list.get(i)).child(Variables.sharedPreferences.getString(Variables.u_id, null)).removeValue();
            // Chat keys join the two ids with "-" in either order, so own id "a" and rid "b"
            // remove chat/a-b and chat/b-a.
            rootref.child("chat").child(Variables.sharedPreferences.getString(Variables.u_id, null) + "-" + selected_id_list.get(i)).removeValue();
            rootref.child("chat").child(selected_id_list.get(i) + "-" + Variables.sharedPreferences.getString(Variables.u_id, null)).removeValue();
        }

        selected_id_list.clear();
        title_txt.setText(context.getResources().getString(R.string.chats));
        delete_btn.setVisibility(View.GONE);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete does not remove a
     * non-empty directory.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner stays up until the first snapshot arrives.
        pbar.setVisibility(View.VISIBLE);
        pbar.start();
        // orderByChild("sort") delivers children in ascending sort order; the reverse in
        // onDataChange turns that into descending.
        inbox_query = rootref.child
                ("Inbox").child(Variables.sharedPreferences.getString(Variables.u_id, null))
                .orderByChild("sort");
        // keepSynced keeps a local copy of this query synced so the inbox can load from cache.
        inbox_query.keepSynced(true);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A value event carries the whole inbox, not a change, so the list is rebuilt from
                // empty each time.
                datalist.clear();
                pbar.setVisibility(View.GONE);
                pbar.stop();
                if (snapshot.exists()) {
                    for (DataSnapshot chatsnapshot : snapshot.getChildren()) {
                        Inbox_Get_Set data = chatsnapshot.getValue(Inbox_Get_Set.class);
                        // Entries without a rid are dropped, since rid is the key used for
                        // selection, navigation and deletion.
                        if (data.getRid() != null) {
                            datalist.add(data);
                        }
                    }
                    // Sort values 1, 5, 9 arrive in that order and are shown as 9, 5, 1, so the
                    // highest sort value is on top.
                    Collections.reverse(datalist);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        inbox_query.addValueEventListener(valueEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart adds a new listener each time, so without this removal listeners would pile up
        // across stop/start cycles and keep updating a stopped screen.
        if (inbox_query != null && valueEventListener != null) {
            inbox_query.removeEventListener(valueEventListener);
        }
    }

    public void chatFragment(Inbox_Get_Set item) {
        // Sets this conversation's unread count to the string "0" before opening it.
        rootref.child("Inbox").child(Variables.sharedPreferences.getString(Variables.u_id, null)).child(item.getRid()).child("count").setValue("0");

        Chat_Activity fragment = new Chat_Activity();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        // User chats and profiles use the Sender_Id/Receiver_* keys, while the group screens use
        // Sender_Id/id/name/picture.
        bundle.putString("Sender_Id", Variables.sharedPreferences.getString(Variables.u_id, null));
        bundle.putString("Receiver_Id", item.getRid());
        bundle.putString("Receiver_name", item.name);
        bundle.putString("Receiver_pic", item.pic);
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    public void groupchatFragment(Inbox_Get_Set item) {
        rootref.child("Inbox").child(Variables.sharedPreferences.getString(Variables.u_id, null)).child(item.getRid()).child("count").setValue("0");

        Group_Chat_F fragment = new Group_Chat_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.sharedPreferences.getString(Variables.u_id, null));
        bundle.putString("id", item.getRid());
        bundle.putString("name", item.name);
        bundle.putString("picture", item.pic);
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    /**
     * The callback passed to the profile screen does nothing, so results from it are dropped; the
     * bundle uses the same keys as chatFragment.
     */
    public void Open_Profile_detail(Inbox_Get_Set item) {
        Profile_detail_F fragment = new Profile_detail_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String id, Bundle bundle) {

            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.sharedPreferences.getString(Variables.u_id, null));
        bundle.putString("Receiver_Id", item.getRid());
        bundle.putString("Receiver_name", item.name);
        bundle.putString("Receiver_pic", item.pic);
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    /**
     * Group details get the same keys as groupchatFragment, and an empty callback.
     */
    public void Open_group_details(Inbox_Get_Set item) {
        Group_Detail_F fragment = new Group_Detail_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String id, Bundle bundle) {

            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.sharedPreferences.getString(Variables.u_id, null));
        bundle.putString("id", item.getRid());
        bundle.putString("name", item.name);
        bundle.putString("picture", item.pic);
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    /**
     * If camera or microphone is not granted it only requests them and returns, so the user must
     * tap call again after granting. Each call gets a new room name from
     * Functions.get_Random_string(10) and the "Call_Send" status.
     */
    public void Call_user(Inbox_Get_Set item) {
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone();
        } else {
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("id", item.getRid());
            intent.putExtra("name", item.name);
            intent.putExtra("image", item.pic);
            intent.putExtra("status", "Call_Send");
            intent.putExtra("roomname", Functions.get_Random_string(10));
            startActivity(intent);
        }
    }

    /**
     * The picture URL and chat id are put into the bundle as Serializable values under image_url
     * and chat_id.
     */
    public void OpenfullsizeImage(Inbox_Get_Set item) {
        See_Full_Image_F fragment = new See_Full_Image_F();
        FragmentTransaction transection = getActivity().getSupportFragmentManager().beginTransaction();
        // Only enter and exit animations are set, so popping back uses none.
        transection.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        Bundle bundle = new Bundle();
        bundle.putSerializable("image_url", item.getPic());
        bundle.putSerializable("chat_id", item.getRid());
        fragment.setArguments(bundle);
        transection.addToBackStack(null);
        transection.replace(R.id.mainmenuFragment, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_btn:
                ContactFragment();
                break;
            case R.id.delete_btn:
                delete_chat_dialog();
                break;
            default:
                break;
        }
    }

    /**
     * Both results start as granted, so below API 23, where permissions are granted at install,
     * this returns true without asking the system.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = PackageManager.PERMISSION_GRANTED;
        int resultMic = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            resultMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        }
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the system says a rationale should be shown for either permission, only a toast
            // appears and no request is made on this tap.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(context, R.string.permissions_needed, Toast.LENGTH_LONG).show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        795);
            }
        }
    }

    /**
     * Opens the contacts screen with vertical slide animations instead of the horizontal ones used
     * for chats.
     */
    public void ContactFragment() {
        Contacts_Main_F fragment = new Contacts_Main_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.out_to_top, R.anim.in_from_top, R.anim.out_from_bottom);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }
}
