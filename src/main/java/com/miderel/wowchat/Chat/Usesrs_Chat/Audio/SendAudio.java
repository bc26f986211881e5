/*
 * Records a voice message from the microphone into one cache file and sends it as an audio chat
 * message from senderid to Receiverid. The caller pairs startRecording with either stopRecording,
 * which uploads, or stop_timer_without_recoder, which discards the take. UploadAudio writes a
 * placeholder message to the sender's copy of the chat, uploads the file to Firebase Storage, and
 * then writes the full message with its download link to both users' copies. After that,
 * Update_inbox refreshes both inbox rows and SendPushNotification posts a notification request. A
 * reply target passed to startRecording stays in reply_chat_getset until the final message write
 * is queued.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat.Audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;

import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAudio {


    Context context;
    EditText message_field;
    /**
     * Database root: each message is stored twice below it, under chat/<sender>-<receiver> and
     * chat/<receiver>-<sender>.
     */
    DatabaseReference rootref;
    /**
     * Separate reference under which Update_inbox writes the Inbox/<user>/<other user> rows.
     */
    private DatabaseReference Adduser_to_inbox;
    String senderid = "";
    String Receiverid = "";
    String Receiver_name = "";
    String Receiver_pic = "null";
    String token;


    /**
     * Message being replied to, set by startRecording. Its id and a text preview go into both
     * writes of the next upload, and it is cleared once the final write is queued.
     */
    Chat_GetSet reply_chat_getset;

    public SendAudio(Context context, EditText message_field, DatabaseReference rootref, DatabaseReference adduser_to_inbox, String senderid, String receiverid, String receiver_name, String receiver_pic,String token) {
        this.context = context;
        this.message_field = message_field;
        this.rootref = rootref;
        this.Adduser_to_inbox = adduser_to_inbox;
        this.senderid = senderid;
        this.Receiverid = receiverid;
        this.Receiver_name = receiver_name;
        this.Receiver_pic = receiver_pic;
        this.token=token;

        // mFileName is static, so every instance records to this one file in the app's external
        // cache, and the most recently constructed sender sets the path for all of them.
        mFileName = context.getExternalCacheDir().getAbsolutePath();

        mFileName += "/audiorecordtest.mp3";

    }


    private static String mFileName = null;
    /**
     * Non-null only while a recording is active. Each stop path releases it and sets it back to
     * null.
     */
    private MediaRecorder mRecorder = null;
    boolean is_press_down = false;


    /**
     * Any exception during setup is caught by the outer catch and ignored, so the caller gets no
     * signal when recording did not start.
     */
    public void startRecording(Chat_GetSet reply_chat_getset) {

        this.reply_chat_getset = reply_chat_getset;

        try {

            // A recorder left from an earlier call is stopped and released first, so only one
            // MediaRecorder holds the microphone.
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }

            mRecorder = new MediaRecorder();
            if (mRecorder != null) {
                // The setters run in the order MediaRecorder requires: source, then format (3GP
                // container), then output file, then encoder (AMR narrowband), then prepare and
                // start.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            if (mRecorder != null) {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            }
            if (mRecorder != null) {
                mRecorder.setOutputFile(mFileName);
            }
            if (mRecorder != null) {
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            try {
                if (mRecorder != null) {
                    mRecorder.prepare();
                }
            } catch (IOException e) {
                Log.e("resp", "prepare() failed");
            }

            if (mRecorder != null) {
                mRecorder.start();
            }
        } catch (Exception e) {

        }


    }

    /**
     * Uploading happens only when a recorder existed; if stop() throws, for example after a very
     * short recording, the recorder is released and nothing is sent.
     */
    public void stopRecording() {

        try {

            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                // Uploading starts only after release, so the recorder has finished writing the
                // file.
                UploadAudio();
            }
        } catch (Exception e) {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
        }

    }


    /**
     * Stops without uploading, for a cancelled recording; failures are handled in the same way.
     */
    public void stop_timer_without_recoder() {

        try {

            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
        }

    }


    /**
     * One key pushed under chat/<sender>-<receiver> names both database entries and the stored
     * file. For sender "a" and receiver "b", the message lands at chat/a-b/<key> and
     * chat/b-a/<key>, and the audio at a-b/Audio/<key>.mp3 in storage.
     */
    public void UploadAudio() {


        Date c = Calendar.getInstance().getTime();
        // The date is formatted once, so the placeholder, the final message and both inbox rows
        // all carry the same timestamp.
        String formattedDate = Variables.df.format(c);
        StorageReference storage_ref = FirebaseStorage.getInstance().getReference().child(senderid + "-" + Receiverid);
        final String Chat_id = rootref.child("chat").child(senderid + "-" + Receiverid).push().getKey();

        // Static marker on Chat_Activity naming the message whose audio is still uploading. It is
        // reset to "none" once the download link arrives.
        Chat_Activity.uploading_Audio_id = Chat_id;

        String current_user_ref = "chat/" + senderid + "-" + Receiverid;
        String chat_user_ref = "chat/" + Receiverid + "-" + senderid;
        HashMap hashMap = new HashMap();
        hashMap.put("chat_id", Chat_id);
        hashMap.put("lat", Variables.user_lat);
        hashMap.put("long", Variables.user_lng);
        // pic_url "none" marks the placeholder; the final write replaces it with the storage
        // download link.
        hashMap.put("pic_url", "none");
        hashMap.put("rec_img", Variables.user_pic);
        hashMap.put("receiver_id", Receiverid);
        hashMap.put("sender_id", senderid);
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("status", "0");
        hashMap.put("text", "");
        hashMap.put("timestamp", formattedDate);
        hashMap.put("type", "audio");

        if (reply_chat_getset != null) {
            hashMap.put("reply_id", reply_chat_getset.getChat_id());

            // Text replies quote their text. Any other type becomes "<type> message", for example
            // "image message".
            if (reply_chat_getset.getType().equals("text")) {
                hashMap.put("reply_txt", reply_chat_getset.getText());
            } else {
                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
            }


        }

        HashMap hashMap1 = new HashMap();
        hashMap1.put(current_user_ref + "/" + Chat_id, hashMap);
        // The placeholder goes only to the sender's copy, so the receiver sees nothing until the
        // upload finishes.
        rootref.updateChildren(hashMap1);

        Uri uri = Uri.fromFile(new File(mFileName));
        storage_ref.child("Audio").child(Chat_id + ".mp3").putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {


                // The download link is requested only after the upload has succeeded.
                storage_ref.child("Audio").child(Chat_id + ".mp3").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri image_uri) {

                        try {
                            // Keeps a local copy at the path Functions.Get_full_file_path builds
                            // from the receiver, the message key and "mp3". A copy failure is only
                            // printed, and the message is still sent.
                            Functions.copyFile(new File(mFileName), new File(Functions.Get_full_file_path(Receiverid, Chat_id, "mp3")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Chat_Activity.uploading_Audio_id = "none";
                        HashMap hashMap = new HashMap();
                        hashMap.put("chat_id", Chat_id);
                        hashMap.put("lat", Variables.user_lat);
                        hashMap.put("long", Variables.user_lng);
                        hashMap.put("pic_url", image_uri.toString());
                        hashMap.put("rec_img", Variables.user_pic);
                        hashMap.put("receiver_id", Receiverid);
                        hashMap.put("sender_id", senderid);
                        hashMap.put("sender_name", Variables.user_name);
                        hashMap.put("status", "0");
                        hashMap.put("text", "");
                        hashMap.put("timestamp", formattedDate);
                        hashMap.put("type", "audio");

                        if (reply_chat_getset != null) {
                            hashMap.put("reply_id", reply_chat_getset.getChat_id());

                            if (reply_chat_getset.getType().equals("text")) {
                                hashMap.put("reply_txt", reply_chat_getset.getText());
                            } else {
                                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
                            }
                            // Cleared here, so the reply is attached to this one upload only.
                            reply_chat_getset = null;
                        }

                        HashMap hashMap1 = new HashMap();
                        hashMap1.put(current_user_ref + "/" + Chat_id, hashMap);
                        // One multi-path update writes the same message to both directions of the
                        // chat.
                        hashMap1.put(chat_user_ref + "/" + Chat_id, hashMap);
                        rootref.updateChildren(hashMap1, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                // Runs when the write completes, whether or not error is null.
                                Update_inbox(formattedDate, "Send an Audio");
                            }
                        });


                    }
                });

            }
        });


    }


    /**
     * Each inbox row is keyed by the other user and describes that other user. The sender's row at
     * Inbox/<sender>/<receiver> gets Receiver_name and Receiver_pic. The receiver's row at
     * Inbox/<receiver>/<sender> gets the current user's name and picture.
     */
    public void Update_inbox(final String formattedDate, final String msg) {


        String Rec_inbox = "Inbox/" + senderid + "/" + Receiverid;
        String Sen_inbox = "Inbox/" + Receiverid + "/" + senderid;

        HashMap<String, Object> rec_hash = new HashMap<>();
        rec_hash.put("block", "0");
        rec_hash.put("date", formattedDate);
        rec_hash.put("msg", msg);
        rec_hash.put("name", Variables.user_name);
        rec_hash.put("pic", Variables.user_pic);
        rec_hash.put("read", "0");
        rec_hash.put("rid", senderid);
        // Current epoch milliseconds, so a row updated later gets a larger sort value.
        rec_hash.put("sort", System.currentTimeMillis());
        rec_hash.put("status", "0");
        rec_hash.put("timestamp", formattedDate);
        rec_hash.put("type", "user");

        HashMap<String, Object> sender_hash = new HashMap<>();
        sender_hash.put("block", "0");
        sender_hash.put("date", formattedDate);
        sender_hash.put("msg", msg);
        sender_hash.put("name", Receiver_name);
        sender_hash.put("pic", Receiver_pic);
        sender_hash.put("read", "0");
        sender_hash.put("rid", Receiverid);
        sender_hash.put("sort", System.currentTimeMillis());
        sender_hash.put("status", "0");
        sender_hash.put("timestamp", formattedDate);
        sender_hash.put("type", "user");

        HashMap hashMap = new HashMap();
        hashMap.put(Rec_inbox, sender_hash);
        hashMap.put(Sen_inbox, rec_hash);


        // These are two separate writes, so one row can be updated without the other.
        Adduser_to_inbox.child(Rec_inbox).updateChildren(sender_hash);
        Adduser_to_inbox.child(Sen_inbox).updateChildren(rec_hash);


        // The notification request is sent as soon as both inbox writes are queued, without
        // waiting for them to finish.
        SendPushNotification(msg);


    }



    /**
     * Builds a JSON body with the sender id, receiver id and message text, and posts it to
     * Config.sendGroupNotifictions through ApiRequests. The response is ignored.
     */
    public void SendPushNotification(String msg) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", Variables.user_id);
            jsonObject.put("receiverId", Receiverid);
            jsonObject.put("description", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.Call_Api(context, Config.sendGroupNotifictions, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {

            }
        });


    }



}
