/*
 * Uploads a video or PDF as a foreground service, then records it as a chat message in the
 * Firebase Realtime Database and refreshes both users' inbox rows. onStartCommand copies the
 * sender, receiver and file details from the intent into fields, starts the save method that
 * matches the type and shows the upload notification. Each save method writes a placeholder
 * message under the sender's chat path, uploads the file under the same pushed key, fetches its
 * download URL, copies the local file, and hands off to its Upload method, which writes the final
 * message to both chat paths and then calls Update_inbox and SendPushNotification. A failure at
 * the upload or URL step removes the placeholder. All callbacks read the shared fields, so a
 * second start command overwrites them while an earlier upload is still running.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat.Videos;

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
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseError;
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

public class Chat_Send_file_Service extends Service {

    /**
     * Local content location of the file to send, taken from the "uri" extra and read again inside
     * the upload callbacks.
     */
    Uri uri;
    String Sender_id, Sender_name, Sender_pic;
    String Receiverid, Receiver_name, Receiver_pic;
    SharedPreferences sharedPreferences;
    DatabaseReference rootref;
    /**
     * Storage folder named from the user id kept in preferences and the receiver id joined by "-",
     * so sender "a" and receiver "b" give "a-b"; the Video or Document subfolder sits below it.
     */
    StorageReference reference;
    String token;
    /**
     * Either "video" or "pdf" picks the save method in onStartCommand, and the same value appears
     * in the notification title and text.
     */
    String type;

    /**
     * Started only through start commands, so no client can bind.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs before the first onStartCommand, so sharedPreferences and rootref are ready when the
     * intent is handled.
     */
    @Override
    public void onCreate() {
        // Initialize Firebase
        FirebaseApp.initializeApp(this);

        sharedPreferences = getSharedPreferences(Variables.pref, MODE_PRIVATE);

        rootref = FirebaseDatabase.getInstance().getReference();

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The null check matters because START_STICKY restarts come back with a null intent, which
        // this branch then skips; only the "startservice" action does any work.
        if (intent != null && intent.getAction().equals("startservice")) {
            uri = Uri.parse(intent.getStringExtra("uri"));
            Sender_id = intent.getStringExtra("sender_id");
            Sender_name = intent.getStringExtra("sender_name");
            Sender_pic = intent.getStringExtra("sender_pic");
            Receiverid = intent.getStringExtra("receiver_id");
            // The folder uses the id stored in preferences, while the chat paths below use the
            // sender_id extra.
            reference = FirebaseStorage.getInstance().getReference()
                    .child(sharedPreferences.getString(Variables.u_id, "") + "-" + Receiverid);

            Receiver_name = intent.getStringExtra("receiver_name");
            Receiver_pic = intent.getStringExtra("receiver_pic");
            token = intent.getStringExtra("token");
            type = intent.getStringExtra("type");


            // Any type other than "video" or "pdf" starts no upload, but the notification below is
            // still shown.
            if (type.equals("video")) {
                save_video_in_firebase();
            } else if (type.equals("pdf")) {
                save_pdf_in_firebase();
            }

            // The uploads run asynchronously, so the foreground notification goes up while they
            // are in progress.
            showNotification();

        }

        // Asks the system to recreate the service after it is killed; that restart carries a null
        // intent.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel before a notification on it can be shown; the
        // builder below uses the same "default" id.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence name = "Default";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel("default", name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }


        Notification notification =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setContentTitle("Uploading " + type)
                        .setContentText("Please wait! " + type + " is uploading....")
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent).build();


        // Fixed id 101 ties the notification to this service; stopSelf in the upload callbacks
        // ends the foreground state and removes it.
        startForeground(101, notification);

    }


    /**
     * A failed upload or link lookup removes the placeholder row and ends the service and its
     * notification.
     */
    OnFailureListener remove_on_failure(final String chat_ref, final String key) {
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Deletes only the row for the key this listener was built with, so each upload
                // cleans up its own placeholder.
                rootref.child(chat_ref).child(key).removeValue();
                stopSelf();
            }
        };
    }

    /**
     * The key is shown on the line below.
     */
    public void save_video_in_firebase() {

        // push() creates a unique key on the device, and that one key names both the database row
        // and the stored file (key + ".mp4"), which links them.
        String key = rootref.child("chat").child(Sender_id + "-" + Receiverid).push().getKey();
        String status = "0";
        String text = "";
        String pic_url = "none";
        String type = "video";

        Date calendar = Calendar.getInstance().getTime();
        final String timestamp = Variables.df.format(calendar);


        // Only the sender's copy of the chat gets the placeholder; the receiver's copy first
        // appears in Upload_video.
        String chat_ref = "chat/" + Sender_id + "-" + Receiverid;

        // Message entry written before the upload finishes
        HashMap<String, Object> map = new HashMap<>();
        map.put("chat_id", key);
        map.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        map.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        // "none" marks a message whose file has no download link yet; Upload_video writes the real
        // URL at the same key.
        map.put("pic_url", pic_url);
        map.put("rec_img", sharedPreferences.getString(Variables.u_pic, "0.0"));
        map.put("receiver_id", Receiverid);
        map.put("sender_id", Sender_id);
        map.put("sender_name", sharedPreferences.getString(Variables.u_name, "0.0"));
        map.put("status", status);
        map.put("text", text);
        map.put("timestamp", timestamp);
        map.put("type", type);


        // Written before the upload so the sender sees the message at once; no completion listener
        // is attached.
        rootref.child(chat_ref).child(key).setValue(map);


        reference.child("Video").child(key + ".mp4").putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // The download URL can only be asked for once the upload has succeeded and
                        // the object exists.
                        reference.child("Video").child(key + ".mp4").getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        try {
                                            // Keeps a local copy at the path built from the
                                            // receiver id, the key and "mp4"; an IOException is
                                            // only logged, and the flow carries on to
                                            // Upload_video.
                                            Functions.copyFile(new File(Functions.getPath(Chat_Send_file_Service.this, Chat_Send_file_Service.this.uri)), new File(Functions.Get_full_file_path(Receiverid, key, "mp4")));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        stopSelf();
                                        // The uri parameter hides the field: the field is the
                                        // local source, and the parameter is the remote download
                                        // link passed on as the message URL.
                                        Upload_video(uri.toString(), key);
                                    }
                                }).addOnFailureListener(remove_on_failure(chat_ref, key));


                    }
                }).addOnFailureListener(remove_on_failure(chat_ref, key));


    }

    /**
     * Writes the complete message to both chat paths in a single multi-path updateChildren, so the
     * two copies are written together; for sender a, receiver b and key k these are chat/a-b/k and
     * chat/b-a/k, and the first overwrites the placeholder.
     */
    public void Upload_video(String image_url, final String key) {


        Date calendar = Calendar.getInstance().getTime();
        // A fresh timestamp is taken here, so the final message carries the time the upload
        // finished, not the placeholder's time.
        final String timestamp = Variables.df.format(calendar);


        String status = "0";
        String text = "";
        String pic_url = image_url;
        String type = "video";

        String chat_ref = "chat/" + Sender_id + "-" + Receiverid;
        final String chat_ref1 = "chat/" + Receiverid + "-" + Sender_id;


        // Now we are uploading it to firebase
        HashMap<String, Object> map = new HashMap<>();
        map.put("chat_id", key);
        map.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        map.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        map.put("pic_url", pic_url);
        map.put("rec_img", sharedPreferences.getString(Variables.u_pic, "0.0"));
        map.put("receiver_id", Receiverid);
        map.put("sender_id", Sender_id);
        map.put("sender_name", sharedPreferences.getString(Variables.u_name, "0.0"));
        map.put("status", status);
        map.put("text", text);
        map.put("timestamp", timestamp);
        map.put("type", type);

        HashMap<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(chat_ref + "/" + key, map);
        childUpdates.put(chat_ref1 + "/" + key, map);

        // onComplete runs on success and on error alike, and databaseError is not checked, so the
        // inbox is updated either way.
        rootref.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Update_inbox(timestamp, "send a video");
            }
        });


    }


    /**
     * Each user's inbox row is keyed by the other user and shows that person:
     * Inbox/sender/receiver gets the receiver's name, picture and id (map1), and
     * Inbox/receiver/sender gets the sender's (map). read "0" marks both rows unread.
     */
    public void Update_inbox(String timestamp, String msg) {
        String inbox_ref = "Inbox/" + Sender_id + "/" + Receiverid;
        String inbox_ref1 = "Inbox/" + Receiverid + "/" + Sender_id;


        //Now we will update the inbox

        HashMap<String, Object> map = new HashMap<>();
        map.put("block", "0");
        map.put("date", timestamp);
        map.put("msg", msg);
        map.put("name", Sender_name);
        map.put("pic", Sender_pic);
        map.put("read", "0");
        map.put("rid", Sender_id);
        // The millisecond clock gives a number for ordering inbox rows, while date and timestamp
        // keep the formatted text.
        map.put("sort", System.currentTimeMillis());
        map.put("status", "0");
        map.put("timestamp", timestamp);
        map.put("type", "user");


        // Now we will update the inbog using reciever
        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("block", "0");
        map1.put("date", timestamp);
        map1.put("msg", msg);
        map1.put("name", Receiver_name);
        map1.put("pic", Receiver_pic);
        map1.put("read", "0");
        map1.put("rid", Receiverid);
        map1.put("sort", System.currentTimeMillis());
        map1.put("status", "0");
        map1.put("timestamp", timestamp);
        map1.put("type", "user");


        // both inbox entries keyed by their path
        HashMap<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(inbox_ref, map1);
        childUpdates.put(inbox_ref1, map);

        // this will update the inbox values in firbase database
        rootref.child(inbox_ref).updateChildren(map1);
        rootref.child(inbox_ref1).updateChildren(map);

        // The push request goes out straight after the two inbox writes are started, without
        // waiting for them to finish.
        SendPushNotification(msg);
    }


    /**
     * Follows the same path as save_video_in_firebase, but stores type "document" and uploads
     * under Document as key + ".pdf"; the notification text still uses the intent's "pdf" type.
     */
    public void save_pdf_in_firebase() {

        String key = rootref.child("chat").child(Sender_id + "-" + Receiverid).push().getKey();
        String status = "0";
        String text = "";
        String pic_url = "none";
        String type = "document";

        Date calendar = Calendar.getInstance().getTime();

        final String timestamp = Variables.df.format(calendar);


        String chat_ref = "chat/" + Sender_id + "-" + Receiverid;

        // Message entry written before the upload finishes
        HashMap<String, Object> map = new HashMap<>();
        map.put("chat_id", key);
        map.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        map.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        map.put("pic_url", pic_url);
        map.put("rec_img", sharedPreferences.getString(Variables.u_pic, "0.0"));
        map.put("receiver_id", Receiverid);
        map.put("sender_id", Sender_id);
        map.put("sender_name", sharedPreferences.getString(Variables.u_name, "0.0"));
        map.put("status", status);
        map.put("text", text);
        map.put("timestamp", timestamp);
        map.put("type", type);


        // Placeholder for the sender only, with pic_url "none" until Upload_pdf writes the link.
        rootref.child(chat_ref).child(key).setValue(map);


        reference.child("Document").child(key + ".pdf").putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        reference.child("Document").child(key + ".pdf").getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        try {
                                            // The copy goes to the path built for the "pdf"
                                            // extension; a failure is logged and does not stop the
                                            // message write.
                                            Functions.copyFile(new File(Functions.getPath(Chat_Send_file_Service.this, Chat_Send_file_Service.this.uri)), new File(Functions.Get_full_file_path(Receiverid, key, "pdf")));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        stopSelf();
                                        Upload_pdf(uri.toString(), key);
                                    }
                                }).addOnFailureListener(remove_on_failure(chat_ref, key));


                    }
                }).addOnFailureListener(remove_on_failure(chat_ref, key));


    }

    /**
     * Mirrors Upload_video with type "document" and inbox text "send a Pdf", writing both chat
     * copies at once and then updating the inbox.
     */
    public void Upload_pdf(String image_url, final String key) {


        Date calendar = Calendar.getInstance().getTime();
        final String timestamp = Variables.df.format(calendar);


        String status = "0";
        String text = "";
        String pic_url = image_url;
        String type = "document";

        String chat_ref = "chat/" + Sender_id + "-" + Receiverid;
        final String chat_ref1 = "chat/" + Receiverid + "-" + Sender_id;


        // Now we are uploading it to firebase
        HashMap<String, Object> map = new HashMap<>();
        map.put("chat_id", key);
        map.put("lat", sharedPreferences.getString(Variables.lat, "0.0"));
        map.put("long", sharedPreferences.getString(Variables.lng, "0.0"));
        map.put("pic_url", pic_url);
        map.put("rec_img", sharedPreferences.getString(Variables.u_pic, "0.0"));
        map.put("receiver_id", Receiverid);
        map.put("sender_id", Sender_id);
        map.put("sender_name", sharedPreferences.getString(Variables.u_name, "0.0"));
        map.put("status", status);
        map.put("text", text);
        map.put("timestamp", timestamp);
        map.put("type", type);

        HashMap<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(chat_ref + "/" + key, map);
        childUpdates.put(chat_ref1 + "/" + key, map);

        rootref.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Called without checking databaseError, as in Upload_video.
                Update_inbox(timestamp, "send a Pdf");
            }
        });

    }


    /**
     * Builds a JSON body with the stored user id (default "0.0"), the receiver id and the inbox
     * text, then posts it to Config.sendGroupNotifictions through ApiRequests.Call_Api; the empty
     * callback ignores the response.
     */
    public void SendPushNotification(String message) {

        JSONObject body = new JSONObject();

        try {
            body.put("senderId", sharedPreferences.getString(Variables.u_id, "0.0"));
            body.put("receiverId", Receiverid);
            body.put("description", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequests.Call_Api(this, Config.sendGroupNotifictions, body, new Callback() {
            @Override
            public void Responce(String resp) {

            }
        });


    }

}
