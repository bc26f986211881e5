/*
 * Runs a one-to-one chat screen between senderid and Receiverid on the Firebase Realtime Database.
 * Each sent message is written twice under one push id, once under chat/<sender>-<receiver> and
 * once under chat/<receiver>-<sender>. The text, gif, location and contact senders write both
 * copies in one updateChildren call, then Update_inbox refreshes both users' Inbox entries and
 * posts a push-notification request. onCreateView reads the fragment arguments, wires the views
 * and registers the chat, typing, block and last-seen listeners that onDestroyView removes. Images
 * are uploaded to Firebase Storage here, videos and PDFs go to Chat_Send_file_Service, and audio
 * goes through SendAudio; static fields share upload and playback state with other classes.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Documents.Documents_F;
import com.miderel.wowchat.Chat.Documents.Documents_Model;
import com.miderel.wowchat.Chat.Forword.Forword_message_F;
import com.miderel.wowchat.Chat.Location.Share_Location_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Audio.SendAudio;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Chat_Send_file_Service;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Play_Video_F;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.Profile.Profile_detail_F;
import com.miderel.wowchat.R;
import com.miderel.wowchat.See_Full_Image_F;
import com.miderel.wowchat.Video_Calling.VideoActivity;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment rather than an Activity, hosted through RootFragment so the host can route Back to
 * onBackPressed below. It implements View.OnClickListener so that one onClick switch, keyed by
 * view id, serves the header, call, menu, reply-cancel, attachment and gif/sticker buttons.
 */
public class Chat_Activity  extends RootFragment implements View.OnClickListener {



    /**
     * Defaults until the argument bundle is read. Get_Receiver_Data later overwrites both from the
     * Users node, and the new values are what Update_inbox, Block_user and the call intents use
     * from then on; the header text set in onCreateView is not refreshed.
     */
    String Receiver_name="username",Receiver_pic="Null";
    ImageButton cross_reply_btn;

    /**
     * Backs the adapter, oldest message first. The live child listener appends at the end, scroll
     * paging inserts older pages at index 0, and onChildChanged replaces or drops entries in
     * place, so positions shift whenever a page is prepended.
     */
    private List<Chat_GetSet> mChats = new ArrayList<>();

    ArrayList<String> chat_ids_list=new ArrayList<>();


    EditText message;
    ImageView profileimage,sendbtn;
    TextView user_name,lastseen_txt;
    RecordButton mic_btn;

    RecyclerView chatrecyclerview;

    ProgressBar p_bar;
    /**
     * Push id of the image whose upload is in progress, or "none". UploadImage sets it before
     * writing the placeholder and resets it when the download URL arrives; onDestroy also resets
     * it. Being static, it survives this fragment and is visible to other classes.
     */
    public  static String uploading_image_id="none";
    public static String uploading_Audio_id="none";
    /**
     * Passed unchanged to SendAudio and to the upload service intents; nothing in this class
     * assigns it.
     */
    public static String token="null";

    SendAudio sendAudio;

    /**
     * Chat id of the audio message now playing, or "none". Play_audio sets it and Stop_playing
     * clears it, and each change is pushed to the adapter as a payload so rows can redraw their
     * play state. It is static, so it is shared across instances of this fragment.
     */
    public  static String playing_id="none";
    /**
     * One player for the whole process, since the field is static. Play_audio always calls
     * Stop_playing first, which resets, releases and nulls it, so at most one clip plays at a
     * time.
     */
    public static MediaPlayer mediaplayer;
    String Receiverid;
    Bundle bundle;
/**
 * Absolute path of the file created by createImageFile; onActivityResult reads it for request code
 * 1 to load and rotate the camera photo, so it must be set before the camera returns.
 */
String imageFilePath;


    /**
     * Root reference and the query on this chat's path, kept as fields so onDestroyView can remove
     * the listeners that Get_Data attached to them.
     */
    private DatabaseReference mchatRef_reteriving;
    Query query_getchat;
    ChildEventListener eventListener;
    ValueEventListener valueEventListener;
    DatabaseReference rootref;
    String senderid;
    ChatAdapter mAdapter;
    /**
     * Both point at the typing_indicator node. The send reference is reassigned on every
     * SendTypingIndicator call; the receive reference holds the value listener removed in
     * onDestroyView.
     */
    private DatabaseReference receive_typing_indication,send_typing_indication;
    ValueEventListener typing_listener;
    LinearLayout typing_indicator_layout;
    View view;
    Context context;
    /**
     * The message the user is replying to, or null. Every send path copies its chat id into
     * reply_id and a preview into reply_txt, then clears it; the cross button and the end of an
     * audio recording clear it too.
     */
    Chat_GetSet reply_chat_getset;
    TextView reply_txt;




