/*
 * Shows one group's chat and sends messages to it through the Firebase Realtime Database, under
 * the Groups node keyed by the group id from the arguments. GetData attaches a child listener for
 * the last 25 messages and a value listener for the empty-state text. The scroll listener prepends
 * older pages when the user drags to the top. Text, image, GIF, location and contact messages are
 * written as flat maps keyed by a push id, and each completed write then calls Update_inbox and
 * SendPushNotification. Videos and PDFs go to Group_Send_file_Service, and voice notes go to
 * SendAudio_GroupChat. The pending reply in reply_chat_getset is read and cleared by whichever
 * send runs next, and the two panel flags decide what Back, the send button and the keyboard
 * listener do.
 */
package com.miderel.wowchat.Chat.Group;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.miderel.wowchat.Chat.Group.Audio.SendAudio_GroupChat;
import com.miderel.wowchat.Chat.Location.Share_Location_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Gif_Adapter;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Play_Video_F;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Groups.GroupDetail.Group_Detail_F;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.miderel.wowchat.See_Full_Image_F;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.facebook.drawee.view.SimpleDraweeView;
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
import java.util.Locale;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every attach button, the sticker and GIF tabs and the reply close button are routed to the
 * onClick switch below. onBackPressed is consulted by the RootFragment machinery before the
 * fragment is popped.
 */
public class Group_Chat_F extends RootFragment implements View.OnClickListener {

    View view;
    Context context;
    EditText message;
    ImageView sendbtn;
    RecyclerView chat_list;
    DatabaseReference rootref;
    ProgressBar progressBar;
    /**
     * Group key from the arguments. It names the child under Groups that every read and write
     * targets, and it is the group_id of each record, the Inbox child and the notification's
     * groupId.
     */
    public String id;

    ArrayList<Group_Chat_GetSet> chat_arraylist;
    Group_Chat_Adapter adapter;
    /**
     * Handed to the adapter by reference; nothing in this class fills it.
     */
    HashMap<String, Map> userdata_map = new HashMap<>();
    public String name, pic;
    RecordButton mic_btn;
    TextView reply_txt;
    ImageButton cross_reply_btn;
    /**
     * Message the next send will quote, or null for no reply. Each send path copies its chat_id
     * into reply_id and a preview into reply_txt. It then nulls this field, clears the reply text
     * and hides reply_layout, so a reply applies to exactly one outgoing message.
     */
    Group_Chat_GetSet reply_chat_getset;
    SendAudio_GroupChat sendAudio;
    /**
     * Root node for all group messages. Its value is the same as the literal "GroupChat" that
     * SendGif, SendLocation and SendContact use.
     */
    public static String Groups = "GroupChat";
    Fragment_Callback fragment_callback;
    RelativeLayout group_detail_layout;
    /**
     * Absolute path of the camera's output file. createImageFile sets it, and the request-code-1
     * result reads it back to find the photo.
     */
    String imageFilePath;
    /**
     * Static, so at most one voice note plays across all instances. Stop_playing resets, releases
     * and nulls it.
     */
    public static MediaPlayer mediaplayer;
    /**
     * chat_id of the voice note now playing, or "none". The audio click handler compares against
     * it to toggle between stop and play.
     */
    public static String playing_id = "none";
    /**
     * The callback is told "leave" or "delete" when the group detail screen reports either one, so
     * the opener can react before this screen is popped.
     */
    public Group_Chat_F(Fragment_Callback fragment_callback) {
        this.fragment_callback =fragment_callback;
    }

