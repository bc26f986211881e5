/*
 * Shows the signed-in user's Firebase inbox as a list and, when an entry is tapped, replaces this
 * screen with a one-to-one or group chat for that entry. Entries are read once from
 * Inbox/<Variables.user_id>, ordered by their "sort" child and then reversed, so the largest sort
 * value comes first. The arguments bundle given to this fragment supplies "type" and "data", which
 * are forwarded unchanged to the chat that opens. That bundle must therefore be set before an
 * entry is tapped.
 */
package com.miderel.wowchat.Chat.Share;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Inbox.Inbox_Adapter;
import com.miderel.wowchat.Inbox.Inbox_Get_Set;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

public class Share_F extends RootFragment implements View.OnClickListener {
    View view;
    Context context;
    Bundle bundle;
    DatabaseReference rootref;

    RecyclerView recyclerView;
    ArrayList<Inbox_Get_Set> datalist;
    /**
     * Passed to the adapter as its selection list; nothing in this fragment adds to it, so it
     * stays empty here.
     */
    ArrayList<String> selected_id_list;
    Inbox_Adapter adapter;

    Query inbox_query;
    ValueEventListener eventListener;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_share, container, false);

        context = getContext();
        bundle = getArguments();
        rootref = FirebaseDatabase.getInstance().getReference();
        progressBar = view.findViewById(R.id.progress_bar);

        datalist = new ArrayList<>();
        selected_id_list = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recylerview);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        adapter = new Inbox_Adapter(context, datalist, selected_id_list,
                new Inbox_Adapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, Inbox_Get_Set inbox_get_set) {
                        Functions.hideSoftKeyboard(getActivity());
                        // Only "user" and "group" entries navigate, and only when the permission
                        // check passes; any other type, or a failed check, leaves the list on
                        // screen.
                        if (Functions.check_permissions(getActivity()) && inbox_get_set.type.equals("user")) {
                            // Pops the top back-stack entry before the chat is pushed, so the chat
                            // takes its place rather than stacking above it.
                            getActivity().getSupportFragmentManager().popBackStack();
                            chatFragment(inbox_get_set);

                        } else if (Functions.check_permissions(getActivity()) && inbox_get_set.type.equals("group")) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            groupchatFragment(inbox_get_set);

                        }
                    }
                }, new Inbox_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(Inbox_Get_Set inbox_get_set) {

            }
        });

        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.GoBack).setOnClickListener(this);
        // Called after the adapter is attached, because the listener fills datalist and notifies
        // this same adapter.
        Get_Inbox();
        return view;
    }

    public void Get_Inbox() {
        progressBar.setVisibility(View.VISIBLE);
        // orderByChild sorts ascending by "sort"; the reverse after loading shows the highest
        // first, e.g. sorts 1, 5, 9 are listed as 9, 5, 1.
        inbox_query = rootref.child("Inbox").child(Variables.user_id).orderByChild("sort");
        // Keeps the local copy of this inbox node synced, so later reads can be served from cache.
        inbox_query.keepSynced(true);
        eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                // Cleared before refilling so that calling Get_Inbox again does not duplicate
                // entries.
                datalist.clear();
                // When the node does not exist, the list stays cleared and notifyDataSetChanged is
                // not called.
                if (snapshot.exists()) {
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        Inbox_Get_Set post = postSnapshot.getValue(Inbox_Get_Set.class);
                        Log.d("respo", post.getTimestamp());
                        datalist.add(post);

                    }
                    Collections.reverse(datalist);
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // A single-value listener fires once and then detaches, so later inbox changes are not
        // shown until Get_Inbox runs again.
        inbox_query.addListenerForSingleValueEvent(eventListener);
    }

    /**
     * Opens a one-to-one chat in the mainmenuFragment container, added to the back stack, with the
     * entry's rid, name and pic as receiver details.
     */
    public void chatFragment(Inbox_Get_Set inbox_get_set) {
        Fragment fragment_chat = new Chat_Activity();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);

        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("Receiver_Id", inbox_get_set.getRid());
        bundle.putString("Receiver_name", inbox_get_set.name);
        bundle.putString("Receiver_pic", inbox_get_set.pic);
        // this.bundle is the fragment's own arguments, not the local bundle declared above that
        // shadows it; it must not be null here.
        bundle.putString("type", this.bundle.getString("type"));
        bundle.putString("data", this.bundle.getString("data"));
        fragment_chat.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment_chat).commit();
    }

    /**
     * Same flow as chatFragment, but the group chat receives the entry's rid, name and pic under
     * the keys "id", "name" and "picture".
     */
    public void groupchatFragment(Inbox_Get_Set inbox_get_set) {
        Fragment fragment_chat = new Group_Chat_F();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);

        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("id", inbox_get_set.getRid());
        bundle.putString("name", inbox_get_set.name);
        bundle.putString("picture", inbox_get_set.pic);
        bundle.putString("type", this.bundle.getString("type"));
        bundle.putString("data", this.bundle.getString("data"));

        fragment_chat.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment_chat).commit();

    }

    @Override
    public void onClick(View v) {
        // The back arrow uses the activity's normal back handling rather than popping the stack
        // directly.
        if (v.getId() == R.id.GoBack) {
            getActivity().onBackPressed();
        }

    }
}