    /**
     * Duration of a local media file in whole seconds, read through MediaMetadataRetriever. It is
     * used as the seek bar maximum, and the ticker in the audio click handler adds one per second,
     * so max and ticks stay in the same unit.
     */
    public int getfiledurationnumber(Uri uri) {
        try{
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int milliseconds = Integer.parseInt(durationStr);

            // Returns whole seconds. A 125000 ms file gives 125. Any failure while reading metadata
            // returns 0.
            int seconds = milliseconds / 1000;
            return seconds;
        }catch (Exception e){
            return  0;
        }

    }
    /**
     * Handler for the once-per-second audio seek bar ticker; a new one is made for each play
     * started from a row with a seek bar.
     */
    Handler mHandler;
    /**
     * Animates the seek bar's progress property to progress × 100 over one second, so a value of 5
     * animates to 500; it expects a seek bar whose max is in hundredths of the given unit.
     */
    public void animateSeekbar(SeekBar sb, int progress) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(sb, "progress", progress * 100);
        progressAnimator.setDuration(1000);
        progressAnimator.start();
    }





    /**
     * Gif panel state. The adapter and list are rebuilt by each GetGipy call; searchGif reuses
     * them, so the panel must have been opened through GetGipy before a search.
     */
    Gif_Adapter gif_adapter;
    TextView sticker_btn, gif_btn;

    RecyclerView gips_list;
    RelativeLayout gif_layout;
    ProgressBar gif_pbar;
    ImageButton upload_stiker_btn;
    LinearLayout localtime_layout;
    TextView local_time_txt;
    /**
     * Filled from the receiver's Users node by the last-seen listener, showing their battery level
     * with a percent sign.
     */
    TextView battery_txt;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the chat screen. Order matters: the arguments must be read before the adapter,
        // SendAudio and the listeners, because all of them use senderid and Receiverid.
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        context=getContext();
        // ADJUST_RESIZE keeps the input row above the keyboard. Show_gif_layout switches to
        // ADJUST_NOTHING and Hide_bottom_layout switches back; onDestroy leaves the window in
        // ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the host handles Back, so it does not stay open
                // over the previous screen.
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        RelativeLayout chat_layout=view.findViewById(R.id.chat_layout);
        // A stored value of 0 means no wallpaper was chosen and the layout keeps its own
        // background; any other stored int is used directly as a color. The -1 default in the
        // second read is never reached, since the first read already saw a non-zero value.
        if(Variables.sharedPreferences.getInt(Variables.u_selected_wallpaper,0)!=0){
            chat_layout.setBackgroundColor(Variables.sharedPreferences.getInt(Variables.u_selected_wallpaper,-1));
        }
        // Every completed DownloadManager download, from any source, triggers a full adapter
        // refresh so media rows can pick up newly saved files. The receiver is tied to the view
        // and unregistered in onDestroyView.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, filter);
        rootref= FirebaseDatabase.getInstance().getReference();
        // A second root reference used only for Inbox writes in Update_inbox and handed to
        // SendAudio for the same purpose.
        Adduser_to_inbox=FirebaseDatabase.getInstance().getReference();
        message=view.findViewById(R.id.msgedittext);
        sendbtn=view.findViewById(R.id.sendbtn);
        mic_btn=view.findViewById(R.id.mic_btn);
        user_name=view.findViewById(R.id.username);
        profileimage=view.findViewById(R.id.profileimage);
        lastseen_txt=view.findViewById(R.id.lastseen_txt);
        battery_txt=view.findViewById(R.id.battery_txt);
        reply_txt=view.findViewById(R.id.reply_txt);
        cross_reply_btn=view.findViewById(R.id.cross_reply_btn);
        cross_reply_btn.setOnClickListener(this);

        // The arguments must carry Sender_Id and Receiver_Id: every chat, inbox, typing and block
        // path below is built from them. The same bundle is later passed on to the profile screen.
        bundle=this.getArguments();
        if(bundle!=null){
            senderid=bundle.getString("Sender_Id");
            Receiverid=bundle.getString("Receiver_Id");
            Receiver_name=bundle.getString("Receiver_name");
            Receiver_pic=bundle.getString("Receiver_pic");

            // Only the first word is shown in the header, so "first last" appears as "first". With
            // a leading space, split gives an empty first element and the header is blank.
            if(Receiver_name.contains(" ")){
                String arr[]=Receiver_name.split(" ");
                if(arr.length>0){
                    user_name.setText(arr[0]);
                }

            }else {
                user_name.setText(Receiver_name);
            }

            // The picture string is parsed as a URI and set directly; when it is null or empty the
            // layout's default image stays.
            if(Receiver_pic!=null&&!Receiver_pic.equals("")) {
                Uri myUri = Uri.parse(Receiver_pic);
                profileimage.setImageURI(myUri);
            }
            profileimage.setOnClickListener(this);
            view.findViewById(R.id.username_lastseen_layout).setOnClickListener(this);
            // SendAudio gets the same references, ids and names as the text senders so recorded
            // clips land in both chat copies and the inboxes. It is created only when arguments
            // exist, and the record listener below depends on it.
            sendAudio=new SendAudio(context, message,rootref,Adduser_to_inbox,senderid,Receiverid,Receiver_name,Receiver_pic,token);




            // Image and its type, acted on once: the view is made again after "Forward to" and Back.
            String type=bundle.getString("type");
            // Reads the shared item, which shows up as type and data arguments, and handles it at
            // most once.
            String data =bundle.getString("data");
            bundle.remove("type");
            bundle.remove("data");
            // Shared text is only placed in the box with the send button shown, not sent; the user
            // still taps send.
            if(type!=null&&type.equals("text")){
               if(data!=null){
                   message.setText(data);
                   sendbtn.setVisibility(View.VISIBLE);
                   mic_btn.setVisibility(View.GONE);
               }
            }else if(type!=null&&type.equals("image")) {
                // The image bytes are read fully into memory now; an IOException here is printed
                // and nothing is sent.
                Uri myUri;
                try {
                     myUri = Uri.parse(data);
                    ByteArrayOutputStream baos = Functions.getByteArrayOutputStream(getActivity().getContentResolver().openInputStream(myUri));
                    // The upload runs 700 ms later on the main thread, after onCreateView has
                    // returned and the adapter and chat listeners below are registered. Pdf and
                    // video use the same delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UploadImage(baos);
                        }
                    },700);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(type!=null&&type.equals("pdf")) {
                Uri pdfUri = Uri.parse(data);
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                    Send_Pdf_File(pdfUri);
                        }
                },700);
            }else if(type!=null&&type.equals("video")) {
                Uri videoUri_b = Uri.parse(data);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Send_Video_File(videoUri_b);
                    }
                },700);
            }
        }



        p_bar=view.findViewById(R.id.progress_bar);
        chatrecyclerview = view.findViewById(R.id.chatlist);

        // stackFromEnd makes a short chat sit at the bottom next to the input, and new messages
        // appended at the end stay in view.
        final LinearLayoutManager layout= new LinearLayoutManager(context);
        layout.setStackFromEnd(true);
        chatrecyclerview.setLayoutManager(layout);
        chatrecyclerview.setHasFixedSize(false);
        OverScrollDecoratorHelper.setUpOverScroll(chatrecyclerview, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // The adapter gets two click callbacks, one for rows that supply a seek bar and one for
        // rows that don't, plus a long-click callback. Both click callbacks route by message type
        // in the same way.
        mAdapter=new ChatAdapter(mChats, senderid,context, new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Chat_GetSet item, View view, SeekBar seekBar) {

                // Tapping a quoted reply scrolls to the quoted message, searching from the newest
                // entry back. If the quoted message is older than what is loaded, nothing happens.
                if (view.getId()==R.id.reply_txt){
                    for (int i=mChats.size()-1;i>=0;i--){
                        if (mChats.get(i).getChat_id().equals(item.getReply_id())){
                            chatrecyclerview.scrollToPosition(i);
                            break;
                        }
                    }
                }else{
                    // Media rows act only when pic_url contains "http", that is once the upload
                    // has stored a download URL; the "none" placeholder written by UploadImage is
                    // ignored.
                    if(item.getType().equals("image")&&item.getPic_url().contains("http")){
                        OpenfullsizeImage(item);
                    }else if(item.getType().equals("video")&&item.getPic_url().contains("http")){
                        // The local copy is looked up by receiver id, chat id and extension. If it
                        // exists it opens at once; otherwise a download is started.
                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"mp4"));
                        if(file.exists()){
                            OpenVideo(file.getAbsolutePath());
                        }else {
                            String chatid=item.getChat_id();
                            // download_pref maps a chat id to its DownloadManager id as a string.
                            // An empty entry means no download was started, so this check lets
                            // each message start at most one download; the adapter is refreshed so
                            // rows can redraw with the new entry.
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")){

                                long downloadID= Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid, downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }else if(item.getType().equals("document")&&item.getPic_url().contains("http")){
                        // A downloaded PDF is opened through a FileProvider content URI built from
                        // the app's package name plus ".provider", because other apps cannot read
                        // the file path directly.
                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"pdf"));
                        if(file.exists()){
                            OpenPdf(FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", file ));
                        }else {
                            String chatid=item.getChat_id();
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")){

                                long downloadID =  Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid, downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }else if(item.getType().equals("audio")&&item.getPic_url().contains("http")){

                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"mp3"));
                        if(file.exists()){
                            // Tapping the clip that is playing stops it; tapping any other clip
                            // stops the current one inside Play_audio and starts this one.
                            if(playing_id.equals(item.chat_id)){
                                Stop_playing();
                            }else{
                                Play_audio(item);



                                // The seek bar max is the clip length in whole seconds and the
                                // ticker adds 1 per second, so a 125 s clip gets max 125 and
                                // reaches it after about 125 ticks.
                                seekBar.setMax(getfiledurationnumber(Uri.parse(file.getAbsolutePath())));
                                mHandler = new Handler();
                                Runnable run= new Runnable() {
                                    @Override
                                    public void run() {
                                        // When voice_over_start is set, which happens when a
                                        // previous ticker reached its end, the first tick keeps
                                        // the current progress and clears the flag; every later
                                        // tick adds one.
                                        if(Variables.voice_over_start){
                                            seekBar.setProgress(seekBar.getProgress());
                                            Variables.voice_over_start=false;
                                        }else {
                                            seekBar.setProgress(seekBar.getProgress() + 1);
                                        }
                                        // The ticker reposts itself every second until progress
                                        // reaches max, then sets voice_over so the next play may
                                        // start a new ticker.
                                        if(seekBar.getProgress() < seekBar.getMax()) {
                                            mHandler.postDelayed(this, onesecond);
                                        }else {
                                            Variables.voice_over=true;
                                            Variables.voice_over_start=true;
                                        }
                                    }
                                };

                                // A new ticker starts only while voice_over is true, and it is
                                // cleared here, so at most one ticker runs at a time; if one is
                                // already running, this play gets no new ticker.
                                if(Variables.voice_over){
                                    Variables.voice_over=false;
                                    mHandler.post(run);
                                }
                            }
                        }else {
                            String chatid=item.getChat_id();
                            // An audio message is downloaded only when no download was recorded
                            // for it and its pic_url is not the "none" placeholder.
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")&&!item.getPic_url().equals("none")){

                                long downloadID = Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid,  downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();

                            }
                        }
                    }else if (item.getType().equals("location")){
                        // Coordinates are stored as strings; a missing value or the literal "null"
                        // shows a toast. Otherwise the map screen opens in "watch" mode with lat
                        // and lng in its arguments.
                        if (item.getLat()==null||item.getLat().equals("null")||item.getLng()==null||item.getLng().equals("null")){
                            Toast.makeText(context, "Problem in fetching the location", Toast.LENGTH_SHORT).show();
                        }else {
                            Bundle bundle=new Bundle();
                            bundle.putString("lat",item.getLat());
                            bundle.putString("lng",item.getLng());
                            Open_Location_F(bundle,"watch");
                        }
                    }
                }




            }

            @Override
            public void onItemClick(Chat_GetSet item, View view) {

                if (view.getId()==R.id.reply_txt){
                    for (int i=mChats.size()-1;i>=0;i--){
                        if (mChats.get(i).getChat_id().equals(item.getReply_id())){
                            chatrecyclerview.scrollToPosition(i);
                            break;
                        }
                    }
                }else{
                    if(item.getType().equals("image")&&item.getPic_url().contains("http")){
                        OpenfullsizeImage(item);
                    }else if(item.getType().equals("video")&&item.getPic_url().contains("http")){
                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"mp4"));
                        if(file.exists()){
                            OpenVideo(file.getAbsolutePath());
                        }else {
                            String chatid=item.getChat_id();
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")){

                                long downloadID= Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid, downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }else if(item.getType().equals("document")&&item.getPic_url().contains("http")){
                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"pdf"));
                        if(file.exists()){
                            OpenPdf(FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", file ));
                        }else {
                            String chatid=item.getChat_id();
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")){

                                long downloadID =  Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid, downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }else if(item.getType().equals("audio")&&item.getPic_url().contains("http")){

                        final File file = new File(Functions.Get_full_file_path(item.getReceiver_id(),item.getChat_id(),"mp3"));
                        if(file.exists()){
                            if(playing_id.equals(item.chat_id)){
                                Stop_playing();
                            }else{
                                Play_audio(item);
                            }
                        }else {
                            String chatid=item.getChat_id();
                            if ( MainActivity.download_pref.getString(chatid,"").equals("")&&!item.getPic_url().equals("none")){

                                long downloadID = Functions.DownloadData_forChat(context,item);
                                MainActivity.download_pref.edit().putString(chatid,  downloadID+"").commit();
                                mAdapter.notifyDataSetChanged();

                            }
                        }
                    }else if (item.getType().equals("location")){
                        if (item.getLat()==null||item.getLat().equals("null")||item.getLng()==null||item.getLng().equals("null")){
                            Toast.makeText(context, "Problem in fetching the location", Toast.LENGTH_SHORT).show();
                        }else {
                            Bundle bundle=new Bundle();
                            bundle.putString("lat",item.getLat());
                            bundle.putString("lng",item.getLng());
                            Open_Location_F(bundle,"watch");
                        }
                    }
                }
            }
        }, new ChatAdapter.OnLongClickListener() {
            @Override
            public void onLongclick(Chat_GetSet chat_getSet, View view) {

                // A message already turned into type "delete" offers only removal from my own
                // copy. Other messages open the options dialog only when the long press lands on
                // the text, image or audio bubble; other views do nothing.
                if(chat_getSet.getType().equals("delete")){
                    Complete_delete_message(chat_getSet);
                }else {
                    if(view.getId()==R.id.msgtxt){

                        delete_and_forword_Message_dialog(chat_getSet);

                    }else if(view.getId()==R.id.chatimage){
                        delete_and_forword_Message_dialog(chat_getSet);

                    }else if(view.getId()==R.id.audio_bubble){
                        delete_and_forword_Message_dialog(chat_getSet);
                    }
                }



            }
        });
        chatrecyclerview.setAdapter(mAdapter);
        chatrecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // userScrolled is set only by a finger drag, so the scrollToPosition calls made when
            // messages arrive cannot trigger paging on their own. It is cleared only when a page
            // request is sent.
            boolean userScrolled;
            int scrollOutitems;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOutitems = layout.findFirstCompletelyVisibleItemPosition();
                // Paging starts when the first fully visible row is position 0 after a drag and
                // more than 9 messages are loaded; fewer means the first page of up to 50 already
                // held the whole chat.
                if(userScrolled && (scrollOutitems == 0))
                {
                    if(mChats.size()>9){
                        userScrolled = false;
                        // Chat ids are push keys, so ordering by chat_id follows send order. endAt
                        // the oldest loaded id with limitToLast(20) returns up to 19 older
                        // messages plus that oldest one.
                        rootref.child("chat")
                                .child(senderid+"-"+Receiverid)
                                .orderByChild("chat_id")
                                .endAt(mChats.get(0).getChat_id())
                                .limitToLast(20)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                ArrayList<Chat_GetSet> chats = new ArrayList<>();
                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                    Chat_GetSet chat = d.getValue(Chat_GetSet.class);
                                    chats.add(chat);
                                }
                                // the last fetched item is already the first one in the list
                                for(int i=chats.size()-2;i>=0;i--){
                                    mChats.add(0,chats.get(i));
                                    chat_ids_list.add(chats.get(i).chat_id);
                                }
                                mAdapter.notifyDataSetChanged();

                                // With more than 8 results, jumping to position chats.size() puts
                                // the view back near the message that was on top before the page
                                // arrived, for example position 20 after 19 were prepended.
                                if (chats.size()>8){
                                    chatrecyclerview.scrollToPosition(chats.size());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                    }
                }
            }
        });





        gif_layout = view.findViewById(R.id.gif_layout);


        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box does nothing. In the gif panel the text is a search query;
                // otherwise it is sent as a text message and the box is cleared, which fires
                // onTextChanged with length 0, so the mic button returns and the typing indicator
                // is removed.
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    if (is_gif_layout_open){
                        Functions.hideSoftKeyboard(getActivity());
                        searchGif(message.getText().toString());
                    }else {
                        SendMessage(message.getText().toString());
                        message.setText(null);
                    }
                }
            }
        });



        view.findViewById(R.id.uploadimagebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attach button toggles the send-options panel; opening it also closes the gif
                // panel, since Show_send_layout hides it.
                if (!is_send_layout_open){
                    Show_send_layout();
                }else {
                    Hide_bottom_layout();
                }
            }
        });

        upload_stiker_btn=view.findViewById(R.id.upload_stiker_btn);
        upload_stiker_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker button opens the panel in sticker mode and loads trending stickers;
                // a second tap closes whichever panel is open.
                if (!is_gif_layout_open){
                    mediaType= MediaType.sticker;
                    Show_gif_layout();
                    GetGipy();
                }else {
                    Hide_bottom_layout();
                }
            }
        });


        view.findViewById(R.id.call_btn).setOnClickListener(this);
        view.findViewById(R.id.video_call_btn).setOnClickListener(this);
        view.findViewById(R.id.menu_btn).setOnClickListener(this);
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus removes both typing indicator keys, so leaving the box without
                // clearing the text does not leave "typing" showing.
                if (!hasFocus){
                    SendTypingIndicator(false);
                }
            }
        });
        message.requestFocus();
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text writes the typing indicator again, so each keystroke sends
                // two database writes; emptying the box removes it and swaps the send button back
                // to the mic.
                if (s.length() > 0){
                    SendTypingIndicator(true);

                    sendbtn.setVisibility(View.VISIBLE);
                    mic_btn.setVisibility(View.GONE);

                }else {
                    sendbtn.setVisibility(View.GONE);
                    mic_btn.setVisibility(View.VISIBLE);

                    SendTypingIndicator(false);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        RecordView recordView = view.findViewById(R.id.record_view);
        mic_btn.setRecordView(recordView);


        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                // The text row is hidden as soon as the record gesture starts. Recording starts
                // only when audio and storage permissions are both already granted; otherwise the
                // check methods request them, the result handler asks for another tap, and no clip
                // is recorded this time.
                view.findViewById(R.id.edit_layout).setVisibility(View.GONE);
                if (check_Recordpermission()) {
                    if(check_writeStoragepermission()){
                        view.findViewById(R.id.uploadimagebtn).setVisibility(View.GONE);
                        // The current reply target is handed to SendAudio here, so a recorded clip
                        // is sent as a reply when one is pending.
                        sendAudio.startRecording(reply_chat_getset);
                    }
                }
            }

            @Override
            public void onCancel() {
                //On Swipe To Cancel
                sendAudio.stop_timer_without_recoder();
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(long recordTime) {
                //Stop Recording..
                sendAudio.stopRecording();
                // The reply state is cleared only after a finished recording; a cancelled or
                // too-short recording keeps it for the next message.
                reply_chat_getset=null;
                reply_txt.setText(null);
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLessThanSecond() {
                //When the record time is less than One Second
                sendAudio.stop_timer_without_recoder();
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }
        });


        recordView.setSlideToCancelText(context.getResources().getString(R.string.slide_to_cancel));

        mic_btn.setListenForRecord(true);

        // With short recordings not allowed, a release under one second goes to onLessThanSecond,
        // which stops the timer and restores the input row without sending anything.
        recordView.setLessThanSecondAllowed(false);
        // Listener registration happens after all views exist, because every callback writes into
        // views found above. Each listener registered here is removed in onDestroyView.
        ReceivetypeIndication();
        Get_Data();
        Get_Receiver_Data();
        init_localtime();

        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isKeyboardOpen) {

                        // Opening the keyboard closes the send-options panel, but not the gif
                        // panel, whose search box itself needs the keyboard.
                        if(isKeyboardOpen&&gif_layout.getVisibility()==View.GONE){
                            Hide_bottom_layout();
                        }
                    }
                });


        return view;
    }