    /**
     * Leaves fragment_callback null, so the detail callback checks it before use.
     */
    public Group_Chat_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_group_chat, container, false);
        context = getContext();
        // ADJUST_RESIZE lets the keyboard shrink the layout so the input bar stays visible.
        // Show_gif_layout switches to ADJUST_NOTHING and Hide_bottom_layout switches back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });
        RelativeLayout relativeLayout=view.findViewById(R.id.chat_layout);
        // A stored value of 0 means no wallpaper was chosen. Any other int is used as a colour for
        // the chat background.
        if(Variables.sharedPreferences.getInt(Variables.u_selected_wallpaper,0)!=0){
            relativeLayout.setBackgroundColor(Variables.sharedPreferences.getInt(Variables.u_selected_wallpaper,Color.LTGRAY));
        }

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Any finished system download refreshes the list so rows whose file has just arrived
        // redraw. onDestroyView unregisters this receiver.
        context.registerReceiver(downloadReceiver, intentFilter);

        rootref = FirebaseDatabase.getInstance().getReference();
        message = view.findViewById(R.id.msgedittext);
        sendbtn = view.findViewById(R.id.sendbtn);
        mic_btn = view.findViewById(R.id.mic_btn);
        reply_txt = view.findViewById(R.id.reply_txt);
        cross_reply_btn = view.findViewById(R.id.cross_reply_btn);
        cross_reply_btn.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
            name = bundle.getString("name");
            pic = bundle.getString("picture");
            // Records which group chat is open; onDetach and onDestroy reset it to an empty
            // string.
            Variables.Opened_Chat_id = id;

            TextView group_name = view.findViewById(R.id.group_name);
            SimpleDraweeView group_image = view.findViewById(R.id.group_image);
            group_name.setText(name);
            // A null or empty picture leaves the drawee's default image in place.
            if (pic != null && !pic.equals("")) {
                group_image.setImageURI(Uri.parse(pic));
            }
            group_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Group_Detail_F group_detail_f = new Group_Detail_F(new Fragment_Callback() {
                        @Override
                        public void Fragment_callback(String callback, Bundle bundle) {
                            // Only "leave" and "delete" act. Both forward the event to the opener
                            // and then press Back so the user doesn't stay in a group they left or
                            // that no longer exists.
                            if (callback.equals("leave") || callback.equals("delete")) {
                                if (fragment_callback != null) {
                                    fragment_callback.Fragment_callback(callback, null);
                                }
                                getActivity().onBackPressed();
                            }
                        }
                    });
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
                    // The detail screen gets this chat's own arguments (id, name, picture); type
                    // and data have already been removed from them above.
                    group_detail_f.setArguments(bundle);
                    fragmentTransaction.addToBackStack(null);
                    // Placed in group_chat_layout, the container onBackPressed checks to tell
                    // whether a screen covers the chat.
                    fragmentTransaction.replace(R.id.group_chat_layout, group_detail_f).commit();
                }
            });
            group_detail_layout = view.findViewById(R.id.group_detail_layout);
            // swallows clicks so they don't reach the chat underneath
            group_detail_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Acted on once: the view is made again after "Forward to" and Back.
            String type = bundle.getString("type");
            String data = bundle.getString("data");
            bundle.remove("type");
            bundle.remove("data");

            // The TextWatcher is not attached yet at this point, so the send and mic buttons are
            // switched by hand to match the prefilled text. The text is only placed in the box;
            // the user still has to tap send.
            if (type != null && type.equals("text")) {
                if (data != null) {
                    message.setText(data);
                    sendbtn.setVisibility(View.VISIBLE);
                    mic_btn.setVisibility(View.GONE);
                }
            } else if (type != null && type.equals("image")) {
                try {
                    Uri uri = Uri.parse(data);
                    // The picked content is read fully into memory now through the content
                    // resolver. The upload itself runs on the main thread 700 ms later.
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);

                    ByteArrayOutputStream byteArrayOutputStream = Functions.getByteArrayOutputStream(inputStream);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UploadImage(byteArrayOutputStream);
                        }
                    }, 700);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (type != null && type.equals("pdf")) {
                // PDF and video share the same delayed hand-off. Each reaches
                // Group_Send_file_Service with the URI as a string, so only one upload can run at
                // a time.
                Uri uri = Uri.parse(data);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Send_Pdf_File(uri);
                    }
                }, 700);
            } else if (type != null && type.equals("video")) {
                Uri uri = Uri.parse(data);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Send_Video_File(uri);
                    }
                }, 700);
            }
        }

        message.requestFocus();

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text in the box shows the send button. An empty box shows the record button, so
                // only one of the two is visible at any moment.
                if (charSequence.length() > 0) {
                    sendbtn.setVisibility(View.VISIBLE);
                    mic_btn.setVisibility(View.GONE);
                } else {
                    sendbtn.setVisibility(View.GONE);
                    mic_btn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        progressBar = view.findViewById(R.id.progress_loader);
        sendbtn = view.findViewById(R.id.sendbtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    if (gif_layout.getVisibility() == View.VISIBLE) {
                        searchGif(message.getText().toString());
                    } else {
                        SendMessage(message.getText().toString());
                        message.setText(null);
                    }

                }
            }
        });

        // Must run after the arguments are read, because id, name and pic are passed here by
        // value. The recorder also shares this message box and database root.
        sendAudio = new SendAudio_GroupChat(context, message, rootref, id, name, pic);

        RecordView recordView = view.findViewById(R.id.record_view);
        // Linking the button to the RecordView lets a press-and-hold drive the onStart, onCancel,
        // onFinish and onLessThanSecond callbacks below.
        mic_btn.setRecordView(recordView);

        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                // The text row is hidden before the permission checks. Each of the other three
                // callbacks makes it visible again, whether or not recording actually began.
                view.findViewById(R.id.edit_layout).setVisibility(View.GONE);
                // Recording starts only if both the microphone and write-storage permissions are
                // already granted. A missing one triggers a request, and the user has to hold
                // again after granting.
                if (check_Recordpermission()) {
                    if (check_writeStoragepermission()) {
                        view.findViewById(R.id.uploadimagebtn).setVisibility(View.GONE);
                        // The pending reply is handed to the recorder at start, so the voice note
                        // carries it. onFinish then clears the reply locally.
                        sendAudio.startRecording(reply_chat_getset);
                    }
                }
            }

            @Override
            public void onCancel() {
                // A cancel stops only the timer and sends nothing.
                sendAudio.stop_timer_without_recoder();
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(long recordTime) {
                // stopRecording sends the clip. The reply and its bar are cleared here because the
                // recorder already took reply_chat_getset in onStart.
                sendAudio.stopRecording();
                reply_chat_getset = null;
                reply_txt.setText(null);
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLessThanSecond() {
                sendAudio.stop_timer_without_recoder();
                view.findViewById(R.id.uploadimagebtn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            }
        });

        mic_btn.setListenForRecord(true);
        // With short clips disallowed, a release under one second goes to onLessThanSecond, which
        // only stops the timer, so nothing is sent.
        recordView.setLessThanSecondAllowed(false);

        gif_layout = view.findViewById(R.id.gif_layout);

        // With the sticker or GIF panel open, the send button runs a Giphy search on the typed
        // words instead of sending them. Otherwise the text is sent and the box is cleared.
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    if (is_gif_layout_open) {
                        Functions.hideSoftKeyboard(getActivity());
                        searchGif(message.getText().toString());
                    } else {
                        SendMessage(message.getText().toString());
                        message.setText(null);
                    }
                }
            }
        });
        view.findViewById(R.id.uploadimagebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the attachment panel. Opening it also closes the GIF panel, because
                // Show_send_layout sets is_gif_layout_open to false.
                if (!is_send_layout_open) {
                    Show_send_layout();
                } else {
                    Hide_bottom_layout();
                }
            }
        });
        upload_stiker_btn = view.findViewById(R.id.upload_stiker_btn);
        upload_stiker_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!is_gif_layout_open) {
                    // Opening the panel always starts on the sticker tab, matching the colours
                    // Show_gif_layout sets on the tabs.
                    mediaType = MediaType.sticker;
                    Show_gif_layout();
                    GetGipy();
                } else {
                    Hide_bottom_layout();
                }
            }
        });

        chat_arraylist = new ArrayList<>();
        chat_list = view.findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Messages are appended in time order and each onChildAdded scrolls to the last index, so
        // the newest message ends up at the bottom.
        layoutManager.setStackFromEnd(false);
        chat_list.setLayoutManager(layoutManager);
        OverScrollDecoratorHelper.setUpOverScroll(chat_list, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // Taps on the quoted reply jump to the original message. Taps on media either open a file
        // already saved on disk or start a single download for it.
        adapter = new Group_Chat_Adapter(context, Variables.user_id, chat_arraylist, userdata_map, new Group_Chat_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Group_Chat_GetSet item, View view) {
                if (view.getId() == R.id.reply_txt) {
                    // Searches from the newest loaded message backwards. A reply whose original is
                    // older than the loaded window is not found, and the list stays where it is.
                    for (int a = chat_arraylist.size() - 1; a >= 0; a--) {
                        if (chat_arraylist.get(a).getChat_id().equals(item.getReply_id())) {
                            chat_list.scrollToPosition(a);
                            break;
                        }
                    }
                } else {
                    // Only URLs containing "http" count as uploaded media. Messages still
                    // uploading do not react to taps.
                    if (item.getType().equals("image") && item.getPic_url().contains("http")) {
                        OpenfullsizeImage(item);
                    } else if (item.getType().equals("video") && item.getPic_url().contains("http")) {
                        File file = new File(Functions.Get_full_file_path(item.getGroup_id(), item.getChat_id(), "mp4"));
                        if (file.exists()) {
                            OpenVideo(file.getAbsolutePath());
                        } else {
                            // download_pref maps chat_id to the DownloadManager id. An empty
                            // string means no download has been started, so repeated taps queue
                            // only one download. The adapter is refreshed so the row can show the
                            // pending state.
                            if (MainActivity.download_pref.getString(item.getChat_id(), "").equals("")) {
                                long downloadID = Functions.DownloadData_Group(context, item);
                                MainActivity.download_pref.edit().putString(item.getChat_id(), "" + downloadID).commit();

                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (item.getType().equals("document") && item.getPic_url().contains("http")) {
                        // PDFs are opened through a FileProvider content URI under packageName +
                        // ".provider", so the viewer app can read a file in this app's storage.
                        File file = new File(Functions.Get_full_file_path(item.getGroup_id(), item.getChat_id(), "pdf"));
                        if (file.exists()) {
                            Uri path = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", file);
                            OpenPdf(path);
                        } else {
                            if (MainActivity.download_pref.getString(item.getChat_id(), "").equals("")) {
                                long downloadID = Functions.DownloadData_Group(context, item);
                                MainActivity.download_pref.edit().putString(item.getChat_id(), "" + downloadID).commit();

                                adapter.notifyDataSetChanged();
                            }
                        }

                    }else if (item.getType().equals("audio") && item.getPic_url().contains("http")) {

                            File file = new File(Functions.Get_full_file_path(item.getGroup_id(), item.getChat_id(), "mp3"));
                            if (file.exists()) {
                                // Tapping the voice note that is playing stops it. Tapping any
                                // other downloaded one switches to it, because Play_audio stops
                                // the current player first.
                                if(playing_id.equals(item.chat_id)){
                                    Stop_playing();
                                }else{
                                    Play_audio(item);
                                }
                            } else {
                                // Besides needing an "http" URL, a pic_url of "none" never starts
                                // a download.
                                if (MainActivity.download_pref.getString(item.getChat_id(), "").equals("") && !item.getPic_url().equals("none")) {
                                    long downloadID = Functions.DownloadData_Group(context, item);
                                    MainActivity.download_pref.edit().putString(item.getChat_id(), "" + downloadID).commit();
                                    adapter.notifyDataSetChanged();
                                }

                            }
                    }else if (item.getType().equals("location")  && item.getLat()!=null && !item.getLat().equals("null") && item.getLng()!=null  && !item.getLng().equals("null")) {
                        // Rows whose lat or lng is null or the text "null" are ignored. Otherwise
                        // the map opens in "watch" mode showing that position.
                        Bundle bundle = new Bundle();
                        bundle.putString("lat", item.getLat());
                        bundle.putString("lng", item.getLng());
                            Open_Location_F(bundle,"watch");
                    }
                }

            }
        }, new Group_Chat_Adapter.OnLongClickListener() {
            @Override
            public void onLongclick(Group_Chat_GetSet item, View view) {
                // Long presses on text, image and audio bubbles all open the same options dialog.
                // Other views do nothing.
                if (view.getId() == R.id.msgtxt) {
                    delete_and_forword_Message_dialog(item);
                } else if (view.getId() == R.id.chatimage) {
                    delete_and_forword_Message_dialog(item);
                }else if (view.getId() == R.id.audio_bubble) {
                    delete_and_forword_Message_dialog(item);
                }
            }
        });
        chat_list.setAdapter(adapter);
        chat_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set only by a real finger drag, so programmatic scrolls such as scrollToPosition
            // never trigger a page load. It is cleared when a load starts, which allows one
            // request per drag.
            boolean userScrolled;
            int scrollOutitems;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOutitems = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Paging needs the first item fully in view and more than 9 loaded messages. A
                // chat with 9 or fewer has nothing older to fetch.
                if (userScrolled && (scrollOutitems == 0) && chat_arraylist.size() > 9) {
                    userScrolled = false;
                    // Push ids sort by creation time, so ordering by chat_id and ending at the
                    // oldest loaded id gives the 20 messages up to and including that one.
                    rootref.child(Groups).child(id).orderByChild("chat_id").endAt(chat_arraylist.get(0).getChat_id()).limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            ArrayList<Group_Chat_GetSet> list = new ArrayList<>();
                            for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                Group_Chat_GetSet itemmodel = snapshot1.getValue(Group_Chat_GetSet.class);
                                list.add(itemmodel);
                            }
                            // The last result is the message already at the top (endAt is
                            // inclusive), so it is skipped. The rest are inserted at index 0 from
                            // newest to oldest, which keeps them in order. For example, 20 results
                            // prepend 19 messages and move the old first message to index 19.
                            for (int a = list.size() - 2; a >= 0; a--) {
                                chat_arraylist.add(0, list.get(a));
                            }
                            adapter.notifyDataSetChanged();
                            // For a page of 9 or more, scrolling to list.size() puts the view just
                            // past the old first message, near where the user was reading. A
                            // shorter page, meaning the start of the chat, leaves the list at the
                            // top.
                            if (list.size() > 8) {
                                chat_list.scrollToPosition(list.size());
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        });

        // Called once per created view. onDestroyView removes the two listeners it adds.
        GetData();
        // Tied to this view's lifecycle, so the listener goes with the view.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(), getViewLifecycleOwner(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            // Typing while the attachment panel is open closes it so it doesn't
                            // sit under the keyboard. The GIF panel is left open because its
                            // search uses this same text box.
                            if (gif_layout.getVisibility() == View.GONE) {
                                Hide_bottom_layout();
                            }
                        }
                    }
                });

        return view;
    }

    Gif_Adapter gif_adapter;
    boolean is_send_layout_open = false;
    boolean is_gif_layout_open = false;
    RelativeLayout gif_layout;
    TextView gif_btn;
    TextView sticker_btn;
    ImageButton upload_stiker_btn;
    final ArrayList<String> url_list = new ArrayList<>();
    RecyclerView gips_list;
    GPHApi client = new GPHApiClient(Variables.gif_api_key1);
    MediaType mediaType;

    /**
     * The attachment panel takes the keyboard's place. The keyboard is hidden and
     * send_option_layout is set to the saved keyboard height, so the chat above keeps the same
     * size.
     */
    public void Show_send_layout() {
        Functions.hideSoftKeyboard(getActivity());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        is_send_layout_open = true;
        is_gif_layout_open = false;
        view.findViewById(R.id.chat_option_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.gif_layout).setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout relativeLayout = view.findViewById(R.id.send_option_layout);
        // Pixel height saved elsewhere in preferences; 250 is used if none is stored.
        int keyboardHeight = Variables.sharedPreferences.getInt(Variables.keyboard_height, 250);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, keyboardHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relativeLayout.setLayoutParams(layoutParams);

        message.setHint(context.getResources().getString(R.string.type_your_message_here));
        // Clearing the text also flips the buttons back to the mic through the TextWatcher.
        message.setText(null);
        sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send));

        // The click listeners are set again on each opening. Setting the same listener again has
        // no extra effect.
        view.findViewById(R.id.camera_btn).setOnClickListener(this);
        view.findViewById(R.id.gallery_btn).setOnClickListener(this);
        view.findViewById(R.id.document_btn).setOnClickListener(this);
        view.findViewById(R.id.location_btn).setOnClickListener(this);
        view.findViewById(R.id.video_btn).setOnClickListener(this);
        view.findViewById(R.id.contact_btn).setOnClickListener(this);


    }

    public void Show_gif_layout() {

        // ADJUST_NOTHING makes the keyboard, opened for a search, cover the panel instead of
        // resizing the window. The panel then keeps its height under the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        message.setHint(context.getResources().getString(R.string.search_sticker));
        message.setText(null);
        sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
        Functions.hideSoftKeyboard(getActivity());
        is_send_layout_open = false;
        is_gif_layout_open = true;
        view.findViewById(R.id.chat_option_layout).setVisibility(View.GONE);
        view.findViewById(R.id.gif_layout).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout relativeLayout = view.findViewById(R.id.send_option_layout);
        int keyboardHeight = Variables.sharedPreferences.getInt(Variables.keyboard_height, 250);

        // 150 px taller than the attachment panel. With the default 250 this gives 400, leaving
        // room for the tab row above the grid.
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, keyboardHeight + 150);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relativeLayout.setLayoutParams(layoutParams);


        sticker_btn = view.findViewById(R.id.sticker_btn);
        sticker_btn.setOnClickListener(this);
        gif_btn = view.findViewById(R.id.gif_btn);
        gif_btn.setOnClickListener(this);
        sticker_btn.setTextColor(context.getResources().getColor(R.color.green_color));
        gif_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
    }

    public void Hide_bottom_layout() {
        // A zero height collapses whichever panel was open. Restoring ADJUST_RESIZE lets the
        // keyboard push the input bar up again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout relativeLayout = view.findViewById(R.id.send_option_layout);
        int keyboardHeight = 0;
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, keyboardHeight);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relativeLayout.setLayoutParams(layoutParams);
        view.findViewById(R.id.chat_option_layout).setVisibility(View.GONE);
        view.findViewById(R.id.gif_layout).setVisibility(View.GONE);
        message.setHint(context.getResources().getString(R.string.type_your_message_here));
        // Clears any search words so they are not sent as a message once the panel is closed.
        message.setText(null);
        sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send));
        is_send_layout_open = false;
        is_gif_layout_open = false;
    }

    @Override
    public boolean onBackPressed() {
        // While a bottom panel is open and no screen is over the chat, Back only closes the panel
        // and the fragment stays.
        if ((is_send_layout_open || is_gif_layout_open) && getActivity().getSupportFragmentManager().findFragmentById(R.id.group_chat_layout) == null) {
            Hide_bottom_layout();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each media button checks its permission first. If the permission is missing, the request
        // is made and nothing opens; onRequestPermissionsResult then asks the user to tap again.
        switch (view.getId()) {
            case R.id.camera_btn:
                if (check_camrapermission()) {
                    openCameraIntent();
                }
                break;
            case R.id.gallery_btn:
                if (check_ReadStoragepermission()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 2 is the gallery branch in onActivityResult.
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.document_btn:
                if (check_ReadStoragepermission()) {
                    choosepdf();
                }
                break;
            case R.id.video_btn:
                if (check_ReadStoragepermission()) {
                    chooseVideo();
                }
                break;
            case R.id.location_btn:
                // A null bundle opens the picker in "send" mode; its callback posts the chosen
                // point through SendLocation.
                Open_Location_F(null,"send");
                break;
            case R.id.contact_btn:
                Check_Contact_Read_Permision();
                break;
            // The sticker tab goes through Show_gif_layout again, so the panel height and input
            // mode are reset before the trending stickers are reloaded.
            case R.id.sticker_btn:
                sticker_btn.setTextColor(context.getResources().getColor(R.color.green_color));
                gif_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
                message.setHint(R.string.search_sticker);
                message.setText(null);
                sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
                mediaType = MediaType.sticker;
                Show_gif_layout();
                GetGipy();
                break;
            // The GIF tab only changes the media type and reloads trending. The panel is already
            // open, so its layout is left as it is.
            case R.id.gif_btn:
                sticker_btn.setTextColor(context.getResources().getColor(R.color.dark_gray));
                gif_btn.setTextColor(context.getResources().getColor(R.color.green_color));
                message.setHint(context.getResources().getString(R.string.search_gifs));
                message.setText(null);
                sendbtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_round_search));
                mediaType = MediaType.gif;
                GetGipy();
                break;
            case R.id.cross_reply_btn:
                // Drops the pending reply without sending anything, so the next message goes out
                // as a plain one.
                reply_chat_getset = null;
                reply_txt.setText(null);
                this.view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Not filtered by download id: any completed system download redraws every row.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    Query group_chat_query;
    ChildEventListener eventListener;
    ValueEventListener valueEventListener;

    public void GetData() {
        Variables.Opened_Chat_id = id;
        chat_arraylist.clear();
        // Kept in a field so onDestroyView can remove eventListener from this same query.
        group_chat_query = rootref.child(Groups).child(id);
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                try {
                    Group_Chat_GetSet getSet = dataSnapshot.getValue(Group_Chat_GetSet.class);
                    // The database key is "long", which the bean can't map by itself, so it is
                    // copied by hand into lng. A message without a "long" child throws here, the
                    // exception is caught and logged, and that message is skipped.
                    getSet.lng = dataSnapshot.child("long").getValue().toString();
                    chat_arraylist.add(getSet);
                    // New children are appended, and the list jumps to the newest one, both for
                    // the first 25 and for live arrivals.
                    adapter.notifyItemInserted(chat_arraylist.size() - 1);
                    adapter.notifyItemChanged(chat_arraylist.size() - 1);
                    chat_list.scrollToPosition(chat_arraylist.size() - 1);
                } catch (Exception e) {
                    Log.e("", e.getMessage());
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Edits, including deletions written by update_message, arrive here because the
                // node is overwritten rather than removed. The loaded entry with the same chat_id
                // is swapped for the new value in place.
                Group_Chat_GetSet getSet = dataSnapshot.getValue(Group_Chat_GetSet.class);
                getSet.lng = dataSnapshot.child("long").getValue().toString();
                for (int a = chat_arraylist.size() - 1; a >= 0; a--) {
                    if (chat_arraylist.get(a).getChat_id().equals(getSet.getChat_id())) {
                        chat_arraylist.remove(a);

                        chat_arraylist.add(a, getSet);
                        adapter.notifyDataSetChanged();

                    }
                }
            }

            // Left empty because deletions change the message type instead of removing the node.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The first value event ends the loading spinner. An empty or missing group node
                // shows the no-messages text.
                progressBar.setVisibility(View.GONE);
                if (!snapshot.exists()) {
                    view.findViewById(R.id.no_message_text).setVisibility(View.VISIBLE);

                } else {
                    view.findViewById(R.id.no_message_text).setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Only the newest 25 messages are loaded live; older ones come from the paging query in
        // the scroll listener.
        group_chat_query.limitToLast(25).addChildEventListener(eventListener);
        // Watches the whole group node just to know whether it has any children.
        rootref.child(Groups).child(id).addValueEventListener(valueEventListener);
    }


    public void SendMessage(String text) {
        Date c = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c);
        final DatabaseReference chatref = rootref.child(Groups).child(id);
        // The push id serves as both node key and chat_id. Its time order is what the paging query
        // relies on.
        String pushid = chatref.push().getKey();
        final HashMap hashMap = new HashMap();

        hashMap.put("group_id", id);
        hashMap.put("chat_id", pushid);
        hashMap.put("lat", Variables.user_lat);
        hashMap.put("long", Variables.user_lng);
        hashMap.put("pic_url", "");
        hashMap.put("rec_img", Variables.user_pic);
        hashMap.put("score", "0");
        hashMap.put("sender_id", Variables.user_id);
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("status", "0");
        hashMap.put("time", "");
        hashMap.put("text", text);
        hashMap.put("timestamp", date);
        hashMap.put("type", "text");

        // A text original is quoted word for word. Any other type is shown as "<type> message",
        // for example "image message".
        if (reply_chat_getset != null) {
            hashMap.put("reply_id", reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")) {
                hashMap.put("reply_txt", reply_chat_getset.getText());
            } else {
                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
            }
            // The reply is cleared as soon as the map is built, before the write finishes, so the
            // next send is not a reply even if this write fails.
            reply_chat_getset = null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
        }
        chatref.child(pushid).setValue(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs after the write completes, whether it succeeded or failed.
                Update_inbox(date, Variables.user_name + ": " + text);
                SendPushNotification(Variables.user_name + ": " + text);
            }
        });
    }

    public void UploadImage(ByteArrayOutputStream byteArrayOutputStream) {

        // Takes an already-compressed JPEG buffer; the upload then runs in three asynchronous
        // steps: storage put, download URL, database write.
        byte[] bytes = byteArrayOutputStream.toByteArray();
        Date c = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c);
        final DatabaseReference chatref = rootref.child(Groups).child(id);
        final String pushid = chatref.push().getKey();
        // The storage file is named after the message's push id, which ties the stored JPEG to its
        // chat record.
        final StorageReference reference = FirebaseStorage.getInstance().getReference().child("images").child(pushid + ".jpg");

        reference.putBytes(bytes).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        HashMap hashMap = new HashMap();
                        hashMap.put("group_id", id);
                        hashMap.put("chat_id", pushid);
                        hashMap.put("lat", Variables.user_lat);
                        hashMap.put("long", Variables.user_lng);
                        hashMap.put("pic_url", uri.toString());
                        // Unlike the other senders, this one takes sender fields from stored
                        // preferences rather than Variables, while the inbox text below still uses
                        // Variables.user_name.
                        hashMap.put("rec_img", Variables.sharedPreferences.getString(Variables.u_pic, null));
                        hashMap.put("score", "0");
                        hashMap.put("sender_id", Variables.sharedPreferences.getString(Variables.u_id, null));
                        hashMap.put("sender_name", Variables.sharedPreferences.getString(Variables.u_name, null));
                        hashMap.put("status", "0");
                        hashMap.put("time", "");
                        hashMap.put("text", "");
                        hashMap.put("timestamp", date);
                        hashMap.put("type", "image");
                        // The reply is read only after the upload has finished. A reply picked or
                        // cancelled while the image was uploading is the one that gets attached.
                        if (reply_chat_getset != null) {
                            hashMap.put("reply_id", reply_chat_getset.chat_id);
                            if (reply_chat_getset.getType().equals("text")) {
                                hashMap.put("reply_txt", reply_chat_getset.getText());
                            } else {
                                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
                            }
                            reply_chat_getset = null;
                            reply_txt.setText(null);
                            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
                        }

                        chatref.child(pushid).setValue(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // isComplete is true whenever this callback runs, so this works
                                // like the text path: it fires after success or failure.
                                if (task.isComplete()) {
                                    Update_inbox(date, Variables.user_name + ": Send an image");
                                    SendPushNotification(Variables.user_name + ": Send an image");

                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void SendGif(String gif_url) {
        // Hides the keyboard that was open for the search, so the chat is visible after the GIF is
        // picked.
        Functions.hideSoftKeyboard(getActivity());
        Date c = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c);
        // pic_url holds the value the GIF grid passed to its click handler.
        final DatabaseReference chatref = rootref.child("GroupChat").child(id);
        String pushid = chatref.push().getKey();
        final HashMap hashMap = new HashMap();

        hashMap.put("group_id", id);
        hashMap.put("chat_id", pushid);
        hashMap.put("lat", Variables.user_lat);
        hashMap.put("long", Variables.user_lng);
        hashMap.put("pic_url", gif_url);
        hashMap.put("rec_img", Variables.user_pic);
        hashMap.put("score", "0");
        hashMap.put("sender_id", Variables.user_id);
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("status", "0");
        hashMap.put("time", "");
        hashMap.put("text", "");
        hashMap.put("timestamp", date);
        hashMap.put("type", "gif");

        if (reply_chat_getset != null) {
            hashMap.put("reply_id", reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")) {
                hashMap.put("reply_txt", reply_chat_getset.getText());
            } else {
                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
            }
            reply_chat_getset = null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
        }

        chatref.child(pushid).setValue(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isComplete()) {
                    Update_inbox(date, Variables.user_name + ": Send an gif");
                    SendPushNotification(Variables.user_name + ": Send an gif");

                }
            }
        });

    }

    public void SendLocation(String lat, String lng) {
        Date c = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c);
        final DatabaseReference chatref = rootref.child("GroupChat").child(id);
        String pushid = chatref.push().getKey();
        final HashMap hashMap = new HashMap();

        hashMap.put("group_id", id);
        hashMap.put("chat_id", pushid);
        // The picked coordinates replace the user's own location here. The tap handler reads them
        // back from lat and "long".
        hashMap.put("lat", lat);
        hashMap.put("long", lng);
        hashMap.put("pic_url", "");
        hashMap.put("rec_img", Variables.user_pic);
        hashMap.put("score", "0");
        hashMap.put("sender_id", Variables.user_id);
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("status", "0");
        hashMap.put("time", "");
        hashMap.put("text", "");
        hashMap.put("timestamp", date);
        hashMap.put("type", "location");

        if (reply_chat_getset != null) {
            hashMap.put("reply_id", reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")) {
                hashMap.put("reply_txt", reply_chat_getset.getText());
            } else {
                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
            }
            reply_chat_getset = null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
        }

        chatref.child(pushid).setValue(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isComplete()) {
                    Update_inbox(date, Variables.user_name + ": send a Location");
                    SendPushNotification(Variables.user_name + ": send a Location");

                }
            }
        });

    }

    /**
     * text holds the contact line built in onActivityResult.
     */
    public void SendContact(String text) {
        Date c = Calendar.getInstance().getTime();
        final String date = Variables.df.format(c);
        final DatabaseReference chatref = rootref.child("GroupChat").child(id);
        String pushid = chatref.push().getKey();
        final HashMap hashMap = new HashMap();

        hashMap.put("group_id", id);
        hashMap.put("chat_id", pushid);
        hashMap.put("lat", Variables.user_lat);
        hashMap.put("long", Variables.user_lng);
        hashMap.put("pic_url", "");
        hashMap.put("rec_img", Variables.user_pic);
        hashMap.put("score", "0");
        hashMap.put("sender_id", Variables.user_id);
        hashMap.put("sender_name", Variables.user_name);
        hashMap.put("status", "0");
        hashMap.put("time", "");
        hashMap.put("text", text);
        hashMap.put("timestamp", date);
        hashMap.put("type", "contact");

        if (reply_chat_getset != null) {
            hashMap.put("reply_id", reply_chat_getset.chat_id);
            if (reply_chat_getset.getType().equals("text")) {
                hashMap.put("reply_txt", reply_chat_getset.getText());
            } else {
                hashMap.put("reply_txt", reply_chat_getset.getType() + " message");
            }
            reply_chat_getset = null;
            reply_txt.setText(null);
            view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
        }

        chatref.child(pushid).setValue(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isComplete()) {
                    Update_inbox(date, Variables.user_name + ": send a Contact");
                    SendPushNotification(Variables.user_name + ": send a Contact");
                }
            }
        });
    }

    public void Update_inbox(String date, String msg) {

        // Summary row for this group in the sender's own inbox. The name and picture come from the
        // arguments.
        HashMap Map_inbox = new HashMap();
        Map_inbox.put("block", "0");
        Map_inbox.put("date", date);
        Map_inbox.put("msg", msg);
        Map_inbox.put("name", name);
        Map_inbox.put("pic", pic);
        Map_inbox.put("read", "0");
        Map_inbox.put("rid", id);
        // Milliseconds since the epoch, a numeric value to sort the inbox by, next to the
        // formatted date strings.
        Map_inbox.put("sort", System.currentTimeMillis());
        Map_inbox.put("status", "0");
        Map_inbox.put("timestamp", date);
        Map_inbox.put("type", "group");

        // Written only under the current user's id, and setValue overwrites the whole entry, so
        // the read flag and the message text start over with each send.
        rootref.child("Inbox").child(Variables.user_id).child(id).setValue(Map_inbox);
    }


    public void Open_Location_F(Bundle bundle,String mode) {
        Share_Location_F share_location_f = new Share_Location_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String callback, Bundle bundle) {
                // Doubles are turned into strings by concatenation. A missing key reads as 0.0 and
                // would send "0.0".
                SendLocation("" + bundle.getDouble("lat"), "" + bundle.getDouble("lng"));
            }
        },mode);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        share_location_f.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        // Replaced into group_chat_layout, so Back closes the map first while the chat fragment
        // stays.
        fragmentTransaction.replace(R.id.group_chat_layout, share_location_f).commit();
    }


    public void Play_audio(Group_Chat_GetSet item) {
        // Any voice note already playing is stopped and released first, so only one player exists.
        Stop_playing();
        File file = new File(Functions.Get_full_file_path(item.getGroup_id(), item.getChat_id(), "mp3"));

        if (file.exists()) {
            // Plays the local file only; the tap handler downloads it before this runs.
            Uri uri = Uri.parse(file.getAbsolutePath());

            //Now create and run an object of the media player class
            mediaplayer = MediaPlayer.create(context, uri);

            mediaplayer.start();
            mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Stop_playing();
                }
            });

            // playing_id is set after start and cleared in Stop_playing, including from the
            // completion listener when the clip ends. Redrawing the list lets each row reflect the
            // new value.
            playing_id = item.chat_id;
            adapter.notifyDataSetChanged();

        }
    }

    public void Stop_playing() {
        // Cleared and redrawn even when no player exists. onStop and onDestroy call this so audio
        // does not continue off screen.
        playing_id = "none";
        adapter.notifyDataSetChanged();
        if (mediaplayer != null) {
            mediaplayer.reset();
            mediaplayer.release();
            mediaplayer = null;
        }
    }

    /**
     * Takes a local file path; only files already downloaded come here.
     */
    public void OpenVideo(String path) {
        Play_Video_F play_video_f = new Play_Video_F();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        play_video_f.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.group_chat_layout, play_video_f).commit();
    }

    /**
     * The content URI comes from the FileProvider. With no PDF app installed, a toast is shown
     * instead of a crash.
     */
    public void OpenPdf(Uri pdfpath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfpath, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Each check returns true only if the permission is already granted. Otherwise it starts a
     * request and returns false, and the caller simply does nothing this time.
     */
    public boolean check_Recordpermission() {
        if (ContextCompat.
                checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Request codes: 786 camera, 788 write storage, 789 read storage, 790 microphone, 791
            // contacts; onRequestPermissionsResult matches on them.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 790);
        }
        return false;
    }

    private boolean check_camrapermission() {
        if (ContextCompat.
                checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 786);
        }
        return false;
    }

    private boolean check_ReadStoragepermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            try {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 789);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return false;
    }

    private boolean check_writeStoragepermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            try {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 788);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant only asks the user to tap again, because the action that needed the permission
        // was not queued. Only a camera denial gets its own message, and code 791 has no branch
        // here. An empty grantResults array would throw on index 0.
        if (requestCode == 786) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 789) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 788) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 790) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getResources().getString(R.string.tap_again), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void openCameraIntent() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Skipped quietly if no camera app can take the intent or the temp file can't be made.
        if (pictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                // The camera writes the full-size photo into the app's file through this content
                // URI. Request code 1 then reads it back from imageFilePath.
                Uri photoURI = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent, 1);
            }
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        // createTempFile adds a random part, giving e.g. IMG_yyyyMMdd_HHmmss_<random>.jpg in the
        // app's external Pictures folder.
        File image = File.createTempFile(imageFileName, ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Looks up the gallery item's file path through the media DATA column, used only to read EXIF
     * orientation.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        // Returns "Not found" when the query gives no cursor or no row, never null.
        return path == null ? "Not found" : path;
    }

    private void chooseVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        // The result comes back under Variables.vedio_request_code and goes to Send_Video_File.
        startActivityForResult(intent, Variables.vedio_request_code);
    }

    public void choosepdf() {
        // The document picker replies through this callback. A null bundle, e.g. when nothing was
        // chosen, sends nothing.
        Documents_F documents_f = new Documents_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String callback, Bundle bundle) {
                if (bundle!=null){
                    Documents_Model documents_model= (Documents_Model) bundle.getSerializable("data");
                    Send_Pdf_File(documents_model.uri);
                }
            }
        });
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.group_chat_layout, documents_f).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers give a code other than RESULT_OK and are ignored for every request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // EXIF orientation becomes a rotation, so a photo stored sideways is uploaded
                // upright. Tags other than 90, 180 and 270 leave the identity matrix.
                Matrix matrix = new Matrix();
                try {
                    ExifInterface exifInterface = new ExifInterface(imageFilePath);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(new File(imageFilePath));

                InputStream inputStream = null;
                try {
                    inputStream = getActivity().getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap b = BitmapFactory.decodeStream(inputStream);
                // The rotated copy has the source size, with width and height swapped by the 90 or
                // 270 degree turns.
                Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG quality 20 keeps uploads small. Camera and gallery images both use this
                // setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                UploadImage(byteArrayOutputStream);

            } else if (requestCode == 2) {
                Uri uri = data.getData();

                InputStream inputStream = null;
                try {
                    inputStream = getActivity().getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                Bitmap b = BitmapFactory.decodeStream(inputStream);

                // Orientation is read from the file path behind the content URI. If the path can't
                // be read, the IOException is caught and the image is sent unrotated.
                String path = getPath(uri);

                Matrix matrix = new Matrix();
                // EXIF rotation is applied only on API 24 (N) and above. Older versions upload the
                // gallery image as decoded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(path);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                UploadImage(byteArrayOutputStream);

            } else if (requestCode == Variables.vedio_request_code) {
                // Video and PDF URIs go straight to the upload service; nothing is decoded here.
                Send_Video_File(data.getData());
            } else if (requestCode == Variables.pdf_request_code) {
                Send_Pdf_File(data.getData());

            } else if (requestCode == 792) {
                // Request code 792 is the contact picker started by Check_Contact_Read_Permision.
                Uri contactUri = data.getData();
                String phoneNum = null;
                String contactName = null;

                // getting contacts ID
                Cursor cursorID = context.getContentResolver().query(contactUri,
                        null, null, null, null);

                if (cursorID.moveToFirst()) {

                    contactName = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                    String contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));

                    // HAS_PHONE_NUMBER is 1 when the contact has a number. Contacts without one
                    // send nothing.
                    if (Integer.valueOf(cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
                        // Using the contact ID now we will get contact phone number
                        Cursor cursorPhone = context.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);

                        // Only the first phone row is used when a contact has several numbers.
                        if (cursorPhone.moveToNext()) {
                            phoneNum = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // The message is the name, three spaces, then the number wrapped in
                            // underline and bold tags, for example "Ann   <u><b>555</b></u>".
                            SendContact(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + "   <u><b>" + phoneNum + "</b></u>");

                        }
                    }
                }
            }
        }
    }

    public void Send_Pdf_File(Uri uri) {
        Group_Send_file_Service group_send_file_service = new Group_Send_file_Service();
        // One upload at a time: while the service is running, a second file is refused with a
        // toast rather than queued.
        if (!Functions.isMyServiceRunning(context, group_send_file_service.getClass())) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), group_send_file_service.getClass());
            serviceIntent.setAction("startservice");
            // The URI is passed as a string together with sender and group details, so the service
            // has all it needs to write the message itself.
            serviceIntent.putExtra("uri", "" + uri);
            serviceIntent.putExtra("type", "pdf");

            serviceIntent.putExtra("sender_id", Variables.user_id);
            serviceIntent.putExtra("sender_name", Variables.user_name);
            serviceIntent.putExtra("sender_pic", Variables.user_pic);

            serviceIntent.putExtra("group_id", id);
            serviceIntent.putExtra("group_name", name);
            serviceIntent.putExtra("group_pic", pic);
            context.startService(serviceIntent);
        } else {
            Toast.makeText(context, "Please wait. Already in uploading progress", Toast.LENGTH_LONG).show();
        }
    }

    public void Send_Video_File(Uri uri) {
        Group_Send_file_Service group_send_file_service = new Group_Send_file_Service();
        if (!Functions.isMyServiceRunning(context, group_send_file_service.getClass())) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), group_send_file_service.getClass());
            serviceIntent.setAction("startservice");
            serviceIntent.putExtra("uri", "" + uri);
            serviceIntent.putExtra("type", "video");

            serviceIntent.putExtra("sender_id", Variables.user_id);
            serviceIntent.putExtra("sender_name", Variables.user_name);
            serviceIntent.putExtra("sender_pic", Variables.user_pic);

            serviceIntent.putExtra("group_id", id);
            serviceIntent.putExtra("group_name", name);
            serviceIntent.putExtra("group_pic", pic);
            context.startService(serviceIntent);
        } else {
            Toast.makeText(context, "Please wait video already in uploading progress", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops playback when the screen leaves view, for example when another fragment covers it
        // or the app goes to the background.
        Stop_playing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each new view adds its own listeners in GetData and registers its download receiver
        // (after "Forward to" and Back), so the old view's go with it.
        group_chat_query.removeEventListener(eventListener);
        rootref.child(Groups).child(id).removeEventListener(valueEventListener);
        context.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Variables.Opened_Chat_id = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Stop_playing();
        // Leaving the chat sets the activity back to ADJUST_PAN instead of the resize mode used
        // here.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Variables.Opened_Chat_id = "";
    }

    /**
     * Only uploaded images come here; the viewer gets the remote URL and the chat_id.
     */
    public void OpenfullsizeImage(Group_Chat_GetSet item) {
        See_Full_Image_F see_full_image_f = new See_Full_Image_F();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        Bundle bundle = new Bundle();
        bundle.putString("image_url", item.getPic_url());
        bundle.putString("chat_id", item.getChat_id());

        see_full_image_f.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.group_chat_layout, see_full_image_f).commit();
    }

    private void delete_and_forword_Message_dialog(Group_Chat_GetSet item) {
        // Array size equals the number of options added below. Start at 4 for others' messages and
        // 5 for one's own (Delete), then subtract one for a non-text message (no Copy) and one for
        // a message that is itself a reply (no Reply). For example, one's own text with no reply
        // gives 5, and someone else's image reply gives 2: Forward and Cancel.
        int Size = 4;
        if (!item.getSender_id().equals(Variables.sharedPreferences.getString(Variables.u_id, null))) {
            Size = 4;
        } else {
            Size = 5;
        }
        if (!item.getType().equals("text")) {
            Size--;
        }
        if (item.getReply_id() != null) {
            Size--;
        }

        // a is the next free slot. Forward and Cancel are always included; Cancel lands in the
        // last slot.
        int a = 0;
        CharSequence options[] = new CharSequence[Size];
        if (item.getReply_id() == null) {
            options[a] = context.getResources().getString(R.string.reply);
            a++;
        }
        options[a] = context.getResources().getString(R.string.forword_to);
        a++;
        if (item.getType().equals("text")) {
            options[a] = context.getResources().getString(R.string.copy);
            a++;
        }
        // Only the sender may delete.
        if (item.getSender_id().equals(Variables.user_id)) {
            options[a] = context.getResources().getString(R.string.delete_this_message);
            a++;
        }
        options[a] = context.getResources().getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(null);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen item is matched by its label, not by its index, because the set of
                // options changes per message.
                if (options[which].equals(context.getResources().getString(R.string.reply))) {
                    reply_message(item);
                } else if (options[which].equals(context.getResources().getString(R.string.delete_this_message))) {
                    update_message(item);
                } else if (options[which].equals(context.getResources().getString(R.string.forword_to))) {
                    forword_message(item);
                } else if (options[which].equals(context.getResources().getString(R.string.copy))) {
                    Functions.Copy_text(context, item.getText());
                } else if (options[which].equals(context.getResources().getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void update_message(Group_Chat_GetSet item) {
        // Marks the message as deleted rather than removing it. type becomes "delete" and the
        // original timestamp is kept, so every client gets onChildChanged and keeps the row in
        // place.
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("user_id", Variables.user_id);
        hashMap.put("chat_id", item.getChat_id());
        hashMap.put("group_id", id);
        hashMap.put("type", "delete");
        hashMap.put("timestamp", item.getTimestamp());
        // updateChildren touches only these keys; the text and pic_url already stored stay in the
        // record.
        rootref.child(Groups).child(id).child(item.getChat_id()).updateChildren(hashMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    public void forword_message(Group_Chat_GetSet item) {
        Forword_message_F forword_message_f = new Forword_message_F();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.out_to_top, R.anim.in_from_top, R.anim.out_from_bottom);
        Bundle bundle = new Bundle();
        // The whole message object goes to the forward screen as a Serializable.
        bundle.putSerializable("data_object", item);
        forword_message_f.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        // Placed in the activity's main container rather than group_chat_layout, so this chat's
        // view is destroyed and rebuilt on return.
        fragmentTransaction.replace(R.id.mainmenuFragment, forword_message_f).commit();
    }

    public void reply_message(Group_Chat_GetSet item) {
        // Only remembers the original and shows the preview bar. The next send of any kind reads
        // reply_chat_getset.
        reply_chat_getset = item;
        view.findViewById(R.id.reply_layout).setVisibility(View.VISIBLE);

        if (item.getType().equals("text")) {
            reply_txt.setText(item.getText());

        } else {
            reply_txt.setText(item.getType() + " message");

        }
    }

    /**
     * With contacts permission the picker opens (result 792). Otherwise a request with code 791 is
     * made and nothing opens.
     */
    public void Check_Contact_Read_Permision() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Intent contactPickerIntent = new Intent
                    (Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);

            startActivityForResult(contactPickerIntent, 792);

        } else {

            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 791);

        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);


    }

    public void GetGipy() {
        // Each call starts a new grid and adapter, and loads trending items for the current
        // mediaType (sticker or gif) into it.
        url_list.clear();
        gips_list = view.findViewById(R.id.gif_recylerview);
        gips_list.setLayoutManager(new GridLayoutManager(context, 2));
        gif_adapter = new Gif_Adapter(context, url_list, new Gif_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(String item
            ) {
                SendGif(item);
            }
        });
        gips_list.setAdapter(gif_adapter);

        // Runs asynchronously. A null result or null data leaves the grid empty, and the Throwable
        // is not inspected.
        client.trending(mediaType, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                if (result != null) {
                    if (result.getData() != null) {
                        for (Media m : result.getData()) {
                            // Only each media id is stored, not a full URL; Gif_Adapter gets this
                            // list and passes an entry back on click.
                            url_list.add(m.getId());
                        }
                        gif_adapter.notifyDataSetChanged();
                    } else {
                        Log.e("giphy error", "No results found");
                    }
                }
            }
        });
    }

    /**
     * Search for GIFs or stickers of the current media type through the Giphy client
     *
     * @param searchQuery The query, used in every search
     */
    public void searchGif(String searchQuery) {

        // Uses the gif_adapter and gips_list that GetGipy created, so it can only run after the
        // panel was opened at least once.
        client.search(searchQuery, mediaType, null, null, null, null, new CompletionHandler<ListMediaResponse>() {

            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                if (result != null) {
                    if (result.getData() != null) {
                        // A search replaces earlier results and scrolls back to the top. An empty
                        // result empties the list; a failed one leaves the old list.
                        url_list.clear();
                        for (Media m : result.getData()) {
                            url_list.add(m.getId());
                        }
                        gif_adapter.notifyDataSetChanged();
                        gips_list.smoothScrollToPosition(0);

                    } else {
                        Log.e("giphy error", "No results found");
                    }
                }
            }
        });
    }

    public void SendPushNotification(String text) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body has the group id, the sender id from stored preferences and a preview such
            // as "Name: hello". The server decides who gets notified.
            jsonObject.put("groupId", id);
            jsonObject.put("senderId", Variables.sharedPreferences.getString(Variables.u_id,null));
            jsonObject.put("description", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server response is ignored, so a failed notification does not affect the sent
        // message.
        ApiRequests.Call_Api(context, Config.sendGroupNotifictions, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {

            }
        });
    }
}
