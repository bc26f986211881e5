/*
 * Background service that uploads a picked video or PDF to a group chat. A start command with
 * action "startservice" copies its extras into fields, writes a placeholder row under a new push
 * key, and uploads the file to Firebase Storage while a foreground notification is shown. When the
 * download URL is known, the service stops itself, rewrites the row with the URL, refreshes the
 * sender's inbox entry for the group and asks the backend to push a group notification. If the
 * upload or the URL lookup fails, the placeholder row is removed and the service stops. The
 * callbacks read the fields at the moment they run, so a second start command that arrives
 * mid-upload changes the group, uri and names they use.
 */
package com.miderel.wowchat.Chat.Group;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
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

public class Group_Send_file_Service extends Service {
    StorageReference reference;
    DatabaseReference rootref;

    SharedPreferences sharedPreferences;
    /**
     * Holds the content uri of the file being sent; each start command overwrites it, along with
     * the sender and group fields.
     */
    Uri uri;
    /**
     * Taken from the intent and used only in the push request, whereas the message rows take the
     * sender from shared preferences.
     */
    String Sender_id;
    String Sender_name;
    String Sender_pic;
    String Group_id;
    String Group_name;
    String Group_pic;
    String type;





    public Group_Send_file_Service() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // Initializes Firebase before the getInstance calls below use it, since the service may
        // run without an activity having done so.
        FirebaseApp.initializeApp(this);
        // The sender's profile and location for the message rows are read from these preferences,
        // not from the intent.
        sharedPreferences = getSharedPreferences(Variables.pref, MODE_PRIVATE);