/**
 * At most one of these flags is true: each Show method sets its own and clears the other, and
 * Hide_bottom_layout clears both. Back handling and the send button read them.
 */
boolean is_send_layout_open=false;
    boolean is_gif_layout_open=false;
    /**
     * Replaces the keyboard with the attachment panel. Its height is the stored keyboard height in
     * pixels (250 when none is stored), so the layout does not jump when the keyboard is swapped
     * out.
     */
    public void Show_send_layout(){
        Functions.hideSoftKeyboard(getActivity());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        is_send_layout_open=true;
        is_gif_layout_open=false;
        view.findViewById(R.id.chat_option_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.gif_layout).setVisibility(View.GONE);
        RelativeLayout send_option_layout=view.findViewById(R.id.send_option_layout);
        int height=Variables.sharedPreferences.getInt(Variables.keyboard_height,250);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        send_option_layout.setLayoutParams(params);
        message.setHint(context.getResources().getString(R.string.type_your_message_here));
        message.setText(null);
        sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send));
        // The option buttons get their listeners each time the panel opens, all routed to onClick.
        view.findViewById(R.id.camera_btn).setOnClickListener(this);
        view.findViewById(R.id.gallery_btn).setOnClickListener(this);
        view.findViewById(R.id.document_btn).setOnClickListener(this);
        view.findViewById(R.id.location_btn).setOnClickListener(this);
        view.findViewById(R.id.video_btn).setOnClickListener(this);
        view.findViewById(R.id.contact_btn).setOnClickListener(this);

    }

    /**
     * Shows the gif/sticker panel with the input box turned into a search field. ADJUST_NOTHING
     * lets the search keyboard cover the panel instead of resizing the screen, and the panel is
     * 150 px taller than the stored keyboard height, for example 250 + 150 = 400.
     */
    public void Show_gif_layout(){
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        message.setHint(context.getResources().getString(R.string.search_sticker));
        message.setText(null);
        sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
        Functions.hideSoftKeyboard(getActivity());
        is_send_layout_open=false;
        is_gif_layout_open=true;
        view.findViewById(R.id.chat_option_layout).setVisibility(View.GONE);
        view.findViewById(R.id.gif_layout).setVisibility(View.VISIBLE);
        RelativeLayout send_option_layout=view.findViewById(R.id.send_option_layout);
        int height=Variables.sharedPreferences.getInt(Variables.keyboard_height,250);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height+150);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        send_option_layout.setLayoutParams(params);
        sticker_btn = view.findViewById(R.id.sticker_btn);
        sticker_btn.setOnClickListener(this);

        gif_btn = view.findViewById(R.id.gif_btn);
        gif_btn.setOnClickListener(this);

        // Sticker is marked as the active tab; callers set mediaType to sticker before calling
        // this method.
        sticker_btn.setTextColor(context.getResources().getColor(R.color.green_color));
        gif_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
    }
    /**
     * Collapses the bottom panel to height 0, restores ADJUST_RESIZE and resets the input hint and
     * icon. Any exception is swallowed, so a call when the fragment has no activity or view simply
     * does nothing.
     */
    public void Hide_bottom_layout(){
     try {
         getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
         RelativeLayout send_option_layout=view.findViewById(R.id.send_option_layout);
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,0);
         params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         send_option_layout.setLayoutParams(params);
         view.findViewById(R.id.chat_option_layout).setVisibility(View.GONE);
         view.findViewById(R.id.gif_layout).setVisibility(View.GONE);
         message.setHint(context.getResources().getString(R.string.type));
         message.setText(null);
         sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send));
         is_send_layout_open=false;
         is_gif_layout_open=false;
     }catch (Exception e){


     }
    }
    @Override
    public boolean onBackPressed() {
        // Back first closes a screen opened over the chat, then an open bottom panel (reported
        // handled instead of leaving the chat).
        if ((is_send_layout_open||is_gif_layout_open)&&getActivity().getSupportFragmentManager().findFragmentById(R.id.Chat_F)==null){
            Hide_bottom_layout();
            return true;
        }else {
            return super.onBackPressed();
        }

    }

    /**
     * Builds the notification request body from the stored user id, the receiver, the message
     * summary and the chat id, then posts it to Config.sendNotification. If Receiverid is null the
     * body is empty but the call is still made; the response is ignored.
     */
    public void SendPushNotification(String description,String chatid){

        JSONObject jsonObject=new JSONObject();
        try {
            if(Receiverid!=null){
                jsonObject.put("senderId",Variables.sharedPreferences.getString(Variables.u_id,null));
                jsonObject.put("receiverId",Receiverid);
                jsonObject.put("description",description);
                jsonObject.put("chatId",chatid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.Call_Api(context, Config.sendNotification,jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {

            }
        });

    }








    /**
     * Holds Giphy media ids, not full URLs. The adapter's click value is passed to SendGif, which
     * stores it as pic_url.
     */
    final ArrayList<String> url_list = new ArrayList<>();
    /**
     * A single Giphy client built from the key in Variables, shared by trending and search calls.
     */
    GPHApi client = new GPHApiClient(Variables.gif_api_key1);
    /**
     * Chosen by the sticker and gif tabs; GetGipy and searchGif both request this type.
     */
    MediaType mediaType;

    /**
     * Loads trending items of the current mediaType into a two-column grid. The list is cleared
     * and a new adapter is set on every call, so switching tabs starts from an empty grid; the
     * progress bar is hidden only when data arrives.
     */
    public void GetGipy(){
        url_list.clear();
        gif_pbar=view.findViewById(R.id.gif_pbar);
        gif_pbar.setVisibility(View.VISIBLE);

        gips_list=view.findViewById(R.id.gif_recylerview);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        gips_list.setLayoutManager(layoutManager);

        gif_adapter  = new Gif_Adapter(context,url_list, new Gif_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(String url) {
                SendGif(url);
            }
        });
        gips_list.setAdapter( gif_adapter);

        client.trending(mediaType, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                if (result != null) {
                    if (result.getData() != null) {



                        for (Media media : result.getData()) {
                            url_list.add( media.getId());
                        }
                        gif_pbar.setVisibility(View.GONE);
                        gif_adapter.notifyDataSetChanged();

                    } else {
                        Log.e("giphy error", "No results found");
                    }
                }
            }
        });
    }

    /**
     * Searches the current mediaType for the box text. The list is replaced only when the response
     * has data, so a failed search keeps the previous results, and the grid scrolls back to the
     * top. It uses gif_adapter, which exists once GetGipy has run.
     */
    public void searchGif(String search){
        if(gif_pbar!=null){
            gif_pbar.setVisibility(View.VISIBLE);
        }

        client.search(search, mediaType, null, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                if (result != null) {
                    if (result.getData() != null) {
                        url_list.clear();
                        for (Media media : result.getData()) {
                            url_list.add( media.getId());
                            // The adapter is notified after every added id, so a response with n
                            // items triggers n full refreshes.
                            gif_adapter.notifyDataSetChanged();
                        }
                        if(gif_pbar!=null){
                            gif_pbar.setVisibility(View.GONE);
                        }
                        gips_list.smoothScrollToPosition(0);

                    } else {
                        Log.e("giphy error", "No results found");
                    }
                }
            }
        });
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.profileimage : {
                Open_Profile_detail();
                break;
            }
            case R.id.username_lastseen_layout:{
                Open_Profile_detail();
                break;
            }
           // Switches the open panel to gifs: tab colors and hint change, mediaType becomes gif,
           // and trending gifs replace the list.
           case R.id.gif_btn:{
               sticker_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
               gif_btn.setTextColor(context.getResources().getColor(R.color.green_color));
               message.setHint(context.getResources().getString(R.string.search_gifs));
               message.setText(null);
               sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
               mediaType= MediaType.gif;
               GetGipy();
               break;
           }
            // Switching back to stickers also calls Show_gif_layout again, which resets the panel
            // height and tab colors before loading trending stickers.
            case R.id.sticker_btn:{
                sticker_btn.setTextColor(context.getResources().getColor(R.color.green_color));
                gif_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
                message.setHint(context.getResources().getString(R.string.search_sticker));
                message.setText(null);
                sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
                mediaType= MediaType.sticker;
                Show_gif_layout();
                GetGipy();
                break;
            }

            case R.id.location_btn:{
                // A null bundle with mode "send" opens the map for picking a place; the fragment's
                // callback sends the chosen coordinates.
                Open_Location_F(null,"send");

                break;
            }
            case R.id.camera_btn :
            {

                // Without camera permission a request with code 786 is made and the camera does
                // not open; onRequestPermissionsResult asks the user to tap again.
                if(check_camrapermission()){
                    openCameraIntent();
                }
                break;
            }
            case R.id.gallery_btn :
            {

                    if(check_ReadStoragepermission()){

                        // Request code 2 marks a gallery pick in onActivityResult, where the image
                        // is rotated, compressed and uploaded.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 2);
                    }
                break;
            }

            case R.id.document_btn :
            {
                if(check_ReadStoragepermission()) {
                  // Documents are picked through Documents_F, not through a system picker; its
                  // callback sends the chosen file.
                  choosepdf();
                }
                break;
            }

            case R.id.video_btn :
            {
                if(check_ReadStoragepermission()){
                    chooseVideo();
                }

                break;
            }

            case R.id.contact_btn :
            {
                Check_Contact_Read_Permision();

                break;
            }
            case R.id.menu_btn: {
                displayMenuWindow(view.findViewById(R.id.menu_btn));


                break;
            }
            case R.id.call_btn :
            {
                // Voice and video calls need both camera and microphone permission. The two
                // branches build the same VideoActivity intent with a random 10-character room
                // name and differ only in callType, Audio or Video.
                if (!checkPermissionForCameraAndMicrophone()) {
                    requestPermissionForCameraAndMicrophone();
                } else {
                    Intent i = new Intent(getActivity(), VideoActivity.class);
                    i.putExtra("id",Receiverid);

                    i.putExtra("name",Receiver_name);
                    i.putExtra("image",Receiver_pic);
                    i.putExtra("status","Call_Send");
                    i.putExtra("roomname",Functions.get_Random_string(10));
                    i.putExtra(Variables.callType,Variables.Audio);

                    startActivity(i);

                }
                break;
            }
            case R.id.video_call_btn :
            {
                if (!checkPermissionForCameraAndMicrophone()) {
                    requestPermissionForCameraAndMicrophone();
                } else {
                    Intent i = new Intent(getActivity(), VideoActivity.class);
                    i.putExtra("id",Receiverid);

                    i.putExtra("name",Receiver_name);
                    i.putExtra("image",Receiver_pic);
                    i.putExtra("status","Call_Send");
                    i.putExtra("roomname",Functions.get_Random_string(10));
                    i.putExtra(Variables.callType,Variables.Video);

                    startActivity(i);

                }
                break;
            }

            case R.id.cross_reply_btn:{
                // Cancels a pending reply: clears the target and hides the preview, so the next
                // message is sent without reply fields.
                reply_chat_getset =null;
                reply_txt.setText(null);
                view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
                break;
            }
        }


    }
    /**
     * Before Android 6.0 permissions are granted at install time, so both count as granted there.
     */
    private boolean checkPermissionForCameraAndMicrophone() {

        int resultCamera, resultMic;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             resultCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            resultMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        }else {
            resultCamera= PackageManager.PERMISSION_GRANTED;
            resultMic= PackageManager.PERMISSION_GRANTED;
        }

        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }



    /**
     * If the system says a rationale should be shown for either permission, only a toast appears
     * and no request is made; otherwise both are requested together with code 795.
     */
    private void requestPermissionForCameraAndMicrophone() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(
                            Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(context,
                        R.string.permissions_needed,
                        Toast.LENGTH_LONG).show();
            } else {
                requestPermissions(
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO},
                        795);
            }
        }
    }


