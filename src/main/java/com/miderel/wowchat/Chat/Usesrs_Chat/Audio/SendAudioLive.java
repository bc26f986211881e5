/*
 * Records a voice message of up to 30 seconds, shows an mm:ss counter in message_field, then
 * uploads the clip and posts it to both users' chats. Runbeep("start") plays a beep, starts the
 * counter 700 ms later, and begins recording once the beep ends. stopRecording, or the counter
 * reaching 30 seconds, stops the recorder, beeps again and calls UploadAudio; stop_timer discards
 * the recording instead. UploadAudio writes a placeholder, uploads the file, writes the final
 * message to both chats, updates both inbox rows in one write, and then requests a push
 * notification.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat.Audio;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity_Live;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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
import java.util.Locale;

public class SendAudioLive {


    Context context;
    EditText message_field;
    DatabaseReference rootref;
    private DatabaseReference Adduser_to_inbox;
    String senderid = "";
    String Receiverid = "";
    String Receiver_name = "";
    String Receiver_pic = "null";


    public SendAudioLive(Context context, EditText message_field, DatabaseReference rootref, DatabaseReference adduser_to_inbox, String senderid, String receiverid, String receiver_name, String receiver_pic) {
        this.context = context;
        this.message_field = message_field;
        this.rootref = rootref;
        this.Adduser_to_inbox = adduser_to_inbox;
        this.senderid = senderid;
        this.Receiverid = receiverid;
        this.Receiver_name = receiver_name;
        this.Receiver_pic = receiver_pic;

        mFileName = context.getExternalCacheDir().getAbsolutePath();

        mFileName += "/audiorecordtest.mp3";

    }


    private static String mFileName = null;
    private MediaRecorder mRecorder = null;
    /**
     * Counter started by start_timer; both stop methods cancel it.
     */
    CountDownTimer timer;

    /**
     * A failed prepare releases the recorder, so nothing is started.
     */
    private void startRecording() {

        // Called only from the beep's completion callback. A recorder still present is stopped and
        // released before a new one is configured.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }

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
            Log.e("resp", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
        }

        if (mRecorder != null) {
            mRecorder.start();
        }

    }

    public void stopRecording() {

        // Drops a pending counter start and cancels the running counter before the recorder is
        // touched. Because runnable is cleared, a beep that is still playing will not start a
        // recording afterwards.
        stop_timer_without_recoder();

        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio was captured yet: nothing is sent.
                mRecorder.release();
                mRecorder = null;
                return;
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;

            // The second beep plays only after a successful stop. Its action is not "start", so it
            // begins nothing.
            Runbeep("stop");

            // The upload begins after release, once the recorder has finished writing the file.
            UploadAudio();
        }


    }

    /**
     * Set by Runbeep("start"). runnable also works as a flag: null means the pending start was
     * cancelled.
     */
    Handler handler;
    Runnable runnable;

    /**
     * With "start" the counter begins 700 ms after the call and recording only after the beep
     * ends, so the beep is not recorded, unless a stop came first; any other action only plays the
     * beep.
     */
    public void Runbeep(final String action) {

        // A new Handler is created on each call, bound to the calling thread's Looper, so that
        // thread must have one, as the main thread does.
        handler = new Handler();

        if (action.equals("start")) {

            message_field.setText("00:00");
            runnable = new Runnable() {
                @Override
                public void run() {
                    start_timer();
                }
            };

            handler.postDelayed(runnable, 700);

        }

        // The beep comes from R.raw.sound. The player releases itself in its completion callback.
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.sound);
        mp.setVolume(100, 100);
        mp.start();

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();

                // Stopped or cancelled while the beep played (runnable cleared): no recording.
                if (action.equals("start") && runnable != null) {

                    startRecording();
                }
            }
        });


    }


    /**
     * The storage path is Audio/<key>.mp3 at the bucket root, with the key pushed under
     * chat/<sender>-<receiver>. For sender "a" and receiver "b", the message lands at
     * chat/a-b/<key> and chat/b-a/<key>.
     */
    public void UploadAudio() {


        Date c = Calendar.getInstance().getTime();
        // Formatted once, so the placeholder, the final message and the inbox rows share one date.
        String formattedDate = Variables.df.format(c);
        StorageReference storage_ref = FirebaseStorage.getInstance().getReference();
        final String Chat_id = rootref.child("chat").child(senderid + "-" + Receiverid).push().getKey();

        // The in-flight id is set on Chat_Activity_Live and cleared there once the upload has its
        // link.
        Chat_Activity_Live.uploading_Audio_id = Chat_id;

        String current_user_ref = "chat/" + senderid + "-" + Receiverid;
        String chat_user_ref = "chat/" + Receiverid + "-" + senderid;
        HashMap hashMap = new HashMap();
        hashMap.put("receiver_id", Receiverid);
        hashMap.put("sender_id", senderid);
        hashMap.put("chat_id", Chat_id);
        hashMap.put("text", "");
        hashMap.put("type", "audio");
        hashMap.put("pic_url", "none");
        hashMap.put("status", "0");
        hashMap.put("time", "");
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("timestamp", formattedDate);

        HashMap hashMap1 = new HashMap();
        hashMap1.put(current_user_ref + "/" + Chat_id, hashMap);
        // The placeholder, with pic_url "none", goes only to the sender's copy until the upload
        // finishes.
        rootref.updateChildren(hashMap1);

        Uri uri = Uri.fromFile(new File(mFileName));
        final StorageReference filepath = storage_ref.child("Audio").child(Chat_id + ".mp3");
        filepath.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {


                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri image_uri) {

                        // Clears the in-flight marker as soon as the download link is known,
                        // before the final write.
                        Chat_Activity_Live.uploading_Audio_id = "none";
                        HashMap hashMap = new HashMap();
                        hashMap.put("receiver_id", Receiverid);
                        hashMap.put("sender_id", senderid);
                        hashMap.put("chat_id", Chat_id);
                        hashMap.put("text", "");
                        hashMap.put("type", "audio");
                        hashMap.put("pic_url", image_uri.toString());
                        hashMap.put("status", "0");
                        hashMap.put("time", "");
                        hashMap.put("sender_name", Variables.user_name);
                        hashMap.put("timestamp", formattedDate);


                        HashMap hashMap1 = new HashMap();
                        hashMap1.put(current_user_ref + "/" + Chat_id, hashMap);
                        // One multi-path update writes the same message to both directions of the
                        // chat.
                        hashMap1.put(chat_user_ref + "/" + Chat_id, hashMap);
                        rootref.updateChildren(hashMap1, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {


                                // Paths are relative to Adduser_to_inbox. The sender's row, keyed
                                // by the receiver, gets the receiver's name and picture with
                                // status "1". The receiver's row gets the current user's name and
                                // picture with status "0".
                                String Rec_inbox = "Inbox/" + senderid + "/" + Receiverid;
                                String Sen_inbox = "Inbox/" + Receiverid + "/" + senderid;

                                HashMap hashMap1 = new HashMap<>();
                                hashMap1.put("rid", senderid);
                                hashMap1.put("name", Variables.user_name);
                                hashMap1.put("pic", Variables.user_pic);
                                hashMap1.put("msg", "Send an Audio...");
                                hashMap1.put("status", "0");
                                hashMap1.put("date", formattedDate);
                                // Negative milliseconds make a later message smaller: 2000 becomes
                                // -2000 and 1000 becomes -1000, so ascending order puts the newest
                                // row first.
                                hashMap1.put("timestamp", (System.currentTimeMillis() * -1));

                                HashMap hashMap2 = new HashMap<>();
                                hashMap2.put("rid", Receiverid);
                                hashMap2.put("name", Receiver_name);
                                hashMap2.put("pic", Receiver_pic);
                                hashMap2.put("msg", "Send an Audio...");
                                hashMap2.put("status", "1");
                                hashMap2.put("date", formattedDate);
                                hashMap2.put("timestamp", (System.currentTimeMillis() * -1));

                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put(Rec_inbox, hashMap2);
                                hashMap.put(Sen_inbox, hashMap1);

                                // Both inbox rows go in one updateChildren call, and the
                                // notification waits until that call completes.
                                Adduser_to_inbox.updateChildren(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // context must be an Activity for this cast. The token is
                                        // read from Chat_Activity's static field.
                                        Chat_Activity_Live.SendPushNotification((Activity) context, Variables.user_name, "Send an Audio...", Variables.user_pic, Chat_Activity.token, Receiverid, senderid);


                                    }
                                });


                            }
                        });


                    }
                });

            }
        });


    }


    public  void start_timer() {


        // 30-second limit with a tick about every second.
        timer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Elapsed seconds come from the remaining time. With 24,900 ms left, (30000 -
                // 24900) / 1000 = 5, shown as "00:05". Integer division rounds down, so a tick
                // with 1,000 ms left shows "00:29".
                int totalSeconds = (int) ((30000 - millisUntilFinished) / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;

                String timerFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

                message_field.setText(timerFormatted);

            }

            // At the limit the clip is stopped and sent as if the user had stopped it;
            // stopRecording also beeps and uploads.
            public void onFinish() {
                stopRecording();
                message_field.setText(null);
            }
        }.start();

    }


    /**
     * Cancels a recording. It stops and releases the recorder without a beep or an upload, drops a
     * pending counter start so a beep still playing will not begin recording, and clears the
     * field.
     */
    public  void stop_timer() {

        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio was captured yet; the recorder is released all the
                // same.
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        message_field.setText(null);

        if (timer != null) {
            timer.cancel();
            message_field.setText(null);
        }

    }


    /**
     * Stops only the counter and its pending start, leaving the recorder to the caller.
     * stopRecording runs it before stopping the recorder.
     */
    public void stop_timer_without_recoder() {

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        message_field.setText(null);

        if (timer != null) {
            timer.cancel();
            message_field.setText(null);
        }

    }


}