        reference = FirebaseStorage.getInstance().getReference();
        rootref =  FirebaseDatabase.getInstance().getReference();


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, START_STICKY makes the system restart the service with a
        // null intent, and this check skips that restart. Intents with any other action are
        // ignored too.
        if (intent!=null && intent.getAction().equals("startservice")){
            uri=Uri.parse(intent.getStringExtra("uri"));
            Sender_id=intent.getStringExtra("sender_id");
            Sender_name=intent.getStringExtra("sender_name");
            Sender_pic=intent.getStringExtra("sender_pic");
            Group_id=intent.getStringExtra("group_id");
            Group_name=intent.getStringExtra("group_name");
            Group_pic=intent.getStringExtra("group_pic");
            type =intent.getStringExtra("type");

            // A type other than "video" or "pdf" starts no upload, but the notification below is
            // still shown.
            if(type.equals("video")){
                save_video_in_firebase();
            }
            else if(type.equals("pdf")){
                save_pdf_in_firebase();
            }

            // Runs after the upload has been started; the upload callbacks call stopSelf to end
            // the foreground state again.
            showNotification();
        }
        return START_STICKY;
    }

    private void showNotification() {


        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; with request code 0 every call gets the
        // same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification needs a channel. Creating one that already
            // exists does not change its importance, so repeating this on each start is harmless.
            NotificationChannel channel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Uploading "+ type)
                .setContentText("Please wait! "+ type+ " is uploading....")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),android.R.drawable.stat_sys_upload))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();

        // Moves the service to the foreground under notification id 101; stopSelf in the upload
        // callbacks, on success or failure, removes it again.
        startForeground(101,notification);
    }


    /**
     * A failed upload or link lookup removes the placeholder row and ends the service and its
     * notification.
     */
    OnFailureListener remove_on_failure(final String key) {
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                rootref.child(Group_Chat_F.Groups).child(Group_id).child(key).removeValue();
                stopSelf();
            }
        };
    }

    public void save_video_in_firebase(){
        // The push key names the database row, the Storage object and the local copy alike.
        final String key = rootref.child(Group_Chat_F.Groups).child(Group_id).push().getKey();
        Date date1 = Calendar.getInstance().getTime();
        final String formattedDate  = Variables.df.format(date1);

        HashMap<String,String> user_data = new HashMap<>();
        user_data.put("group_id", Group_id);
        user_data.put("chat_id", key);
        // When a preference is missing, lat and long default to "0.0" and the profile fields to
        // the string "null".
        user_data.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        user_data.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        user_data.put("pic_url", "none");
        user_data.put("rec_img", sharedPreferences.getString(Variables.u_pic, "null"));
        user_data.put("score", "0");
        user_data.put("sender_id",  sharedPreferences.getString(Variables.u_id, "null"));
        user_data.put("sender_name", sharedPreferences.getString(Variables.u_name, "null"));
        user_data.put("status", "0");
        user_data.put("time", "");
        user_data.put("text", "");
        user_data.put("timestamp", formattedDate);
        user_data.put("type", "video");

        // Placeholder row with pic_url "none", which stays until Upload_video replaces it or a
        // failure removes it.
        rootref.child(Group_Chat_F.Groups).child(Group_id).child(key).setValue(user_data);

        // Stored as Video/<key>.mp4. If the upload or the URL lookup fails, the placeholder row
        // goes and the service stops.
        reference.child("Video").child(key + ".mp4").putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                reference.child("Video").child(key + ".mp4").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        try {
                            // Refers to the outer field by its full name because the callback's
                            // uri parameter, the download URL, hides it. A failed local copy is
                            // only printed, and sending goes on.
                            Functions.copyFile(new File(Functions.getPath(Group_Send_file_Service.this,Group_Send_file_Service.this.uri)),new File(Functions.Get_full_file_path(Group_id,key,"mp4")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The service stops as soon as the file is stored; the row rewrite, inbox
                        // update and push request below are started after this call.
                        stopSelf();
                        Upload_video(uri.toString(), key);
                    }
                }).addOnFailureListener(remove_on_failure(key));


            }
        }).addOnFailureListener(remove_on_failure(key));
    }
    /**
     * Takes a fresh timestamp, so the final row and the inbox entry carry the time the upload
     * finished, not the placeholder's time. setValue replaces the whole placeholder row.
     */
    public void Upload_video(String imageUrl, final String key){
        Date date = Calendar.getInstance().getTime();
        final String formattedDate  = Variables.df.format(date);

        HashMap<String,String> user_data = new HashMap<>();
        user_data.put("group_id", Group_id);
        user_data.put("chat_id", key);
        user_data.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        user_data.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        user_data.put("pic_url", imageUrl);
        user_data.put("rec_img", sharedPreferences.getString(Variables.u_pic, "null"));
        user_data.put("score", "0");
        user_data.put("sender_id",  sharedPreferences.getString(Variables.u_id, "null"));
        user_data.put("sender_name", sharedPreferences.getString(Variables.u_name, "null"));
        user_data.put("status", "0");
        user_data.put("time", "");
        user_data.put("text", "");
        user_data.put("timestamp", formattedDate);
        user_data.put("type", "video");

        rootref.child(Group_Chat_F.Groups).child(Group_id).child(key).setValue(user_data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // onComplete runs only once the task has finished, so this check passes whether
                // the write succeeded or failed.
                if(task.isComplete()){
                    Update_inbox(formattedDate,sharedPreferences.getString(Variables.u_name, "null")+ ": Send an video");

                    SendPushNotification(sharedPreferences.getString(Variables.u_name, "null")+ ": Send an video");
                }
            }
        });

    }


    /**
     * Same flow as save_video_in_firebase, but stored as Document/<key>.pdf under message type
     * "document".
     */
    public void save_pdf_in_firebase(){
        final String key = rootref.child(Group_Chat_F.Groups).child(Group_id).push().getKey();
        Date date1 = Calendar.getInstance().getTime();
        final String formattedDate  = Variables.df.format(date1);

        HashMap<String,String> user_data = new HashMap<>();
        user_data.put("group_id", Group_id);
        user_data.put("chat_id", key);
        user_data.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        user_data.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        user_data.put("pic_url", "none");
        user_data.put("rec_img", sharedPreferences.getString(Variables.u_pic, "null"));
        user_data.put("score", "0");
        user_data.put("sender_id",  sharedPreferences.getString(Variables.u_id, "null"));
        user_data.put("sender_name", sharedPreferences.getString(Variables.u_name, "null"));
        user_data.put("status", "0");
        user_data.put("time", "");
        user_data.put("text", "");
        user_data.put("timestamp", formattedDate);
        user_data.put("type", "document");

        rootref.child(Group_Chat_F.Groups).child(Group_id).child(key).setValue(user_data);

        // Any failure in the upload or the URL lookup removes the placeholder row and stops the
        // service.
        reference.child("Document").child(key + ".pdf").putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                reference.child("Document").child(key + ".pdf").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        try {
                            // Copies the picked file to the group's local path under the same key;
                            // a failed copy is only printed.
                            Functions.copyFile(new File(Functions.getPath(Group_Send_file_Service.this,Group_Send_file_Service.this.uri)),new File(Functions.Get_full_file_path(Group_id,key,"pdf")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        stopSelf();
                        Upload_pdf(uri.toString(), key);
                    }
                }).addOnFailureListener(remove_on_failure(key));


            }
        }).addOnFailureListener(remove_on_failure(key));
    }
    /**
     * Rewrites the row with the download URL and a new timestamp, then updates the inbox and sends
     * the push.
     */
    public void Upload_pdf(String imageUrl, final String key){
        Date date = Calendar.getInstance().getTime();
        final String formattedDate  = Variables.df.format(date);

        HashMap<String,String> user_data = new HashMap<>();
        user_data.put("group_id", Group_id);
        user_data.put("chat_id", key);
        user_data.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        user_data.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        user_data.put("pic_url", imageUrl);
        user_data.put("rec_img", sharedPreferences.getString(Variables.u_pic, "null"));
        user_data.put("score", "0");
        user_data.put("sender_id",  sharedPreferences.getString(Variables.u_id, "null"));
        user_data.put("sender_name", sharedPreferences.getString(Variables.u_name, "null"));
        user_data.put("status", "0");
        user_data.put("time", "");
        user_data.put("text", "");
        user_data.put("timestamp", formattedDate);
        user_data.put("type", "document");

        rootref.child(Group_Chat_F.Groups).child(Group_id).child(key).setValue(user_data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isComplete()){
                    Update_inbox(formattedDate,sharedPreferences.getString(Variables.u_name, "null")+ ": Send an pdf");

                }

                // Unlike the video path, this call sits outside the completion check, but it runs
                // in the same cases, since that check always passes here.
                SendPushNotification(sharedPreferences.getString(Variables.u_name, "null")+ ": Send an pdf");
            }
        });

    }


    /**
     * Replaces the whole Inbox/<user>/<group> node with fresh values; sort is the current time in
     * milliseconds, so the newest entry has the largest value.
     */
    public void Update_inbox(String formattedDate,String msg){
        HashMap<String,Object> Map_inbox = new HashMap<>();
        Map_inbox.put("block","0");
        Map_inbox.put("date", formattedDate);
        Map_inbox.put("msg", msg);
        Map_inbox.put("name", Group_name);
        Map_inbox.put("pic", Group_pic);

        Map_inbox.put("read", "0");
        Map_inbox.put("rid", Group_id);
        Map_inbox.put("sort", System.currentTimeMillis());
        Map_inbox.put("status", "0");
        Map_inbox.put("timestamp", formattedDate);
        Map_inbox.put("type", "group");
        // The inbox owner comes from the stored user id, not from the Sender_id extra.
        rootref.child("Inbox").child(sharedPreferences.getString(Variables.u_id, "")).child(Group_id).setValue(Map_inbox);
    }
    /**
     * Posts groupId, senderId and the message text to the group notification endpoint. The
     * response is ignored, and a JSON error is only printed, so the request goes out with whatever
     * fields were set.
     */
    public void SendPushNotification(String message){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId",Group_id);
            jsonObject.put("senderId",Sender_id);
            jsonObject.put("description",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequests.Call_Api(Group_Send_file_Service.this, Config.sendGroupNotifictions,jsonObject,new Callback(){

            @Override
            public void Responce(String resp) {

            }
        });

    }

}