/**
 * Opens the profile over the chat with this fragment's own argument bundle, so the profile screen
 * receives the same Sender_Id and Receiver_Id keys. Its callback does nothing here.
 */
public void Open_Profile_detail(){
    Profile_detail_F profile_detail_F=new Profile_detail_F(new Fragment_Callback() {
        @Override
        public void Fragment_callback(String message, Bundle bundle) {

        }
    });
    FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left,R.anim.in_from_left,R.anim.out_to_right);
    profile_detail_F.setArguments(bundle);
    transaction.addToBackStack(null);
    transaction.replace(R.id.Chat_F, profile_detail_F).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity
}
    /**
     * Root reference used only for Inbox writes; set in onCreateView.
     */
    private DatabaseReference Adduser_to_inbox;



    /**
     * Starts the live chat feed and the status listeners. Opened_Chat_id marks which chat is open
     * until onDestroy sets it to "null".
     */
    public void Get_Data(){
        Variables.Opened_Chat_id=Receiverid;
        mChats.clear();
        mchatRef_reteriving = FirebaseDatabase.getInstance().getReference();
        query_getchat = mchatRef_reteriving.child("chat").child(senderid+"-"+Receiverid);


        // Receives the last 50 messages by key when attached, then each new message as it arrives,
        // and in-place changes such as status updates and deletions.
        eventListener=new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

           try{
               Chat_GetSet chat = snapshot.getValue(Chat_GetSet.class);
               // The stored key is "long", so lng is filled by hand. A message without it throws
               // here; the exception is logged and that message is left out of the list.
               chat.lng =snapshot.child("long").getValue().toString();

               // Messages the user removed for themselves are stored with type "remove" and are
               // never shown.
               if (!chat.getType().equals("remove")){
                   mChats.add(chat);

                   // Notifying only the new last row and scrolling to it keeps the newest message
                   // in view without rebinding the whole list.
                   mAdapter.notifyItemInserted(mChats.size() - 1);
                   mAdapter.notifyItemChanged(mChats.size() - 1);
                   chatrecyclerview.scrollToPosition(mChats.size() - 1);
               }

           }catch(Exception ex){
               Log.e("", ex.getMessage());
           }
                // Runs on every added child, including each of up to 50 initial messages, so
                // opening a chat can start up to 50 rounds of the four single reads in
                // ChangeStatus.
                ChangeStatus();
            }


            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {

                // A changed message replaces the entry with the same chat_id at the same index, or
                // is dropped when its type became "remove". A change to a message not in the list
                // adds nothing.
                if(snapshot!=null&&snapshot.getValue()!=null){

                    try{
                        Chat_GetSet modifiedChat=snapshot.getValue(Chat_GetSet.class);
                        modifiedChat.lng =snapshot.child("long").getValue().toString();
                        for (int i = mChats.size() - 1; i >= 0; i--) {
                            if (mChats.get(i).getChat_id().equals(snapshot.child("chat_id").getValue())) {
                                mChats.remove(i);
                                if (!modifiedChat.getType().equals("remove")){
                                    mChats.add(i,modifiedChat);
                                }
                                break;
                            }
                        }

                        mAdapter.notifyDataSetChanged();

                    }catch(Exception ex){
                        Log.e("", ex.getMessage());
                    }



                }

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("",databaseError.getMessage());
            }
        };

        // Hides the progress bar on its first callback, whether or not the chat has messages; both
        // branches do the same thing.
        valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(senderid+"-"+Receiverid)){
                    p_bar.setVisibility(View.GONE);
                    query_getchat.removeEventListener(valueEventListener);

                }else {
                    p_bar.setVisibility(View.GONE);
                    query_getchat.removeEventListener(valueEventListener);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // orderByKey matches push order, so limitToLast(50) is the newest 50 messages, delivered
        // oldest first.
        query_getchat.orderByKey().limitToLast(50).addChildEventListener(eventListener);
        mchatRef_reteriving.child("chat").limitToFirst(2).addValueEventListener(valueEventListener);

        // The two block listeners and the last-seen listener are attached here and removed in
        // onDestroyView through their Remove methods.
        IS_i_block_other_Listener();
        IS_other_block_me_Listener();
        Last_seen_listener();

    }




    /**
     * Marks the other user's messages as seen. In their copy of the chat
     * (chat/<receiver>-<sender>), every message with status "0" or "2" whose sender_id is not me
     * gets status "1" and the current seen time. Then both Inbox entries for this pair get status
     * "1" when their rid equals Receiverid.
     */
    public void ChangeStatus() {


        final Date c_date = Calendar.getInstance().getTime();

        final DatabaseReference db= FirebaseDatabase.getInstance().getReference();

        final Query orderdatachild_receive = db.child("chat").child(Receiverid+"-"+senderid).orderByChild("status").equalTo("0");
        final Query orderdatachild_both = db.child("chat").child(Receiverid+"-"+senderid).orderByChild("status").equalTo("2");


        final DatabaseReference inboxupdatestatus_receive=db.child("Inbox").child(senderid+"/"+Receiverid);
        final DatabaseReference inboxupdatestatus_both=db.child("Inbox").child(Receiverid+"/"+senderid);


        orderdatachild_receive.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // The sender_id check skips my own messages in their copy, so only their
                    // messages are marked as seen.
                    for(DataSnapshot childsnapshot : dataSnapshot.getChildren()){
                        if (childsnapshot.hasChild("sender_id")&&!childsnapshot.child("sender_id").getValue().equals(senderid)){
                            String value_key=childsnapshot.getKey();
                            // dataSnapshot.getKey() is the chat node name, <receiver>-<sender>, so
                            // the path points at the same message in their copy.
                            String pathString ="chat/"+dataSnapshot.getKey()+"/"+value_key;
                            HashMap<String,Object>map=new HashMap();
                            map.put("status","1");
                            map.put("time",Variables.seen_time_format.format(c_date));
                            db.child(pathString).updateChildren(map);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });




        orderdatachild_both.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    for(DataSnapshot childsnapshot : dataSnapshot.getChildren()){
                        if (childsnapshot.hasChild("sender_id")&&!childsnapshot.child("sender_id").getValue().equals(senderid)){
                            String value_key=childsnapshot.getKey();
                            String pathString ="chat/"+dataSnapshot.getKey()+"/"+value_key;
                            HashMap<String,Object>map=new HashMap();
                            map.put("status","1");
                            map.put("time",Variables.seen_time_format.format(c_date));
                            db.child(pathString).updateChildren(map);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        inboxupdatestatus_receive.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.exists()) {
                        // A missing rid makes getValue() null and throws; the catch ignores it and
                        // the entry stays as it was.
                        if (dataSnapshot.child("rid").getValue().equals(Receiverid)) {
                            HashMap<String, Object> map = new HashMap();
                            map.put("status", "1");
                            inboxupdatestatus_receive.updateChildren(map);
                        }
                    }
                }catch (Exception e){

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        inboxupdatestatus_both.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try{
                    if (dataSnapshot.exists()){
                        if (dataSnapshot.child("rid").getValue().equals(Receiverid)){
                            HashMap<String,Object>map=new HashMap();
                            map.put("status","1");
                            inboxupdatestatus_both.updateChildren(map);
                        }

                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }








    /**
     * Sends a text message. The push key is made under my path and reused as chat_id in both
     * copies, so both users see the same id and later edits can address either copy.
     */
    public void SendMessage(final String message){

        final Date c_date = Calendar.getInstance().getTime();

        final String date = Variables.df.format(c_date);
        final String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        final String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        final String pushid=rootref.child("chat").child(senderid+"-"+Receiverid).push().getKey();
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id",pushid);
        // The sender's current location travels with every message, not only location messages;
        // onChildAdded reads "long" back into lng.
        messageMap.put("lat",Variables.user_lat);
        messageMap.put("long",Variables.user_lng);
        messageMap.put("pic_url","");
        messageMap.put("rec_img",Variables.user_pic);
        messageMap.put("receiver_id",Receiverid);
        messageMap.put("sender_id",senderid);
        messageMap.put("sender_name",Variables.user_name);
        // Status "0" marks the message as unseen; ChangeStatus on the other side turns it to "1".
        messageMap.put("status","0");
        messageMap.put("text",message);
        messageMap.put("timestamp",date);
        messageMap.put("type","text");
        // A pending reply adds reply_id and a preview: the quoted text for a text message,
        // otherwise the type plus " message", for example "image message". The reply state is
        // cleared once it has been used.
        if (reply_chat_getset!=null){
            messageMap.put("reply_id",reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")){
                messageMap.put("reply_txt",reply_chat_getset.getText());
            }else {
                messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
            }

            reply_chat_getset=null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);

        }
        // Both copies go in one multi-path update, so they are written together or not at all.
        HashMap lastMessagemap = new HashMap();
        lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
        lastMessagemap.put(chatUserRef + "/" + pushid, messageMap);


        rootref.updateChildren(lastMessagemap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The inbox and notification step runs when the write completes; databaseError is
                // not checked.
                Update_inbox(date,message,pushid);
            }
        });



    }

    public void UploadImage(ByteArrayOutputStream byteArrayOutputStream){

        byte[] data = byteArrayOutputStream.toByteArray();

        final Date c_date = Calendar.getInstance().getTime();

        final String date = Variables.df.format(c_date);



       final StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(senderid+"-"+Receiverid);

        final String pushid= rootref.child("chat").child(senderid+"-"+Receiverid).push().getKey();
        // Set before the placeholder is written, so the row appears with this marker already in
        // place.
        uploading_image_id=pushid;
                final String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        final String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id",pushid);
        messageMap.put("lat",Variables.user_lat);
        messageMap.put("long",Variables.user_lng);
        messageMap.put("pic_url","none");
        messageMap.put("rec_img",Variables.user_pic);
        messageMap.put("receiver_id",Receiverid);
        messageMap.put("sender_id",senderid);
        messageMap.put("sender_name",Variables.user_name);
        messageMap.put("status","0");
        messageMap.put("text","");
        messageMap.put("timestamp",date);
        messageMap.put("type","image");
        if (reply_chat_getset!=null){
            messageMap.put("reply_id",reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")){
                messageMap.put("reply_txt",reply_chat_getset.getText());
            }else {
                messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
            }

            // The preview is hidden now but reply_chat_getset is kept, so the second write after
            // the upload still carries the reply fields; it is cleared there.
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);

        }
        HashMap lastMessagemap = new HashMap();
        lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
        rootref.updateChildren(lastMessagemap);




        // Only success listeners are attached. If the upload or URL lookup fails, the "none"
        // placeholder stays in my copy, nothing reaches the other user, and uploading_image_id
        // keeps this id until onDestroy or the next upload.
        storageRef.child("images").child(pushid+".jpg").putBytes(data)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        storageRef.child("images").child(pushid+".jpg")
                                .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUri) {

                                uploading_image_id="none";
                                HashMap messageMap = new HashMap();
                                messageMap.put("chat_id",pushid);
                                messageMap.put("lat",Variables.user_lat);
                                messageMap.put("long",Variables.user_lng);
                                messageMap.put("pic_url",downloadUri.toString());
                                messageMap.put("rec_img",Variables.user_pic);
                                messageMap.put("receiver_id",Receiverid);
                                messageMap.put("sender_id",senderid);
                                messageMap.put("sender_name",Variables.user_name);
                                messageMap.put("status","0");
                                messageMap.put("text","");
                                messageMap.put("timestamp",date);
                                messageMap.put("type","image");
                                if (reply_chat_getset!=null){
                                    messageMap.put("reply_id",reply_chat_getset.chat_id);
                                    if (reply_chat_getset.getType().equals("text")){
                                        messageMap.put("reply_txt",reply_chat_getset.getText());
                                    }else {
                                        messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
                                    }

                                    reply_chat_getset=null;

                                }
                                HashMap lastMessagemap = new HashMap();
                                lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
                                // The second write overwrites my placeholder under the same push
                                // id and creates their copy, so my row changes in place through
                                // onChildChanged.
                                lastMessagemap.put(chatUserRef + "/" + pushid, messageMap);

                                rootref.updateChildren(lastMessagemap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        Update_inbox(date,"send an image",pushid);
                                    }
                                });

                            }
                        });

                    }
                });





    }
    /**
     * Sends a gif or sticker picked in the panel, using the adapter's click value as pic_url;
     * otherwise it follows the same two-copy write and inbox step as SendMessage.
     */
    public void SendGif(String url){
        Functions.hideSoftKeyboard(getActivity());
        final Date c_date = Calendar.getInstance().getTime();

        final String date = Variables.df.format(c_date);
        final String pushid=rootref.child("chat").child(senderid+"-"+Receiverid).push().getKey();
        final String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        final String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id",pushid);
        messageMap.put("lat",Variables.user_lat);
        messageMap.put("long",Variables.user_lng);
        messageMap.put("pic_url",url);
        messageMap.put("rec_img",Variables.user_pic);
        messageMap.put("receiver_id",Receiverid);
        messageMap.put("sender_id",senderid);
        messageMap.put("sender_name",Variables.user_name);
        messageMap.put("status","0");
        messageMap.put("text","");
        messageMap.put("timestamp",date);
        messageMap.put("type","gif");
        if (reply_chat_getset!=null){
            messageMap.put("reply_id",reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")){
                messageMap.put("reply_txt",reply_chat_getset.getText());
            }else {
                messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
            }

            reply_chat_getset=null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);

        }
        HashMap lastMessagemap = new HashMap();
        lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
        lastMessagemap.put(chatUserRef + "/" + pushid, messageMap);


        rootref.updateChildren(lastMessagemap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Update_inbox(date,"send a gif",pushid);
            }
        });
    }
    /**
     * Sends a location message; lat and lng come as strings from the map callback, for example
     * 12.5 becomes "12.5", and replace the sender's own location fields.
     */
    public void SendLocation(String lat, String lng){

        final Date c_date = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c_date);

        final String pushid=rootref.child("chat").child(senderid+"-"+Receiverid).push().getKey();
        final String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        final String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id",pushid);
        messageMap.put("lat",lat);
        messageMap.put("long",lng);
        messageMap.put("pic_url","");
        messageMap.put("rec_img",Variables.user_pic);
        messageMap.put("receiver_id",Receiverid);
        messageMap.put("sender_id",senderid);
        messageMap.put("sender_name",Variables.user_name);
        messageMap.put("status","0");
        messageMap.put("text","");
        messageMap.put("timestamp",date);
        messageMap.put("type","location");
        if (reply_chat_getset!=null){
            messageMap.put("reply_id",reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")){
                messageMap.put("reply_txt",reply_chat_getset.getText());
            }else {
                messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
            }

            reply_chat_getset=null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);

        }
        HashMap lastMessagemap = new HashMap();
        lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
        lastMessagemap.put(chatUserRef + "/" + pushid, messageMap);


        rootref.updateChildren(lastMessagemap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Update_inbox(date,"send a Location",pushid);
            }
        });
    }


    /**
     * Sends a contact as text: the name, three spaces, then the number wrapped in underline and
     * bold tags.
     */
    public void SendContact(String contact){

        final Date c_date = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c_date);

        final String pushid=rootref.child("chat").child(senderid+"-"+Receiverid).push().getKey();
        final String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        final String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        HashMap messageMap = new HashMap();
        messageMap.put("chat_id",pushid);
        messageMap.put("lat",Variables.user_lat);
        messageMap.put("long",Variables.user_lng);
        messageMap.put("pic_url","");
        messageMap.put("rec_img",Variables.user_pic);
        messageMap.put("receiver_id",Receiverid);
        messageMap.put("sender_id",senderid);
        messageMap.put("sender_name",Variables.user_name);
        messageMap.put("status","0");
        messageMap.put("text",contact);
        messageMap.put("timestamp",date);
        messageMap.put("type","contact");
        if (reply_chat_getset!=null){
            messageMap.put("reply_id",reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")){
                messageMap.put("reply_txt",reply_chat_getset.getText());
            }else {
                messageMap.put("reply_txt",reply_chat_getset.getType()+" message");
            }

            reply_chat_getset=null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);

        }
        HashMap lastMessagemap = new HashMap();
        lastMessagemap.put(currentUserRef + "/" + pushid, messageMap);
        lastMessagemap.put(chatUserRef + "/" + pushid, messageMap);


        rootref.updateChildren(lastMessagemap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Update_inbox(date,"send an Contact",pushid);
            }
        });
    }


    /**
     * Updates both Inbox entries for this pair. Each user's entry describes the other person: mine
     * under Inbox/<me>/<them> gets the receiver's name, picture and rid, theirs gets my name,
     * picture and my id as rid. Both entries are reset to status "0" and read "0" and get a new
     * sort time; then the push notification is sent.
     */
    public void Update_inbox(String date,String msg,String pushid){
        String currentUserRef2 = "Inbox/" + senderid+"/"+Receiverid;
        String chatUserRef2 = "Inbox/" + Receiverid+"/"+senderid;
        HashMap data1 = new HashMap();
        data1.put("block","0");
        data1.put("date",date);
        data1.put("msg",msg);
        data1.put("name",Variables.user_name);
        data1.put("pic",Variables.user_pic);
        data1.put("read", "0");
        data1.put("rid",senderid);
        // sort is the current time in milliseconds, set again on every message, so later messages
        // get larger values.
        data1.put("sort",System.currentTimeMillis());
        data1.put("status", "0");
        data1.put("timestamp",date);
        data1.put("type", "user");
        HashMap data2 = new HashMap();
        data2.put("block","0");
        data2.put("date",date);
        data2.put("msg",msg);
        data2.put("name",Receiver_name);
        data2.put("pic",Receiver_pic);
        data2.put("read", "0");
        data2.put("rid",Receiverid);
        data2.put("sort",System.currentTimeMillis());
        data2.put("status", "0");
        data2.put("timestamp",date);
        data2.put("type", "user");
        HashMap data = new HashMap();
        data.put(currentUserRef2, data2);
        data.put(chatUserRef2, data1);

        // The two entries are written as separate updates, not as one multi-path write.
        Adduser_to_inbox.child(currentUserRef2).updateChildren(data2);
        Adduser_to_inbox.child(chatUserRef2).updateChildren(data1);

        SendPushNotification(msg,pushid);

    }




    /**
     * Plays a downloaded clip. Stop_playing runs first so the shared static player is released
     * before a new one is made. MediaPlayer.create returns null when the file cannot be opened,
     * and then nothing plays and playing_id stays "none".
     */
    public void Play_audio(Chat_GetSet get){
        Stop_playing();
        final File file = new File(Functions.Get_full_file_path(get.getReceiver_id(),get.getChat_id(),"mp3"));
        if(file.exists()){
            Uri uri= Uri.parse(file.getAbsolutePath());


            mediaplayer=MediaPlayer.create(context, uri);
            if(mediaplayer!=null){
                mediaplayer.start();
                // When the clip ends, Stop_playing clears playing_id and refreshes the rows.
                mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Stop_playing();
                    }
                });

                playing_id=get.chat_id;
                mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), playing_id);

            }
        }

    }

    public void  Stop_playing(){
        playing_id="none";
        // A payload rebinds each row in its own holder (notifyDataSetChanged handed rows of one type
        // back swapped), so the seek bar the ticker moves stays on the row that plays.
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), playing_id);
        // reset then release frees the native player, and nulling the static field lets Play_audio
        // and the null check here tell that nothing is playing.
        if(mediaplayer!=null){
            mediaplayer.reset();
            mediaplayer.release();
            mediaplayer=null;
        }

    }
    /**
     * Opens a downloaded video by path in its own screen inside R.id.Chat_F, on the back stack so
     * Back returns to the chat.
     */
    public void OpenVideo(String path){
        Play_Video_F play_video_f=new Play_Video_F();
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();

        Bundle bundle=new Bundle();
        bundle.putString("path",path);
        play_video_f.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Chat_F, play_video_f).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity
    }
    /**
     * Hands a FileProvider URI to an external PDF viewer with read permission granted; if no app
     * can view PDFs a toast is shown instead.
     */
    public void OpenPdf( Uri path){

        try {


    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(path, "application/pdf");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getActivity().startActivity(intent);

        } catch (ActivityNotFoundException e)
    {
        Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
    }

    }

    /**
     * Opens the map screen in R.id.Chat_F. The mode is "send" with null arguments from the attach
     * panel, or "watch" with lat and lng from a location message. The callback sends whatever
     * coordinates come back.
     */
    public void Open_Location_F(Bundle bundle,String type){

        Share_Location_F share_location_f=new Share_Location_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String message, Bundle bundle) {
                SendLocation(bundle.getDouble("lat")+"",bundle.getDouble("lng")+"");
            }
        },type);
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
        share_location_f.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Chat_F, share_location_f).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity
    }


    /**
     * Builds the long-press menu from up to six entries: Reply, Forward, Share, Copy, Delete and
     * Cancel. A non-text message loses Copy, a message that is itself a reply loses Reply, and
     * anything but video, audio, image or document loses Share.
     */
    private void delete_and_forword_Message_dialog(Chat_GetSet chat_getSet){
        int option_no=6;
        if(!chat_getSet.getType().equals("text")){
            option_no--;
        }
        if (chat_getSet.getReply_id()!=null){
            option_no--;
        }
        if(!(chat_getSet.getType().equals("video")||chat_getSet.getType().equals("audio")||chat_getSet.getType().equals("image")||
                chat_getSet.getType().equals("document"))){
            option_no--;
        }
        // The array is sized exactly by the counts above. A text message with no reply gives 6 − 0
        // − 0 − 1 = 5: Reply, Forward, Copy, Delete, Cancel. An image that is a reply gives 6 − 1
        // − 1 − 0 = 4: Forward, Share, Delete, Cancel.
        final CharSequence[] options = new CharSequence[option_no];
        int i=-1;

        if (chat_getSet.getReply_id()==null){
            options[++i] = context.getResources().getString(R.string.reply);
        }
        options[++i]=context.getResources().getString(R.string.forword_to);

        if((chat_getSet.getType().equals("video")||chat_getSet.getType().equals("audio")||chat_getSet.getType().equals("image")||
                chat_getSet.getType().equals("document"))){
            options[++i]=context.getResources().getString(R.string.share);
        }

        if(chat_getSet.getType().equals("text")){
           options[++i]=context.getResources().getString(R.string.copy);

        }
        options[++i]=context.getResources().getString(R.string.delete_this_message);
        options[++i] = context.getResources().getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogCustom);
        builder.setTitle(null);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Entries are matched by their label, not by index, because positions change with
                // the message type.
                if(options[item].equals(context.getResources().getString(R.string.reply))){
                    reply_message(chat_getSet);
                }

                if(options[item].equals(context.getResources().getString(R.string.delete_this_message))) {

                    update_message(chat_getSet);
                }
                if(options[item].equals(context.getResources().getString(R.string.forword_to))){
                    forword_message(chat_getSet);
                }
                if(options[item].equals(context.getResources().getString(R.string.share))){
                    Share_Message(chat_getSet);
                }

                if(options[item].equals(context.getResources().getString(R.string.copy))){
                  Functions.Copy_text(context,chat_getSet.getText());

                } else  if(options[item].equals(context.getResources().getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    public void  update_message(Chat_GetSet chat_getSet){
        String currentUserRef = "chat/" + senderid+"-"+Receiverid;
        String chatUserRef = "chat/" + Receiverid+"-"+senderid;
        HashMap data = new HashMap();
        data.put("text", "Delete this message");
        data.put("type","delete");
        rootref.child(currentUserRef+"/"+chat_getSet.getChat_id()).updateChildren(data);
        if(chat_getSet.getSender_id().equals(senderid))
            rootref.child(chatUserRef+"/"+chat_getSet.getChat_id()).updateChildren(data);
    }
    /**
     * Removes a message only for me after the confirm dialog answers "yes". Type "remove" in my
     * copy makes the child listener drop it, and the local list is updated at once; Get_Data skips
     * such messages on later loads.
     */
    public void Complete_delete_message(final Chat_GetSet chat_getSet){
        Functions.Show_Alert(getActivity(), "Delete Message", "Delete this message for me", new Callback() {
            @Override
            public void Responce(String resp) {
                if(resp.equals("yes")){
                    String currentUserRef = "chat/" + senderid+"-"+Receiverid;
                    rootref.child(currentUserRef+"/"+chat_getSet.getChat_id())
                            .child("type").setValue("remove");
                    mChats.remove(chat_getSet);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Opens the forward screen with the message as a serializable argument. It goes into
     * R.id.mainmenuFragment instead of R.id.Chat_F, so this chat's view is taken down while it
     * shows.
     */
    public void forword_message(Chat_GetSet chat_getSet){
        Forword_message_F forword_message_f=new Forword_message_F();
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_bottom,R.anim.out_to_top,R.anim.in_from_top,R.anim.out_from_bottom);
        Bundle args=new Bundle();
        args.putSerializable("data_object", chat_getSet);
        forword_message_f.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, forword_message_f).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity

    }
    /**
     * Shares a downloaded video, PDF or audio file through a FileProvider URI with read permission
     * granted. When the file is not on the device yet, a download is started once per chat id
     * instead, and the user shares again after it finishes. Other types do nothing here.
     */
    public void Share_Message(Chat_GetSet chat_getSet){



        if(chat_getSet.getType().equals("video")) {

            File file = new File(Functions.Get_full_file_path(chat_getSet.getReceiver_id(), chat_getSet.chat_id, "mp4"));
            if (file.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.miderel.wowchat.provider", file));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share Video using"));
            } else {
                String chatid = chat_getSet.getChat_id();
                if (MainActivity.download_pref.getString(chatid, "").equals("")) {

                    long downloadID = Functions. DownloadData_forChat(context, chat_getSet);
                    MainActivity.download_pref.edit().putString(chatid, downloadID + "").commit();
                    mAdapter.notifyDataSetChanged();
                }
            }

        }else if(chat_getSet.getType().equals("document")) {

            File file = new File(Functions.Get_full_file_path(chat_getSet.getReceiver_id(), chat_getSet.chat_id, "pdf"));
            if (file.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.miderel.wowchat.provider", file));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share Pdf using"));
            } else {
                String chatid = chat_getSet.getChat_id();
                if (MainActivity.download_pref.getString(chatid, "").equals("")) {

                    long downloadID =  Functions.DownloadData_forChat(context, chat_getSet);
                    MainActivity.download_pref.edit().putString(chatid, downloadID + "").commit();
                    mAdapter.notifyDataSetChanged();
                }
            }

        }else if(chat_getSet.getType().equals("audio")) {

            File file = new File(Functions. Get_full_file_path(chat_getSet.getReceiver_id(), chat_getSet.chat_id, "mp3"));
            if (file.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.miderel.wowchat.provider", file));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share Audio using"));
            } else {
                String chatid = chat_getSet.getChat_id();
                if ( MainActivity.download_pref.getString(chatid, "").equals("")) {

                    long downloadID = Functions.DownloadData_forChat(context, chat_getSet);
                    MainActivity.download_pref.edit().putString(chatid, downloadID + "").commit();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the reply target and shows its preview; whatever is sent next, of any type, carries it
     * as reply_id and reply_txt.
     */
    public void  reply_message(Chat_GetSet chat_getSet){
        reply_chat_getset =chat_getSet;
        view.findViewById(R.id.reply_layout).setVisibility(View.VISIBLE);

        if (chat_getSet.getType().equals("text")){
            reply_txt.setText(chat_getSet.getText());
        }else {
            reply_txt.setText(chat_getSet.getType()+" message");
        }


    }


    /**
     * Each check returns true only if the permission is already granted; otherwise it requests it
     * and returns false, and the caller skips its action. Codes: record audio 790, camera 786,
     * read storage 789, write storage 788.
     */
    public boolean check_Recordpermission() {

        if (ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 790);
        return false;

    }

    private boolean check_camrapermission(){
        if (ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 786);
        return false;
    }

    private boolean check_ReadStoragepermission(){

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // A failure while requesting is printed and then thrown again to the caller.
        try {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 789);

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        return false;
    }


    private boolean check_writeStoragepermission(){

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        try {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 788);

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        return false;
    }


    /**
     * Permission results only show a toast; the blocked action is not resumed, so the user taps
     * again. Only a camera denial gets its own message; other denials are silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 786) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();

            } else {

                // Showing the toast message
                Toast.makeText(context,
                        context.getResources().getString(R.string.camera_permission_denied),
                        Toast.LENGTH_LONG)
                        .
                                show();
            }
        }
        if (requestCode == 789) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 788) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Tap Again", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 790) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * The camera writes the full-size photo into a file made beforehand, whose path is kept in
     * imageFilePath for request code 1. If no camera app exists or the file cannot be made,
     * nothing opens.
     */
    private void openCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from the app's FileProvider, since it cannot
                // be given the raw file path.
                Uri photoURI = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's own pictures folder, named IMG_ followed by a
     * yyyyMMdd_HHmmss stamp, an underscore and a unique suffix from createTempFile, and stores its
     * path in imageFilePath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_" ;
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        imageFilePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Resolves a content URI to its MediaStore DATA file path, or returns "Not found" when there
     * is no cursor or no row. In the gallery branch, "Not found" makes ExifInterface throw, the
     * IOException is printed, and the image is not rotated.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }
        if(result==null){
            result="Not found";
        }
        return  result;

    }

    /**
     * Picks a video from the device media store; the result comes back under
     * Variables.vedio_request_code and is passed to Send_Video_File.
     */
    private void chooseVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, Variables.vedio_request_code);
    }

    /**
     * Opens the document list in R.id.Chat_F. A non-null callback bundle carries a Documents_Model
     * under "data", and its uri is sent as a PDF.
     */
    public  void choosepdf() {
        Documents_F documents_F=new Documents_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String message, Bundle bundle) {
                if(bundle!=null){
                    Documents_Model documents_model= (Documents_Model) bundle.getSerializable("data");
                    Send_Pdf_File(documents_model.uri);
                }
            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left,R.anim.in_from_left,R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Chat_F, documents_F).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so a dismissed picker sends nothing.
        if(resultCode==Activity.RESULT_OK)
        {

            if (requestCode == 1) {
                ByteArrayOutputStream baos;

                // The camera saves pixels unrotated and records the turn in EXIF, so the matrix
                // applies it: ROTATE_90 adds a 90° turn and makes a portrait shot upright. Any
                // other orientation value, flips included, leaves the image as saved.
                Matrix matrix = new Matrix();
                try {
                    ExifInterface ei = new ExifInterface(imageFilePath);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri imageUri = Uri.fromFile(new File(imageFilePath));
                InputStream imageStream = null;
                try {
                    imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);

                Bitmap rotatedBitmap = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true);
                baos = new ByteArrayOutputStream();
                // JPEG quality 20 out of 100 keeps uploads small at the cost of detail; the
                // gallery branch uses the same setting.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                UploadImage(baos);
            }
            else if (requestCode == 2) {
                ByteArrayOutputStream baos;
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                try {
                    imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap selectedImagebitmap = BitmapFactory.decodeStream(imageStream);
                String picturepath = getPath(selectedImage);
               Matrix matrix = new Matrix();

                // The gallery image's orientation is read from its file path, and only on Android
                // 7.0 and later; on older versions it is uploaded as decoded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    try {
                        ExifInterface ei = new ExifInterface(picturepath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                              matrix.postRotate(180);
                               break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                             matrix.postRotate(90);
                            break;
                          case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                Bitmap rotatedBitmap = Bitmap.createBitmap(selectedImagebitmap, 0, 0, selectedImagebitmap.getWidth(), selectedImagebitmap.getHeight(), matrix, true);
           baos  = new ByteArrayOutputStream();

                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                UploadImage(baos);
            }

            else if(requestCode == Variables.vedio_request_code){
                Uri uri = data.getData();
                Send_Video_File(uri);
            }
            else if(requestCode == Variables.pdf_request_code){
                Uri uri = data.getData();
                Send_Pdf_File(uri);
            }
            else if(requestCode == CONTACT_PICK_CODE){
                Uri contactUri = data.getData();
                Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); // contact ID
                    String has_phone = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ));
                    if ( Integer.valueOf(has_phone) == 1 ){
                        // You know it has a number so now query it like this
                        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);
                        if (phones.moveToNext()) {
                            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String name_ = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            SendContact(name_+"   <u><b>"+number+"</b></u>");
                        }

                    }
                }

            }

        }


    }
    /**
     * Hands a PDF to Chat_Send_file_Service with everything it needs to build the message itself:
     * the URI as a string, the type, both users' ids, names and pictures, and the token. Only one
     * upload runs at a time; while the service is running, a toast asks the user to wait and
     * nothing is queued.
     */
    public void Send_Pdf_File(Uri uri_main){
        Chat_Send_file_Service mYourService =new Chat_Send_file_Service();
        if(!(Functions.isMyServiceRunning(context,mYourService.getClass()))){
            Intent mServiceIntent = new Intent(context.getApplicationContext(), mYourService.getClass());
            mServiceIntent.setAction("startservice");
            mServiceIntent.putExtra("uri",uri_main+"");
            mServiceIntent.putExtra("type","pdf");
            mServiceIntent.putExtra("sender_id",senderid);
            mServiceIntent.putExtra("sender_name",Variables.user_name);
            mServiceIntent.putExtra("sender_pic",Variables.user_pic);
            mServiceIntent.putExtra("receiver_id",Receiverid);
            mServiceIntent.putExtra("receiver_name",Receiver_name);
            mServiceIntent.putExtra("receiver_pic",Receiver_pic);
            mServiceIntent.putExtra("token",token);
            context.startService(mServiceIntent);
        }else{
            Toast.makeText(context, "Please wait video already in uploading progress", Toast.LENGTH_LONG).show();

        }

    }




    /**
     * Same hand-off as Send_Pdf_File with type "video"; the same one-upload-at-a-time check
     * applies.
     */
    public void Send_Video_File(Uri uri_main){
        Chat_Send_file_Service mYourService =new Chat_Send_file_Service();
        if(!(Functions.isMyServiceRunning(context,mYourService.getClass()))){

            Intent mServiceIntent = new Intent(context.getApplicationContext(), mYourService.getClass());
            mServiceIntent.setAction("startservice");
            mServiceIntent.putExtra("uri",uri_main+"");
            mServiceIntent.putExtra("type","video");
            mServiceIntent.putExtra("sender_id",senderid);
            mServiceIntent.putExtra("sender_name",Variables.user_name);
            mServiceIntent.putExtra("sender_pic",Variables.user_pic);
            mServiceIntent.putExtra("receiver_id",Receiverid);
            mServiceIntent.putExtra("receiver_name",Receiver_name);
            mServiceIntent.putExtra("receiver_pic",Receiver_pic);
            mServiceIntent.putExtra("token",token);
            context.startService(mServiceIntent);
        }else{
            Toast.makeText(context, "Please wait video already in uploading progress", Toast.LENGTH_LONG).show();
        }

    }










    /**
     * Writes or removes the typing marker. The same map, with me as sender_id, is written under
     * both <me>-<them> and <them>-<me>, the second write only after the first succeeds. Removal
     * deletes both keys in the same order.
     */
    public void SendTypingIndicator(boolean isTyping){
        if(isTyping){
            HashMap message_user_map = new HashMap();
            message_user_map.put("receiver_id", Receiverid);
            message_user_map.put("sender_id",senderid);

            send_typing_indication =  FirebaseDatabase.getInstance().getReference().child("typing_indicator");
            send_typing_indication.child(senderid+"-"+Receiverid).setValue(message_user_map)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            send_typing_indication.child(Receiverid+"-"+senderid).setValue(message_user_map)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                        }
                                    });
                        }
                    });
        }else {
            send_typing_indication =  FirebaseDatabase.getInstance().getReference().child("typing_indicator");
            send_typing_indication.child(senderid+"-"+Receiverid).removeValue()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            send_typing_indication.child(Receiverid+"-"+senderid).removeValue()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                        }
                                    });

                        }
                    });

        }

    }



    public void ReceivetypeIndication(){

        typing_indicator_layout =  view.findViewById(R.id.typeindicator);
        receive_typing_indication =  FirebaseDatabase.getInstance().getReference().child("typing_indicator");
        // Listens to the whole typing_indicator node until onDestroyView. The indicator shows only
        // when the key from them to me exists and its sender_id is the receiver.
        typing_listener = receive_typing_indication.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.child(Receiverid+"-"+senderid).exists()){

                    String sender_id = String.valueOf(dataSnapshot.child(Receiverid+"-"+senderid).child("sender_id").getValue());

                    if(sender_id.equals(Receiverid)){
                        typing_indicator_layout.setVisibility(View.VISIBLE);
                    }

                }else {
                    typing_indicator_layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Tick interval of the audio seek bar ticker, in milliseconds.
     */
    private int onesecond=1000;
    /**
     * Playback stops whenever the fragment stops being visible, which also clears playing_id for
     * the rows.
     */
    @Override
    public void onStop() {
        super.onStop();
        Stop_playing();
    }

    /**
     * Undoes the shared state this screen set: ADJUST_PAN input mode, the open-chat marker, the
     * upload marker, the static player and both typing keys.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Variables.Opened_Chat_id="null";
        uploading_image_id="none";
        Stop_playing();
        SendTypingIndicator(false);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every listener added in Get_Data and its helpers, and the typing listener, is removed
        // here: each new view (after "Forward to" and Back) adds its own. Any new listener needs a
        // matching removal.
        query_getchat.removeEventListener(eventListener);
        // Removes the value listener from the root reference used by Get_Data.
        mchatRef_reteriving.removeEventListener(valueEventListener);
        Remove_IS_i_block_block_Listener();
        Remove_IS_other_block_me_Listener();
        Remove_last_seen_Listener();
        receive_typing_indication.removeEventListener(typing_listener);
        // The download receiver is registered in onCreateView, so it goes with the view too.
        context.unregisterReceiver(downloadReceiver);
    }

    /**
     * Does not check which download finished; any completion refreshes every row so the media
     * states can be redrawn.
     */
    private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Shows an image message full screen in R.id.Chat_F, passing its URL and chat id as arguments.
     */
    public void OpenfullsizeImage(Chat_GetSet chat_getSet){
        See_Full_Image_F see_full_image_f=new See_Full_Image_F();
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
        Bundle bundle=new Bundle();
        bundle.putSerializable("image_url",chat_getSet.getPic_url());
        bundle.putSerializable("chat_id",chat_getSet.getChat_id());
        see_full_image_f.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Chat_F, see_full_image_f).commit(); // fragmnet container id in first parameter is the  container(Main layout id) of Activity
    }

