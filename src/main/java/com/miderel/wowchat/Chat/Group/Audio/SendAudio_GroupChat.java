/*
 * Records a voice note from the microphone and posts it to a group chat in Firebase as an audio
 * message. startRecording sets up a MediaRecorder that writes AMR-NB audio in a 3GP container to
 * the shared cache path, and stopRecording finishes that file and calls UploadAudio. UploadAudio
 * writes a placeholder message row, uploads the file to Storage, then rewrites the row with the
 * download URL and refreshes the sender's inbox entry for the group. The reply target captured by
 * startRecording is read later by the upload callbacks, so it must be set before recording stops.
 * stop_timer_without_recoder ends a recording without sending anything.
 */
package com.miderel.wowchat.Chat.Group.Audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.google.android.gms.tasks.OnFailureListener;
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

/**
 * Records one voice note to a single fixed cache file and uploads it to the group chat. Each new
 * recording overwrites that file; UploadAudio first moves it to a file of its own.
 */
public class SendAudio_GroupChat {
    Context context;
    EditText message_field;
    DatabaseReference rootref;
    String group_id="";
    String group_name="";
    String group_pic="";


    /**
     * Static, so all instances share one path, and each constructor call resets it from that
     * instance's context.
     */
    private static String mFileName = null;
    /**
     * Non-null only between startRecording and one of the stop methods, which release it and set
     * it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Message this recording replies to, or null when it is not a reply; the upload callbacks read
     * it long after it is set.
     */
    Group_Chat_GetSet reply_chat_getset;

    public SendAudio_GroupChat(Context context, EditText message_field, DatabaseReference rootref, String group_id,String group_name,String group_pic) {

        this.context = context;
        this.message_field = message_field;
        this.rootref = rootref;
        this.group_id = group_id;
        this.group_name = group_name;
        this.group_pic = group_pic;

        // The recording lives in the app's external cache directory, under a name that does not
        // change between recordings.
        mFileName = context.getExternalCacheDir().getAbsolutePath();
        mFileName += "/audiorecordtest.mp3";

    }

    /**
     * Replaces any recorder still running, so that earlier recording is discarded and never
     * uploaded.
     */
    public void startRecording(Group_Chat_GetSet reply_chat_getset) {
        this.reply_chat_getset=reply_chat_getset;
        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }

