/*
 * Lets the current user forward one message to entries of their inbox; the message arrives as a
 * Chat_GetSet or a Group_Chat_GetSet under the "data_object" argument. onStart reads
 * Inbox/<user_id> once from Firebase into data_arraylist, the same list the Forward_Adapter shows.
 * Tapping an unsent row picks a send method from the kind of message held and the row's type, then
 * marks that row sent. Direct sends write the message under both users' chat paths and, on
 * success, refresh both inbox entries and request a push. Group sends write it under the group
 * node, then refresh only the sender's inbox entry and request a group push.
 */
package com.miderel.wowchat.Chat.Forword;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Forword_message_F extends Fragment {

    Context context;
    View view;
    /**
     * Set when the forwarded message came from a one-to-one chat; the click handler checks it
     * first, so it wins if item_group is also set.
     */
    public Chat_GetSet item;
    /**
     * Set when the forwarded message came from a group chat; used only while item is null.
     */
    Group_Chat_GetSet item_group;
    RecyclerView inbox_list;
    DatabaseReference rootref;
    Query inbox_query;
    /**
     * Shared with the adapter, which reads it directly, so rows added or replaced here show after
     * a notify call.
     */
    ArrayList<Forward_Get_Set> data_arraylist;
    Forward_Adapter adapter;
    ProgressBar progress_loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forword, container, false);

        context = getContext();

        rootref = FirebaseDatabase.getInstance().getReference();

        progress_loader = view.findViewById(R.id.progress_loader);

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // If the argument is neither type, both fields stay null and taps on rows do nothing.
            Serializable s = bundle.getSerializable("data_object");
            if (s instanceof Chat_GetSet) {
                item = (Chat_GetSet) s;
            }
            if (s instanceof Group_Chat_GetSet) {
                item_group = (Group_Chat_GetSet) s;
            }
        }

        data_arraylist = new ArrayList<>();
        inbox_list = view.findViewById(R.id.recylerview);

        inbox_list.setLayoutManager(new LinearLayoutManager(context));
        inbox_list.setHasFixedSize(false);

        adapter = new Forward_Adapter(context, data_arraylist, new Forward_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Forward_Get_Set item, int position) {
                // Rows already marked sent, or whose type is neither "user" nor "group", are
                // ignored; a message from a chat goes out through the two _fromChat senders.
                if (Forword_message_F.this.item != null) {
                    if (!item.isIssend() && item.getType().equals("user")) {
                        SendMessage_fromChat(item);
                        // The send runs asynchronously, and the row is marked sent right away
                        // without waiting for the write. Removing and re-adding the same object at
                        // the same index leaves the order unchanged, and the notify call redraws
                        // the row with the sent styling.
                        data_arraylist.remove(position);
                        item.setIssend(true);
                        data_arraylist.add(position, item);
                        adapter.notifyDataSetChanged();
                    } else if (!item.isIssend() && item.getType().equals("group")) {
                        SendMessage_InGroup_fromChat(item);
                        data_arraylist.remove(position);
                        item.setIssend(true);
                        data_arraylist.add(position, item);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A message from a group uses the same row-type dispatch but copies its
                    // content from item_group.
                    if (Forword_message_F.this.item_group != null) {
                        if (!item.isIssend() && item.getType().equals("user")) {
                            SendMessage_fromGroup(item);
                            data_arraylist.remove(position);
                            item.setIssend(true);
                            data_arraylist.add(position, item);
                            adapter.notifyDataSetChanged();
                        } else if (!item.isIssend() && item.getType().equals("group")) {
                            SendMessage_InGroup_fromGroup(item);
                            data_arraylist.remove(position);
                            item.setIssend(true);
                            data_arraylist.add(position, item);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        inbox_list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to this screen, so the list is emptied first; otherwise
        // rows from the previous read would be duplicated.
        data_arraylist.clear();
        progress_loader.setVisibility(View.VISIBLE);
        inbox_query = rootref.child("Inbox").child(Variables.user_id);
        // Single read: later inbox changes do not reach this list until onStart runs again.
        inbox_query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progress_loader.setVisibility(View.GONE);
                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                    try {
                        // Each child of the inbox node becomes one row. A child that cannot be
                        // mapped is logged and skipped, and the remaining children still load.
                        Forward_Get_Set conversation_get_set = dataSnapshot1.getValue(Forward_Get_Set.class);
                        data_arraylist.add(conversation_get_set);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("", e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Forwards the message held in item to the user in the tapped row. The same map is written
     * under chat/<me>-<other>/<id> and chat/<other>-<me>/<id>. For user 5 and rid 9 that gives
     * chat/5-9/<id> and chat/9-5/<id>, so both sides see one message with a shared id.
     */
    public void SendMessage_fromChat(Forward_Get_Set otherUser_item) {
        final Date currentTime = Calendar.getInstance().getTime();
        final String strDate = Variables.df.format(currentTime);
        String user1 = "chat/" + Variables.user_id + "-" + otherUser_item.getRid();
        String user2 = "chat/" + otherUser_item.getRid() + "-" + Variables.user_id;

        // push() only generates a unique key on the client; nothing is written at this reference,
        // and the key is reused for both copies.
        DatabaseReference user_msg_push = rootref.child("chat")
                .child(Variables.user_id + "-" + otherUser_item.getRid()).push();
        String push_id = user_msg_push.getKey();

        HashMap messageMap = new HashMap();
        messageMap.put("chat_id", push_id);
        messageMap.put("lat", Variables.user_lat);
        messageMap.put("long", Variables.user_lng);
        // Content fields (pic_url, text, type) come from the forwarded message; location, sender
        // fields and rec_img come from the current user.
        messageMap.put("pic_url", item.getPic_url());
        messageMap.put("rec_img", Variables.user_pic);
        messageMap.put("receiver_id", otherUser_item.getRid());
        messageMap.put("sender_id", Variables.user_id);
        messageMap.put("sender_name", Variables.user_name);
        messageMap.put("status", "0");
        messageMap.put("text", item.getText());
        messageMap.put("timestamp", strDate);
        messageMap.put("type", item.getType());

        HashMap messageUserMap = new HashMap();
        messageUserMap.put(user1 + "/" + push_id, messageMap);
        messageUserMap.put(user2 + "/" + push_id, messageMap);
        // One multi-path update writes both copies together, so either both conversations get the
        // message or neither does.
        rootref.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // A failed write sends neither the inbox update nor the push.
                if (databaseError != null) {
                    return;
                }

                String msg = item.getText();
                // Non-text messages are summarised by type for the inbox and the push; for
                // example, type "image" gives "Send an image".
                if (!item.getType().equals("text")) {
                    msg = "Send an " + item.getType();
                }

                Update_inbox(otherUser_item, strDate, msg);
                SendPushNotification(otherUser_item, msg);
            }
        });
    }

    /**
     * Same flow as SendMessage_fromChat, but the forwarded content is read from item_group.
     */
    public void SendMessage_fromGroup(Forward_Get_Set otherUser_item) {
        final Date currentTime = Calendar.getInstance().getTime();
        final String strDate = Variables.df.format(currentTime);
        String user1 = "chat/" + Variables.user_id + "-" + otherUser_item.getRid();
        String user2 = "chat/" + otherUser_item.getRid() + "-" + Variables.user_id;

        DatabaseReference user_msg_push = rootref.child("chat")
                .child(Variables.user_id + "-" + otherUser_item.getRid()).push();
        String push_id = user_msg_push.getKey();

        HashMap messageMap = new HashMap();
        messageMap.put("chat_id", push_id);
        messageMap.put("lat", Variables.user_lat);
        messageMap.put("long", Variables.user_lng);
        messageMap.put("pic_url", item_group.getPic_url());
        messageMap.put("rec_img", Variables.user_pic);
        messageMap.put("receiver_id", otherUser_item.getRid());
        messageMap.put("sender_id", Variables.user_id);
        messageMap.put("sender_name", Variables.user_name);
        messageMap.put("status", "0");
        messageMap.put("text", item_group.getText());
        messageMap.put("timestamp", strDate);
        messageMap.put("type", item_group.getType());

        HashMap messageUserMap = new HashMap();
        messageUserMap.put(user1 + "/" + push_id, messageMap);
        messageUserMap.put(user2 + "/" + push_id, messageMap);
        rootref.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // A failed write sends neither the inbox update nor the push.
                if (databaseError != null) {
                    return;
                }

                String msg = item_group.getText();
                if (!item_group.getType().equals("text")) {
                    msg = "Send an " + item_group.getType();
                }

                Update_inbox(otherUser_item, strDate, msg);
                SendPushNotification(otherUser_item, msg);
            }
        });
    }

    /**
     * Refreshes the inbox entry on both sides after a direct send. The entry in my inbox
     * (Inbox/<me>/<other>) carries the other user's name, pic and rid, and the entry in theirs
     * (Inbox/<other>/<me>) carries mine, so each side lists the person it talks to.
     */
    public void Update_inbox(Forward_Get_Set otherUser_item, String date, String msg) {
        String user1_inbox = "Inbox/" + Variables.user_id + "/" + otherUser_item.getRid();
        String user2_inbox = "Inbox/" + otherUser_item.getRid() + "/" + Variables.user_id;

        HashMap<String, Object> inboxusermap = new HashMap<>();
        inboxusermap.put("block", "0");
        inboxusermap.put("date", date);
        inboxusermap.put("msg", msg);
        inboxusermap.put("name", Variables.user_name);
        inboxusermap.put("pic", Variables.user_pic);
        inboxusermap.put("read", "0");
        inboxusermap.put("rid", Variables.user_id);
        inboxusermap.put("sort", System.currentTimeMillis());
        inboxusermap.put("status", "0");
        inboxusermap.put("timestamp", date);
        // Type "user" marks both entries as direct conversations, which is the value the click
        // handler checks to pick a direct send.
        inboxusermap.put("type", "user");


        HashMap<String, Object> reciverUserMap = new HashMap<>();
        reciverUserMap.put("block", "0");
        reciverUserMap.put("date", date);
        reciverUserMap.put("msg", msg);
        reciverUserMap.put("name", otherUser_item.getName());
        reciverUserMap.put("pic", otherUser_item.getPic());
        reciverUserMap.put("read", "0");
        reciverUserMap.put("rid", otherUser_item.getRid());
        reciverUserMap.put("sort", System.currentTimeMillis());
        reciverUserMap.put("status", "0");
        reciverUserMap.put("timestamp", date);
        reciverUserMap.put("type", "user");

        HashMap messageUserMap = new HashMap();
        messageUserMap.put(user1_inbox, reciverUserMap);
        messageUserMap.put(user2_inbox, inboxusermap);

        // The two paths are updated by separate calls, so one can succeed while the other fails.
        // updateChildren merges only these keys into each existing entry.
        rootref.child(user1_inbox).updateChildren(reciverUserMap);
        rootref.child(user2_inbox).updateChildren(inboxusermap);
    }

    /**
     * Asks the app server at Config.sendNotification to notify the receiver, sending the sender
     * id, receiver id and summary text as JSON; the response is ignored.
     */
    public void SendPushNotification(Forward_Get_Set userItem, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("senderId", Variables.user_id);
            json.put("receiverId", userItem.getRid());
            json.put("description", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.Call_Api(context, Config.sendNotification, json, new Callback() {
            @Override
            public void Responce(String resp) {
            }
        });
    }


    /**
     * Forwards the message held in item into the group whose id is the row's rid, as a single copy
     * under Group_Chat_F.Groups/<groupId>/<id>. Unlike the direct send, the map has no receiver_id
     * and adds score "0" and an empty time.
     */
    public void SendMessage_InGroup_fromChat(Forward_Get_Set otherUser_item) {
        final Date currentTime = Calendar.getInstance().getTime();
        final String strDate = Variables.df.format(currentTime);

        DatabaseReference user_msg_push = rootref.child(Group_Chat_F.Groups).child(otherUser_item.getRid());
        // push() here only makes the key; the write happens at child(push_id) below.
        String push_id = user_msg_push.push().getKey();
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id", push_id);
        messageMap.put("lat", Variables.user_lat);
        messageMap.put("long", Variables.user_lng);
        messageMap.put("pic_url", item.getPic_url());
        messageMap.put("rec_img", Variables.user_pic);
        messageMap.put("score", "0");
        messageMap.put("sender_id", Variables.user_id);
        messageMap.put("sender_name", Variables.user_name);
        messageMap.put("status", "0");
        messageMap.put("time", "");
        messageMap.put("text", item.getText());
        messageMap.put("timestamp", strDate);
        messageMap.put("type", item.getType());


        // The completion listener does not check whether the task succeeded, so the inbox entry
        // and group push follow whether or not the write worked.
        user_msg_push.child(push_id).setValue(messageMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = item.getText();
                if (!item.getType().equals("text")) {
                    msg = "Send an " + item.getType();
                }

                Update_Group_inbox(otherUser_item, strDate, msg);
                SendGroupPushNotification(otherUser_item, msg);
            }
        });

    }

    /**
     * Same flow as SendMessage_InGroup_fromChat, with the content read from item_group.
     */
    public void SendMessage_InGroup_fromGroup(Forward_Get_Set otherUser_item) {
        final Date currentTime = Calendar.getInstance().getTime();
        final String strDate = Variables.df.format(currentTime);

        DatabaseReference user_msg_push = rootref.child(Group_Chat_F.Groups).child(otherUser_item.getRid());
        String push_id = user_msg_push.push().getKey();
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id", push_id);
        messageMap.put("lat", Variables.user_lat);
        messageMap.put("long", Variables.user_lng);
        messageMap.put("pic_url", item_group.getPic_url());
        messageMap.put("rec_img", Variables.user_pic);
        messageMap.put("score", "0");
        messageMap.put("sender_id", Variables.user_id);
        messageMap.put("sender_name", Variables.user_name);
        messageMap.put("status", "0");
        messageMap.put("time", "");
        messageMap.put("text", item_group.getText());
        messageMap.put("timestamp", strDate);
        messageMap.put("type", item_group.getType());


        user_msg_push.child(push_id).setValue(messageMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = item_group.getText();
                if (!item_group.getType().equals("text")) {
                    msg = "Send an " + item_group.getType();
                }

                Update_Group_inbox(otherUser_item, strDate, msg);
                SendGroupPushNotification(otherUser_item, msg);
            }
        });

    }

    /**
     * Writes only the sender's own entry, Inbox/<me>/<groupId>, with the group's name and pic and
     * type "group". setValue replaces the whole entry rather than merging, so fields not listed
     * here are dropped.
     */
    public void Update_Group_inbox(Forward_Get_Set otherUser_item, String date, String msg) {

        HashMap reciverUserMap = new HashMap();
        reciverUserMap.put("block", "0");
        reciverUserMap.put("date", date);
        reciverUserMap.put("msg", msg);
        reciverUserMap.put("name", otherUser_item.getName());
        reciverUserMap.put("pic", otherUser_item.getPic());
        reciverUserMap.put("read", "0");
        reciverUserMap.put("rid", otherUser_item.getRid());
        reciverUserMap.put("sort", System.currentTimeMillis());
        reciverUserMap.put("status", "0");
        reciverUserMap.put("timestamp", date);
        reciverUserMap.put("type", "group");
        rootref.child("Inbox").child(Variables.user_id)
                .child(otherUser_item.getRid()).setValue(reciverUserMap);
    }

    /**
     * Asks the app server at Config.sendGroupNotifictions to notify the group given by groupId,
     * sending the sender id and summary text; the response is ignored.
     */
    public void SendGroupPushNotification(Forward_Get_Set otherUser_item, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", otherUser_item.getRid());
            json.put("senderId", Variables.user_id);
            json.put("description", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.Call_Api(context, Config.sendGroupNotifictions, json, new Callback() {
            @Override
            public void Responce(String resp) {


            }
        });
    }
}