/**
 * Request codes for the contact permission request and for the contact picker result in
 * onActivityResult.
 */
private static final int CONTACT_PERMISSION_CODE=791;
    private static final int CONTACT_PICK_CODE=792;

  /**
   * With contact permission the system contact picker opens under CONTACT_PICK_CODE. Without it a
   * request with code 791 is made and the picker does not open, so the user taps again.
   */
  public void Check_Contact_Read_Permision(){
        if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED){
            Intent intent=new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent,CONTACT_PICK_CODE);
        }else{
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},CONTACT_PERMISSION_CODE);

        }
    }

    /**
     * One-time read of the receiver's profile. Values found there replace Receiver_name and
     * Receiver_pic, and a missing child becomes the string "null" through concatenation.
     */
    public void Get_Receiver_Data(){
        rootref.child("Users").child(Receiverid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    Receiver_name=dataSnapshot.child("username").getValue()+"";
                    Receiver_pic=dataSnapshot.child("picture").getValue()+"";
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    ValueEventListener last_seen_listener;

    /**
     * Tapping the local-time badge toggles it: a visible text slides out to the right, a hidden
     * one slides in from the right.
     */
    public void init_localtime(){
        localtime_layout = view.findViewById(R.id.local_time_layout);
        local_time_txt=view.findViewById(R.id.local_time_txt);

        localtime_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(local_time_txt.getVisibility()==View.VISIBLE){
                    slide_Local_time_Right();
                }else {
                    slide_Local_time_Left();
                }

            }
        });
    }
    /**
     * Slides the badge in from an offset of the view width minus 44 dp. With a 1080 px wide view
     * and 3 px per dp, it starts 1080 − 132 = 948 px to the right and moves to 0 over 700 ms.
     */
    public void slide_Local_time_Left()  {
        local_time_txt.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(view.getWidth()- Functions.convertDpToPx(context,44), 0, 0, 0);
        animation.setDuration(700);
        localtime_layout.startAnimation(animation);
    }
    public void slide_Local_time_Right(){
        Log.d(Variables.tag, view.getWidth()+"");
        Log.d(Variables.tag, Functions.convertDpToPx(context,44)+"");
        Log.d(Variables.tag, localtime_layout.getWidth()+"");
        Log.d(Variables.tag, (view.getWidth()- Functions.convertDpToPx(context,44))+"");

        // Slides by the same offset in the other direction and hides the text only when the
        // animation ends, so the text stays visible while it moves.
        TranslateAnimation animation = new TranslateAnimation(0, view.getWidth()- Functions.convertDpToPx(context,44), 0, 0);
        animation.setDuration(700);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                local_time_txt.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        localtime_layout.startAnimation(animation);

    }
    /**
     * Keeps the header in step with the receiver's Users node for as long as the view exists. Last
     * seen shows only when lastSeenEnable is the string "true": "online" becomes the localized
     * online label, and any other value is shown as a date made relative to today or yesterday.
     */
    public void Last_seen_listener(){
        last_seen_listener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(Variables.tag,dataSnapshot.toString());

                if(dataSnapshot.hasChild("lastSeenEnable")){
                    if (dataSnapshot.child("lastSeenEnable").getValue().equals("true")){
                        if(dataSnapshot.hasChild("online")){
                            lastseen_txt.setVisibility(View.VISIBLE);
                            if (dataSnapshot.child("online").getValue().equals("online")){
                                lastseen_txt.setText(context.getResources().getString(R.string.online));
                            }else {
                                String  lastseen = dataSnapshot.child("online").getValue().toString();
                                lastseen_txt.setText(Functions.ChangeDate_to_today_or_yesterday(context,lastseen));
                            }
                        }
                    }else {
                        lastseen_txt.setVisibility(View.GONE);
                    }
            }
                // The battery value is shown with a percent sign, for example 57 becomes "57%";
                // the row is hidden when the node has no Battery child.
                if(dataSnapshot.hasChild("Battery")){
                    view.findViewById(R.id.battery_layout).setVisibility(View.VISIBLE);
                    battery_txt.setText(dataSnapshot.child("Battery").getValue().toString()+"%");
                }else {
                    view.findViewById(R.id.battery_layout).setVisibility(View.GONE);
                }


                // Local time is hidden when localTimeEnable is "false" or no timeZone is stored.
                // Otherwise the time is worked out in the receiver's time zone at the moment data
                // arrives, so it changes only when the node changes.
                if(dataSnapshot.hasChild("localTimeEnable")&&dataSnapshot.child("localTimeEnable").getValue().toString().equals("false")){
                    localtime_layout.setVisibility(View.GONE);
                }else {
                    if(dataSnapshot.hasChild("timeZone")){
                        localtime_layout.setVisibility(View.VISIBLE);
                        Calendar cal = Calendar.getInstance();
                        String date= Functions.get_date_withformat_withtimezone(cal,dataSnapshot.child("timeZone").getValue().toString());
                        local_time_txt.setText(date);

                    }else {
                        localtime_layout.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        rootref.child("Users").child(Receiverid).addValueEventListener(last_seen_listener);

    }

    public void Remove_last_seen_Listener(){
        rootref.child("Users").child(Receiverid).removeEventListener(last_seen_listener);
    }

    /**
     * The popup and the block flag used by the menu. is_user_block follows the
     * BlockUsers/<me>/<them> entry through its listener, so the menu shows Unblock or Block to
     * match.
     */
    PopupWindow popup;
    boolean is_user_block=false;
    private void displayMenuWindow(View button) {
        popup = new PopupWindow(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_chat_menu_option, null);
        TextView block_btn = view.findViewById(R.id.block_btn);
        if (is_user_block){
            block_btn.setText(context.getResources().getString(R.string.unblock));
        }else {
            block_btn.setText(context.getResources().getString(R.string.block));
        }
        popup.setContentView(view);
        block_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (is_user_block){
                    UnBlock_user();
                }else {
                    Block_user();
                }
            }
        });
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup opens to the right of the menu button, shifted down by the button height minus
        // 60 dp.
        int offsetX = button.getWidth();
        int offsetY = button.getHeight()- Functions.convertDpToPx(context,60);
        popup.showAsDropDown(button, offsetX, offsetY);
    }
    /**
     * Listener on BlockUsers/<them>/<me>; when that entry exists the receiver has blocked me and
     * the whole input area is hidden.
     */
    ValueEventListener IS_other_block_me_listener;

    public void IS_other_block_me_Listener(){
        IS_other_block_me_listener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    view.findViewById(R.id.writechatlayout).setVisibility(View.GONE);
                }else {
                    view.findViewById(R.id.writechatlayout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        rootref.child("BlockUsers").child(Receiverid).child(senderid).addValueEventListener(IS_other_block_me_listener);
    }
    public void Remove_IS_other_block_me_Listener(){
        if (IS_other_block_me_listener!=null){
            rootref.child("BlockUsers").child(Receiverid).child(senderid).removeEventListener(IS_other_block_me_listener);
        }
    }

    /**
     * Listener on BlockUsers/<me>/<them>; it only keeps is_user_block in step and changes no
     * views.
     */
    ValueEventListener i_block_other_listener;
    public void IS_i_block_other_Listener(){
        i_block_other_listener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
              if(dataSnapshot.exists()){
                  is_user_block=true;
              }else {
                  is_user_block=false;
              }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        rootref.child("BlockUsers").child(senderid).child(Receiverid).addValueEventListener(i_block_other_listener);
    }
    public void Remove_IS_i_block_block_Listener(){
        if (i_block_other_listener!=null){
            rootref.child("BlockUsers").child(senderid).child(Receiverid).removeEventListener(i_block_other_listener);
        }
    }

/**
 * Blocks the receiver by writing their id, name and picture under BlockUsers/<me>/<them>. The
 * listener above then flips is_user_block; on the receiver's side, the same entry hides the input
 * area.
 */
public void Block_user(){
        Map map=new HashMap<String,Object>();
        map.put("id",Receiverid);
        map.put("name",Receiver_name);
        map.put("pic",Receiver_pic);
      rootref.child("BlockUsers").child(senderid).child(Receiverid).setValue(map);
      Toast.makeText(context, context.getResources().getString(R.string.user_blocked), Toast.LENGTH_SHORT).show();


}
    /**
     * Unblocks by deleting that entry, which sets is_user_block back to false through the
     * listener.
     */
    public void UnBlock_user(){
        rootref.child("BlockUsers").child(senderid).child(Receiverid).removeValue();
        Toast.makeText(context, context.getResources().getString(R.string.user_unBlocked), Toast.LENGTH_SHORT).show();


    }

}
