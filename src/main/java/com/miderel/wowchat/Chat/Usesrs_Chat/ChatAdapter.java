/*
 * Binds a chat message list to a RecyclerView, giving each message a row layout chosen by its type
 * string and by whether its sender_id equals the local user's id. getItemViewType maps each
 * message to one of thirteen view types. onCreateViewHolder inflates the matching layout and
 * holder class, and onBindViewHolder casts the holder back by the same type string and fills it.
 * Rows also read shared state held elsewhere: Chat_Activity's uploading and playing ids and media
 * player, and MainActivity.download_pref, whose finished download entries are removed here while
 * binding. Helpers format times, decide the day header, render a PDF's first page and read an
 * audio file's length.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Chat_Send_file_Service;
import com.miderel.wowchat.Chat.ViewHolders.Alertviewholder;
import com.miderel.wowchat.Chat.ViewHolders.ChatVideoviewholder;
import com.miderel.wowchat.Chat.ViewHolders.Chataudioviewholder;
import com.miderel.wowchat.Chat.ViewHolders.Chatdocumentviewholder;
import com.miderel.wowchat.Chat.ViewHolders.Chatimageviewholder;
import com.miderel.wowchat.Chat.ViewHolders.Chatviewholder;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Message list as handed to the constructor; the reference is stored, not copied, so every
     * position read here sees the caller's later changes to the list.
     */
    private List<Chat_GetSet> mDataSet;
    /**
     * Compared with each message's sender_id to decide between the "my" and "other" layout and
     * whether the tick icon is shown.
     */
    String myID;
    /**
     * Set once in the constructor to the current day of the month, so it keeps the day on which
     * the adapter was built.
     */
    Integer today_day=0;
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; each must
     * stay distinct, because RecyclerView reuses a holder only for rows of the same view type.
     */
    private static final int mychat = 1;
    private static final int friendchat = 2;
    private static final int mychatimage = 3;
    private static final int otherchatimage = 4;
    private static final int mygifimage = 5;
    private static final int othergifimage = 6;
    private static final int alert_message = 7;
    private static final int my_audio_message = 8;
    private static final int other_audio_message = 9;
    private static final int my_video_message = 10;
    private static final int other_video_message = 11;
    private static final int my_document_message = 12;
    private static final int other_document_message = 13;
    Context context;
    private OnItemClickListener listener;
    private OnLongClickListener long_listener;
    private Handler hdlr=new Handler();
    /**
     * Tap callbacks handed to each holder's bind; the overload with a SeekBar pairs with audio
     * rows, which pass their seek bar into bind.
     */
    public interface OnItemClickListener {
        void onItemClick(Chat_GetSet item, View view);
        void onItemClick(Chat_GetSet item, View view, SeekBar seekBar);
    }
    /**
     * Long-press callback, passed to every holder's bind next to the tap listener.
     */
    public interface OnLongClickListener {
        void onLongclick(Chat_GetSet item, View view);
    }
    /**
     * Stores the list, the local user id, the context and both listeners, then records the current
     * day of the month.
     */
    ChatAdapter(List<Chat_GetSet> myDataset, String myID, Context context,
                OnItemClickListener listener, OnLongClickListener long_listener) {
        this.mDataSet = myDataset;
        this.myID=myID;
        this.context=context;
        this.listener=listener;
        this.long_listener=long_listener;
        today_day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Inflates the layout for the view type and wraps it in the holder class that onBindViewHolder
     * casts to for the same message type: image, location and gif rows share Chatimageviewholder,
     * while text, contact and delete rows share Chatviewholder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stays null only for a view type outside the thirteen constants; getItemViewType returns
        // none outside that set.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case mychat:
                viewHolder = new Chatviewholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_my, parent, false));
                break;
            case friendchat:
                viewHolder = new Chatviewholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_other, parent, false));
                break;
            case mychatimage:
                viewHolder = new Chatimageviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_image_my, parent, false));
                break;
            case otherchatimage:
                viewHolder = new Chatimageviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_image_other, parent, false));
                break;
            case mygifimage:
                viewHolder = new Chatimageviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_gif_my, parent, false));
                break;
            case othergifimage:
                viewHolder = new Chatimageviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_gif_other, parent, false));
                break;
            case alert_message:
                viewHolder = new Alertviewholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_alert, parent, false));
                break;
            case my_audio_message:
                viewHolder = new Chataudioviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_audio_my, parent, false));
                break;
            case other_audio_message:
                viewHolder = new Chataudioviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_audio_other, parent, false));
                break;
            case my_video_message:
                viewHolder = new ChatVideoviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_video_my, parent, false));
                break;
            case other_video_message:
                viewHolder = new ChatVideoviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_video_other, parent, false));
                break;
            case my_document_message:
                viewHolder = new Chatdocumentviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_document_my, parent, false));
                break;
            case other_document_message:
                viewHolder = new Chatdocumentviewholder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_document_other, parent, false));
                break;
        }
        return viewHolder;
    }

    /**return the size of your dataSet **/
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Fills a row by testing the message type string in the same order of cases as
     * getItemViewType, so the cast in each branch matches the holder created for that row.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Fetched once here, but several branches fetch the same position again for bind; both
        // give the same element.
        final Chat_GetSet item = mDataSet.get(position);
        // Any exception in a branch (a failed cast, a null field, an unparsable stored number) is
        // caught below and ignored, so the row is left with whatever the reused holder showed
        // before.
        try{
            // Plain text row: tick icon for own messages, body text, time, day header and an
            // optional reply quote.
            if(item.getType().equals("text")){
                final Chatviewholder holder1 = (Chatviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    // Own messages pick the tick by status string: "1" shows
                    // ic_double_click_color, "2" shows ic_double_click, any other value
                    // ic_single_click. The same three-way choice repeats in every branch below.
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                holder1.message.setText(item.getText());
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                holder1.msg_date.setVisibility(View.VISIBLE);
                // Shows or hides the day header by comparing this message's day label with the one
                // before it.
                Show_Top_date(position, holder1.datetxt);
                // A non-null reply id shows the quoted reply text; otherwise the quote view is set
                // to GONE so a reused holder does not keep an older quote.
                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                holder1.bind(item, listener, long_listener);
            }
            else if(item.getType().equals("delete")){
                final Chatviewholder holder1 = (Chatviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.INVISIBLE);
                    holder1.message.setText("You delete this message");
                }
                else{
                    holder1.message.setText(item.getText());
                }
                holder1.msg_date.setVisibility(View.INVISIBLE);
                Show_Top_date(position, holder1.datetxt);
                holder1.bind(item, listener, long_listener);
            }
            else if(item.getType().equals("contact")){
                final Chatviewholder holder1 = (Chatviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                // Html.fromHtml with flags exists from API 24 (N); older devices take the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder1.message.setText(
                            Html.fromHtml(item.getText(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    //noinspection deprecation
                    holder1.message.setText(Html.fromHtml(item.getText()));
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                holder1.msg_date.setVisibility(View.VISIBLE);
                Show_Top_date(position, holder1.datetxt);
                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                holder1.bind(item, listener, long_listener);
            }
            else if(item.getType().equals("image")){
                final Chatimageviewholder holder1 = (Chatimageviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                // Example: chat id "a1" with pic_url "none" while Chat_Activity.uploading_image_id
                // is "a1" shows the spinner. Once uploading_image_id moves to another id, the same
                // row shows the not-sent icon instead; the tick is hidden in both cases.
                if (item.getPic_url().equals("none")) {

                    if(Chat_Activity.uploading_image_id.equals(item.getChat_id())){
                        holder1.p_bar.setVisibility(View.VISIBLE);
                        holder1.message_seen.setVisibility(View.GONE);
                    }
                    else{
                        holder1.p_bar.setVisibility(View.GONE);
                        holder1.not_send_message_icon.setVisibility(View.VISIBLE);
                        holder1.message_seen.setVisibility(View.GONE);
                    }
                }
                else{
                    holder1.not_send_message_icon.setVisibility(View.GONE);
                    holder1.p_bar.setVisibility(View.GONE);
                }
                // Whatever pic_url holds, including "none", is parsed into a Uri and handed to the
                // image view.
                if(item.getPic_url()!=null){
                    if(item.getPic_url()!=null){
                        Uri uri = Uri.parse(item.getPic_url());
                        holder1.chatimage.setImageURI(uri);
                    }
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                Show_Top_date(position, holder1.datetxt);
                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                holder1.bind(mDataSet.get(position),listener,long_listener);
            }
            else if(item.getType().equals("location")){
                final Chatimageviewholder holder1 = (Chatimageviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                // Both coordinates are needed; if either is null no map is set and the view keeps
                // its earlier image.
                if(item.getLat()!=null && item.getLng()!=null){
                    Uri uri=Uri.parse(Functions.Get_static_map_view_url(context,item.getLat(),item.getLng()));
                    Log.d(Variables.tag,uri.toString());
                    holder1.chatimage.setImageURI(uri);
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                Show_Top_date(position, holder1.datetxt);
                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                holder1.bind(mDataSet.get(position),listener,long_listener);
            }
            else if(item.getType().equals("document")){
                final Chatdocumentviewholder holder1 = (Chatdocumentviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                //if download long id is not empty and status is failed or successful then remove the progress and remove it from sharedPref
              String long_string=MainActivity.download_pref.getString(item.getChat_id(),"");
              // download_pref maps a chat id to a download id stored as text; an empty default
              // means no download is being tracked for this message.
              if(!long_string.equals("")){
                     // The stored text is parsed to a long and its status looked up; only the
                     // strings "STATUS_FAILED" and "STATUS_SUCCESSFUL" count as finished.
                     String download_status=Functions.Check_Image_Status(context,Long.parseLong(long_string));
                     if(download_status.equals("STATUS_FAILED") || download_status.equals("STATUS_SUCCESSFUL")){
                          holder1.p_bar.setVisibility(View.GONE);
                          // A finished entry is removed with commit, which writes synchronously,
                          // so the next bind of this row falls through to the upload check
                          // instead.
                          MainActivity.download_pref.edit().remove(item.getChat_id()).commit();
                      }
                      else{
                          holder1.p_bar.setVisibility(View.VISIBLE);
                      }
              }
              else{
                  //if this document is not uploaded yet and the send service is still running
                  if(item.getPic_url().equals("none") &&
                          Functions.isMyServiceRunning(context, Chat_Send_file_Service.class)){
                      holder1.p_bar.setVisibility(View.VISIBLE);
                  }
                  else{
                      holder1.p_bar.setVisibility(View.GONE);
                  }
              }
                // Local copy lives at a path built from receiver id, chat id and extension "pdf";
                // no thumbnail is drawn until that file exists.
                File f=new File(Functions.Get_full_file_path(item.getReceiver_id(),item.chat_id,"pdf"));
                if(f.exists()){
                    // Renders the first page on the calling thread during bind.
                    generate_image_from_pdf(Uri.fromFile(f),holder1.chatimage);
                }
                Show_Top_date(position, holder1.datetxt);
                holder1.bind(mDataSet.get(position),listener,long_listener);
            }
            else if(item.getType().equals("video")){
                final ChatVideoviewholder holder1 = (ChatVideoviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                //if download long id is not empty and status is failed or successful then remove the progress and remove it from sharedPref
                String long_string=MainActivity.download_pref.getString(item.getChat_id(),"");
                // Same download tracking as the document branch: finished downloads hide the
                // spinner and drop their pref entry, and others keep it visible.
                if(!long_string.equals("")){
                    String download_status=Functions.Check_Image_Status(context,Long.parseLong(long_string));
                    if(download_status.equals("STATUS_FAILED") || download_status.equals("STATUS_SUCCESSFUL")){
                        holder1.p_bar.setVisibility(View.GONE);
                        MainActivity.download_pref.edit().remove(item.getChat_id()).commit();
                    }
                    else{
                        holder1.p_bar.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    //if this video is not uploaded yet and the send service is still running
                    if(item.getPic_url().equals("none") &&
                            Functions.isMyServiceRunning(context, Chat_Send_file_Service.class)){
                        holder1.p_bar.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder1.p_bar.setVisibility(View.GONE);
                    }
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                Show_Top_date(position, holder1.datetxt);
                File f=new File(Functions.Get_full_file_path(item.getReceiver_id(),item.chat_id,"mp4"));
                // Glide loads the local mp4 file into the thumbnail view.
                if(f.exists()){
                    Glide.with(context).load(Uri.fromFile(f)).into(holder1.chatimage);
                }
                else{
                    // Without a local file, a black ColorDrawable is loaded through Glide too, so
                    // it replaces any image that a reused holder was still showing or loading.
                    ColorDrawable cd = new ColorDrawable(context.getResources().getColor(R.color.colorBlack));
                    Glide.with(context).load(cd).into(holder1.chatimage);
                }
                holder1.bind(mDataSet.get(position),listener,long_listener);
            }
            else if(item.getType().equals("audio")){
                final Chataudioviewholder holder1 = (Chataudioviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                // An own message with pic_url "none" counts as still uploading; unlike video and
                // documents, no service check is made here.
                if(item.getSender_id().equals(myID) && item.getPic_url().equals("none")){
                    holder1.p_bar.setVisibility(View.VISIBLE);
                    holder1.play_btn.setVisibility(View.GONE);
                }
                else{
                    holder1.p_bar.setVisibility(View.GONE);
                    holder1.play_btn.setVisibility(View.VISIBLE);
                }
                //if download long id is not empty and status is failed or successful then remove the progress and remove it from sharedPref
                String long_string=MainActivity.download_pref.getString(item.getChat_id(),"");
                // A tracked download overrides the upload state set just above: when finished, the
                // play button returns and the pref entry is removed; while running, the spinner
                // replaces the play button.
                if(!long_string.equals("")){
                    String download_status=Functions.Check_Image_Status(context,Long.parseLong(long_string));
                    if(download_status.equals("STATUS_FAILED") ||
                            download_status.equals("STATUS_SUCCESSFUL")){
                        holder1.p_bar.setVisibility(View.GONE);
                        holder1.play_btn.setVisibility(View.VISIBLE);
                        MainActivity.download_pref.edit().remove(item.getChat_id()).commit();
                    }
                    else{
                        holder1.p_bar.setVisibility(View.VISIBLE);
                        holder1.play_btn.setVisibility(View.GONE);
                    }
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                Show_Top_date(position, holder1.datetxt);
                // Local audio path uses extension "mp3"; when it is absent the duration shows
                // "00:00".
                File f=new File(Functions.Get_full_file_path(item.getReceiver_id(),item.chat_id,"mp3"));
                if(f.exists()){
                    // When the file exists, the seek bar is disabled and reset to 0, so a reused
                    // holder never shows another clip's position.
                    holder1.total_time.setText(getfileduration(Uri.parse(f.getAbsolutePath())));
                    holder1.myseekbarID.setEnabled(false);
                    holder1.myseekbarID.setProgress(0);
                }
                else{
                    holder1.total_time.setText("00:00");
                }

                // Chat_Activity.playing_id holds the chat id being played; the bars replace the
                // play button only while the shared media player is non-null.
                if(Chat_Activity.playing_id.equals(item.chat_id)){
                    if(Chat_Activity.mediaplayer!=null){
                        holder1.play_btn.setVisibility(View.GONE);
                        holder1.audio_bars.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    // The play button comes back only if no spinner is showing, so an upload or
                    // download in progress keeps the button hidden.
                    if(holder1.p_bar.getVisibility()==View.GONE){
                        holder1.play_btn.setVisibility(View.VISIBLE);
                    }
                    holder1.audio_bars.setVisibility(View.GONE);
                }

                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                // Audio rows also pass their seek bar into bind.
                holder1.bind(mDataSet.get(position),listener,long_listener,holder1.myseekbarID);
            }
            else if(item.getType().equals("gif")){
                final Chatimageviewholder holder1 = (Chatimageviewholder) holder;
                if (item.getSender_id().equals(myID)) {
                    holder1.message_seen.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("1")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click_color));
                    } else if (item.getStatus().equals("2")) {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_click));
                    } else {
                        holder1.message_seen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_click));
                    }
                }
                holder1.msg_date.setText(Show_Message_Time(item.getTimestamp()));
                Show_Top_date(position, holder1.datetxt);
                // DiskCacheStrategy.NONE keeps Glide from writing this gif to its disk cache; only
                // its memory cache can reuse it.
                Glide.with(context)
                        .load(Variables.gif_firstpart_chat+item.getPic_url()+Variables.gif_secondpart_chat)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(holder1.chatimage);

                if (item.getReply_id() != null) {
                    holder1.reply_txt.setVisibility(View.VISIBLE);
                    holder1.reply_txt.setText(item.getReply_txt());
                } else {
                    holder1.reply_txt.setVisibility(View.GONE);
                }
                holder1.bind(mDataSet.get(position),listener,long_listener);
            }
            else {
                final Alertviewholder holder1 = (Alertviewholder) holder;
                holder1.message.setText(item.getText());
                Show_Top_date(position, holder1.datetxt);
            }
        }
        catch (Exception e){

        }

    }

    /**
     * Shows the header with this message's day label when it is the first row or when its label
     * differs from the previous row's label, and hides it otherwise.
     */
    public void Show_Top_date(int position,TextView t) {
        Chat_GetSet chat_getSet = mDataSet.get(position);
        String message_timestamp = chat_getSet.getTimestamp();
        String current_message_day = Functions.Date_to_today_or_yesterday(context,message_timestamp);
        // Example: if rows 4 and 5 both get the label "Today", row 5 hides its header; row 0
        // always shows one because no earlier row exists to compare with.
        if(position!=0){
            chat_getSet = mDataSet.get(position-1);
            String previous_message_timestamp = chat_getSet.getTimestamp();

            String previous_message_day = Functions.Date_to_today_or_yesterday(context,previous_message_timestamp);
            // Labels come from Functions.Date_to_today_or_yesterday and are compared as strings,
            // so two timestamps match only when that function returns the same text for both.
            if(current_message_day.equals(previous_message_day)){
                t.setVisibility(View.GONE);
            }
            else{
                t.setVisibility(View.VISIBLE);
                t.setText(current_message_day);
            }
        }
        else{
            t.setVisibility(View.VISIBLE);
            t.setText(current_message_day);
        }
    }


    /**
     * Decides the layout for a row from the type string and the sender; onBindViewHolder relies on
     * this mapping when it casts the holder.
     */
    @Override
    public int getItemViewType(int position) {
        // text, contact and delete all skip this block and share the plain chat layouts chosen at
        // the end by sender.
        if ((!mDataSet.get(position).getType().equals("text"))
                && (!mDataSet.get(position).getType().equals("contact"))
                    && (!mDataSet.get(position).getType().equals("delete"))
                        ){
            if(mDataSet.get(position).getType().equals("image")
                    || mDataSet.get(position).getType().equals("location")){
                if (mDataSet.get(position).sender_id.equals(myID)) {
                    return mychatimage;
                }
                else{
                    return otherchatimage;
                }
            }
            else if (mDataSet.get(position).getType().equals("video")) {
                if (mDataSet.get(position).sender_id.equals(myID)) {
                    return my_video_message;
                }
                else{
                    return other_video_message;
                }
            }
            else if (mDataSet.get(position).getType().equals("audio")) {
                if (mDataSet.get(position).sender_id.equals(myID)) {
                    return my_audio_message;
                }
                else{
                    return other_audio_message;
                }
            }
            else if (mDataSet.get(position).getType().equals("document")) {
                if (mDataSet.get(position).sender_id.equals(myID)) {
                    return my_document_message;
                }
                else{
                    return other_document_message;
                }
            }
            else if(mDataSet.get(position).getType().equals("gif")){
                if (mDataSet.get(position).sender_id.equals(myID)) {
                    return mygifimage;
                }
                else{
                    return othergifimage;
                }
            }

            else {
                // Any unmatched type string, including an empty one, becomes an alert row, which
                // has no my/other variant.
                return alert_message;
            }
        } else if (mDataSet.get(position).sender_id.equals(myID)) {
            return mychat;
        }
        // Reached only for text, contact or delete rows sent by someone else.
        return friendchat;
    }

    /**
     * Parses the timestamp with the shared Variables.df format and reformats it as a 12-hour clock
     * time.
     */
    public String Show_Message_Time(String timestamp) {
        Date date = null;
        String time="";
        // "hh:mm a" turns 14:05 into "02:05 PM"; the AM/PM marker follows the default locale.
        SimpleDateFormat formatter1 = new SimpleDateFormat("hh:mm a");
        try {
            date = Variables.df.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, the literal string "null" is returned and shown as the time.
        if(date!=null) {
            time = formatter1.format(date);
        }
        else
            time="null";
        return time;
    }

    /**
     * Opens the PDF through the content resolver, renders page 0 at its size in points into a
     * bitmap and shows it; any error leaves the image unchanged.
     */
    public void generate_image_from_pdf(Uri pdfUri,ImageView chatimage) {
            PdfiumCore pdfiumCore = new PdfiumCore(context);
            try {
                // The file descriptor is opened in read-only mode "r".
                PdfDocument pdfDocument = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(pdfUri, "r"));
                pdfiumCore.openPage(pdfDocument, 0);
                int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
                // Bitmap size equals the page size in points: an A4 page of 595 by 842 points
                // gives 500,990 pixels, about 2 MB at 4 bytes each in ARGB_8888.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(pdfDocument, bmp, 0, 0, 0, width, height);
                chatimage.setImageBitmap(bmp);
                // The document is closed only after the bitmap is set; the rendered bitmap stays
                // valid once the document is closed.
                pdfiumCore.closeDocument(pdfDocument);
            } catch(Exception e) {
            }
   }

    /**
     * Reads the duration metadata in milliseconds and formats it as minutes and seconds; null is
     * returned if any step throws.
     */
    public String getfileduration(Uri uri){
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int millSecond = Integer.parseInt(durationStr);
            // Example: 125,400 ms gives 125 whole seconds, so second 5 and minute 2, shown as
            // "02:05". Minutes wrap at 60, so 3,725,000 ms also shows "02:05".
            long second = (millSecond / 1000) % 60;
            long minute = (millSecond / (1000 * 60)) % 60;
            String time = String.format("%02d:%02d", minute, second);
            return time;
        }
        catch (Exception e){
            // A null result is passed straight to setText on total_time by the audio branch.
            return null;
        }

    }
}