            // MediaRecorder needs its calls in this order: source, output format, output file and
            // encoder, prepare, start; a call out of order throws IllegalStateException, which the
            // outer catch absorbs.
            mRecorder = new MediaRecorder();
            if (mRecorder != null) {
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
                // Only logged; start below then throws, the outer catch absorbs it, and mRecorder
                // stays non-null, so a later stop call fails and releases it in its catch.
                Log.e("resp", "prepare() failed");
            }
            if (mRecorder != null) {
                mRecorder.start();
            }
        }
        catch (Exception err){

        }
    }

    /**
     * stop() throws a RuntimeException when no valid audio was captured, for example when it is
     * called right after start; the catch then releases the recorder and nothing is uploaded.
     */
    public void stopRecording() {
        try
        {
            if (mRecorder != null) {

                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                // The upload starts only after release, when the recorder has closed the file.
                UploadAudio();

            }
        }
        catch (Exception err){
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
        }
    }

    public void UploadAudio(){

        Date date1 = Calendar.getInstance().getTime();
        // Formatted once and reused in the placeholder row, the final row and the inbox entry, so
        // all three carry the same time.
        final String formattedDate  = Variables.df.format(date1);

        final StorageReference reference = FirebaseStorage.getInstance().getReference();

        final DatabaseReference group_chat_ref = rootref.child(Group_Chat_F.Groups).child(group_id);

        // The push key is generated on the client and names the database row, the Storage object
        // and the renamed local file alike.
        final String pushid  = group_chat_ref.push().getKey();
        // Marks this message as uploading for the UI. It is reset to "none" when the upload
        // succeeds or fails.
        Chat_Activity.uploading_Audio_id=pushid;




        HashMap<String,String> chat_map = new HashMap<>();
        chat_map.put("group_id", group_id);
        chat_map.put("chat_id", pushid);
        chat_map.put("lat", Variables.user_lat);
        chat_map.put("long", Variables.user_lng);
        chat_map.put("pic_url", "none");
        chat_map.put("rec_img", Variables.user_pic);
        chat_map.put("score", "0");
        chat_map.put("sender_id",  Variables.user_id);
        chat_map.put("sender_name", Variables.user_name);
        chat_map.put("status", "0");
        chat_map.put("time", "");
        chat_map.put("text", "");
        chat_map.put("timestamp", formattedDate);
        chat_map.put("type", "audio");

        // A text reply quotes its text, and any other type is summarized, so a reply to an "image"
        // message stores "image message".
        if(reply_chat_getset!=null){
            chat_map.put("reply_id", reply_chat_getset.getChat_id());

            if(reply_chat_getset.getType().equals("text")){
                chat_map.put("reply_txt", reply_chat_getset.getText());
            }
            else{
                chat_map.put("reply_txt", reply_chat_getset.getType()+" message");
            }
        }

        // The placeholder row has pic_url "none" until the upload finishes; a failed upload
        // removes it.
        group_chat_ref.child(pushid).setValue(chat_map);
        // The recording moves to a file named by the push key, so the next recording cannot
        // overwrite it while this one uploads.
        final File audio_file = new File(new File(mFileName).getParentFile(), pushid + ".mp3");
        new File(mFileName).renameTo(audio_file);
        Uri uri=Uri.fromFile(audio_file);

        // Used for both the upload and the URL lookup, so a failure at either step drops the
        // placeholder row and clears the uploading marker.
        final OnFailureListener failed = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Chat_Activity.uploading_Audio_id="none";
                group_chat_ref.child(pushid).removeValue();
            }
        };

        reference.child("Audio").child(pushid + ".mp3").putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                reference.child("Audio").child(pushid + ".mp3").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        try {
                            // Keeps a local copy under the group's file path; a failed copy is
                            // only printed and the message is still sent.
                            Functions.copyFile(audio_file,new File(Functions.Get_full_file_path(group_id,pushid,"mp3")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Chat_Activity.uploading_Audio_id="none";

                        // Carries the same fields as the placeholder except pic_url, which now
                        // holds the download URL.
                        HashMap<String,String> user_data = new HashMap<>();
                        user_data.put("group_id", group_id);
                        user_data.put("chat_id", pushid);
                        user_data.put("lat", Variables.user_lat);
                        user_data.put("long", Variables.user_lng);
                        user_data.put("pic_url", uri.toString());
                        user_data.put("rec_img", Variables.user_pic);
                        user_data.put("score", "0");
                        user_data.put("sender_id", Variables.user_id);
                        user_data.put("sender_name", Variables.user_name);
                        user_data.put("status", "0");
                        user_data.put("time", "");
                        user_data.put("text", "");
                        user_data.put("timestamp", formattedDate);
                        user_data.put("type", "audio");

                        if(reply_chat_getset!=null){
                            user_data.put("reply_id", reply_chat_getset.getChat_id());

                            if(reply_chat_getset.getType().equals("text")){
                                user_data.put("reply_txt", reply_chat_getset.getText());
                            }
                            else{
                                user_data.put("reply_txt", reply_chat_getset.getType()+" message");
                            }
                            // Cleared once written, so this instance keeps no reply target until
                            // startRecording sets a new one.
                            reply_chat_getset=null;
                        }


                      group_chat_ref.child(pushid).updateChildren(user_data, new DatabaseReference.CompletionListener() {
                          @Override
                          public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                              // The inbox entry is written only after the row update has finished.
                              Update_inbox(formattedDate,Variables.user_name+": Send an Audio");
                          }
                      });

                    }
                }).addOnFailureListener(failed);

            }
        }).addOnFailureListener(failed);

    }


    /**
     * setValue replaces the whole Inbox/<user>/<group> node; sort holds milliseconds since the
     * epoch, so the newest entry has the largest value, and read "0" marks it unread.
     */
    public void Update_inbox(String formattedDate,String msg){
        HashMap<String,Object> Map_inbox = new HashMap<>();
        Map_inbox.put("block","0");
        Map_inbox.put("date", formattedDate);
        Map_inbox.put("msg", msg);
        Map_inbox.put("name", group_name);
        Map_inbox.put("pic", group_pic);
        Map_inbox.put("read", "0");
        Map_inbox.put("rid", group_id);
        Map_inbox.put("sort", System.currentTimeMillis());
        Map_inbox.put("status", "0");
        Map_inbox.put("timestamp", formattedDate);
        Map_inbox.put("type", "group");
        rootref.child("Inbox").child(Variables.user_id).child(group_id).setValue(Map_inbox);
    }

    /**
     * Shares stopRecording's stop and release steps but does not upload, so the recording stays at
     * the fixed cache path until the next recording overwrites it.
     */
    public void stop_timer_without_recoder(){
        try
        {
            if (mRecorder != null) {

                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

            }
        }
        catch (Exception e){
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
        }
    }

}
