package com.miderel.wowchat.Firebase_Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Video_Calling.VideoActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming push payloads: call payloads open VideoActivity, message payloads update chat
 * status and the receiver's Inbox entry. Nothing runs unless extras exist and the stored login
 * flag is true.
 */
public class CustomNotificationReceiver extends BroadcastReceiver {
    public Context context;
    DatabaseReference rootref;
    SharedPreferences sharedPreferences;
    String message, type, id, chatid, name, pic;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        Bundle extras = intent.getExtras();
        rootref = FirebaseDatabase.getInstance().getReference();

        if (extras != null) {
            sharedPreferences = context.getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
            String myid = sharedPreferences.getString(Variables.u_id, "null");
            boolean isLogin = sharedPreferences.getBoolean(Variables.islogin, false);

            if (isLogin) {
                try {
                    // The "data" extra must hold a JSON object; malformed JSON ends handling here
                    // and is only logged. Missing fields read as empty strings through optString.
                    JSONObject object = new JSONObject(extras.getString("data"));

                    Log.d(Variables.tag, object.toString());

                    name = object.optString("senderName");
                    message = object.optString("body");
                    type = object.optString("type");

                    if (type.equals("call")) {
                        String call_status = object.optString("action");
                        // An open call screen receives every call action, not only Call_Receive,
                        // so it can react to later call status changes.
                        if (call_status.equals("Call_Receive") || VideoActivity.is_calling_activity_open) {
                            Intent call_intent = new Intent(context, VideoActivity.class);
                            call_intent.putExtra("id", object.optString("senderId"));
                            call_intent.putExtra("name", name);
                            call_intent.putExtra("image", object.optString("senderImage"));
                            call_intent.putExtra("status", call_status);
                            call_intent.putExtra("roomname", object.optString("message"));
                            call_intent.putExtra(Variables.callType, object.optString(Variables.callType));
                            // NEW_TASK is required to start an activity from a receiver context;
                            // CLEAR_TOP with SINGLE_TOP reuses an existing VideoActivity instead
                            // of stacking another.
                            call_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(call_intent);
                        }

                    } else {

                        if (type.equals("singleMessage")) {
                            pic = object.optString("senderImage");
                            id = object.optString("senderId");
                            chatid = object.optString("chatId");
                            // Both orderings of the two user ids are written, since each
                            // participant's copy of the conversation lives under its own key
                            // order.
                            rootref.child("chat").child(id + "-" + myid).child(chatid).child("status").setValue("2");
                            rootref.child("chat").child(myid + "-" + id).child(chatid).child("status").setValue("2");
                        } else if (type.equals("groupMessage")) {
                            id = object.optString("groupId");
                            name = object.optString("groupName");
                            pic = object.optString("groupImage");
                        }

                        // The id field keeps its value from any earlier broadcast on this
                        // instance, so an unknown type can reuse a previous id. No Inbox update is
                        // made for the chat currently open.
                        if (id != null && !Variables.Opened_Chat_id.equals(id)) {

                            Query query = rootref.child("Inbox")
                                    .child(sharedPreferences.getString(Variables.u_id, "null"))
                                    .child(id);
                            // Keeping the query synced lets the single read below come from the
                            // local cache when offline.
                            query.keepSynced(true);

                            query.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        int count = 0;
                                        if (snapshot.hasChild("count")) {
                                            // The stored count may be a string or a number;
                                            // toString then parseInt accepts either, but a
                                            // non-numeric value throws here.
                                            count = Integer.parseInt(snapshot.child("count").getValue().toString());
                                        }
                                        Date d = Calendar.getInstance().getTime();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ssZZ");
                                        String strdate = simpleDateFormat.format(d);
                                        Map map = new HashMap();
                                        // Inbox entries that do not already exist are never
                                        // created, only incremented; a stored count of 4 becomes
                                        // "5".
                                        count++;
                                        map.put("count", count + "");
                                        map.put("msg", message);
                                        map.put("date", strdate);
                                        map.put("timestamp", strdate);
                                        // sort takes epoch millis so entries order numerically,
                                        // while date and timestamp share the same formatted
                                        // string.
                                        map.put("sort", System.currentTimeMillis());
                                        rootref.child("Inbox").child(myid).child(id).updateChildren(map);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
