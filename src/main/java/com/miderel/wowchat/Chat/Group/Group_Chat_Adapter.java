/*
 * Shows a group chat as a RecyclerView list, giving each message a row layout by its type and by
 * whether the current user sent it. getItemViewType turns a message's type string and sender into
 * one of thirteen view type codes. onCreateViewHolder inflates the matching layout and holder
 * class. onBindViewHolder checks the same type string again and fills that holder. Binding also
 * reads state held elsewhere: download ids in MainActivity.download_pref, the playing audio in
 * Group_Chat_F, and the current user id in Variables. A row's date header depends on the message
 * just before it in the list, so rows cannot be bound in isolation.
 */
package com.miderel.wowchat.Chat.Group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Map;

public class Group_Chat_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. Each
     * media type has a "my" code, used when the sender equals userid, and an "other" code.
     * alert_message covers "alert", "delete" and any type string not otherwise recognised.
     */
    private static final int text_message = 1;
    private static final int picture_message = 2;
    private static final int my_text_message = 3;
    private static final int my_picture_message = 4;
    private static final int mygifimage = 5;
    private static final int othergifimage = 6;
    private static final int my_audio_message = 7;
    private static final int other_audio_message = 8;
    private static final int alert_message = 9;
    private static final int my_video_message = 10;
    private static final int other_video_message = 11;
    private static final int my_document_message = 12;
    private static final int other_document_message = 13;
    /**
     * Used for Glide requests, resources, the content resolver in the PDF thumbnailer and the
     * metadata retriever in getfileduration.
     */
    Context context;
    /**
     * Compared with each message's sender id to choose own or others' layouts in getItemViewType,
     * and to choose the "you" wording in alert and delete rows.
     */
    String userid;
    /**
     * Held by reference, so the adapter sees changes made to this list by its owner. Every
     * position passed to the adapter indexes into it, and Show_Top_date also reads the entry
     * before it.
     */
    private List<Group_Chat_GetSet> mDataSet;
    /**
     * Given only to holders for image, location, audio, gif, document and video rows; text and
     * contact rows receive just the long-press listener.
     */
    private OnItemClickListener listener;
    private OnLongClickListener long_listener;
    /**
     * Sender id mapped to a per-user map whose "name" and "user_pic" entries take priority over
     * the name and image stored on the message itself.
     */
    private Map<String, Map> userdata_map;
    /**
     * Day of the month (1 to 31), taken once when the adapter is built.
     */
    Integer today_day = 0;

    /**
     * Stores the caller's list, maps and listeners as given. The only work done here is sampling
     * today's day of the month.
     */
    Group_Chat_Adapter(Context context, String userid, List<Group_Chat_GetSet> mDataSet, Map<String, Map> userdata_map, OnItemClickListener listener, OnLongClickListener long_listener) {
        this.mDataSet = mDataSet;
        this.context = context;
        this.listener = listener;
        this.long_listener = long_listener;
        this.userid = userid;
        this.userdata_map = userdata_map;
        today_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Each view type code maps to one layout and one holder class. Image, location and gif rows
     * share Chatimageviewholder, and text and contact rows share Chatviewholder. The holder class
     * chosen here must match the cast onBindViewHolder makes for the same type string. Otherwise
     * the cast throws inside its try block and the row is left unbound.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v;
        switch (viewType) {
            case my_text_message:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_my, viewGroup, false);

                return new Chatviewholder(v);
            case my_picture_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_image_my, viewGroup, false);

                return new Chatimageviewholder(v);

            case picture_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_image, viewGroup, false);

                return new Chatimageviewholder(v);

            case text_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_text, viewGroup, false);

                return new Chatviewholder(v);

            case mygifimage:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_gif_my, viewGroup, false);


                return new Chatimageviewholder(v);
            case othergifimage:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_gif, viewGroup, false);

                return new Chatimageviewholder(v);

            case my_audio_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_audio_my, viewGroup, false);

                return new Chataudioviewholder(v);
            case other_audio_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_audio, viewGroup, false);

                return new Chataudioviewholder(v);
            case other_video_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_video, viewGroup, false);

                return new ChatVideoviewholder(v);
            case my_video_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_video_my, viewGroup, false);

                return new ChatVideoviewholder(v);
            case my_document_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_chat_document_my, viewGroup, false);

                return new Chatdocumentviewholder(v);
            case other_document_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_pdf, viewGroup, false);

                return new Chatdocumentviewholder(v);

            case alert_message:

                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_chat_alert, viewGroup, false);

                // Alert rows use the inner Alertviewholder, which only has a message and a date
                // text.
                return new Alertviewholder(v);


            // getItemViewType returns only the thirteen codes handled above, so it never leads
            // here.
            default:
                v = null;
        }

        return null;
    }


    @Override
    public int getItemCount() {
        // Reports the live size of the shared list. After changing that list, the owner has to
        // notify the adapter so row positions stay in step.
        return mDataSet.size();

    }

    /**
     * Binds one row in a fixed sequence. It sets the sender header for others' messages, then the
     * time, then the type-specific content, the date header, the reply preview, and finally the
     * click bindings. The type strings tested here must match those in getItemViewType. An
     * exception anywhere in the body is caught and ends binding, leaving the rest of that row as
     * the recycled holder had it.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {

        Group_Chat_GetSet message = mDataSet.get(i);

        try {

            // Plain text message, bound to a Chatviewholder.
            if (message.getType().equals("text")) {

                Chatviewholder model = ((Chatviewholder) viewHolder);


                // The sender's name and avatar are set only for other people's messages. Own
                // messages leave user_name and user_image untouched. For example, sender "u7" with
                // a userdata_map entry named "Ann" shows "Ann"; with no entry, it falls back to
                // the name stored on the message.
                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            // user_pic is parsed as a URI string and handed to the ImageView.
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        // Null and empty image strings are skipped, so no Uri is parsed from them.
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                // Shows the clock time, such as "02:05 PM", from the message timestamp.
                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));
                model.message.setText(message.getText());


                // Decides from the previous message whether this row shows a day header.
                Show_Top_date(i, model.datetxt);


                // A non-null reply id shows the quoted text. Setting GONE otherwise matters
                // because holders are recycled and may still show an earlier row's reply.
                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }
                // Text rows get only the long-press listener.
                model.bind(mDataSet.get(i), long_listener);
            } else if (message.getType().equals("contact")) {

                // Contact messages reuse the text holder but render their text as HTML.
                Chatviewholder model = ((Chatviewholder) viewHolder);

                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));

                // The flagged fromHtml overload exists from API 24 (N). Older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    model.message.setText(Html.fromHtml(message.getText(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    model.message.setText(Html.fromHtml(message.getText()));
                }


                Show_Top_date(i, model.datetxt);


                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }
                model.bind(mDataSet.get(i), long_listener);


            }

            else if (message.getType().equals("image")) {

                // Image message; the picture comes from the message's pic_url.
                final Chatimageviewholder model = ((Chatimageviewholder) viewHolder);


                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));

                // With no picture URL, the image view is left untouched.
                if (message.getPic_url() != null && !message.getPic_url().equals("")) {
                    Uri imageUri = Uri.parse(message.getPic_url());
                    model.chatimage.setImageURI(imageUri);
                }


                Show_Top_date(i, model.datetxt);


                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }

                model.bind(mDataSet.get(i), listener, long_listener);

            } else if (message.getType().equals("location")) {

                // Location message, shown as a static map picture in the image holder.
                final Chatimageviewholder model = ((Chatimageviewholder) viewHolder);


                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));

                if (message.getLat() != null && message.getLng() != null) {
                    // Functions builds a static map image URL from the latitude and longitude. The
                    // image appears only when both coordinates are present.
                    Uri imageUri = Uri.parse(Functions.Get_static_map_view_url(context, message.getLat(), message.getLng()));
                    model.chatimage.setImageURI(imageUri);
                }


                Show_Top_date(i, model.datetxt);


                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }

                model.bind(mDataSet.get(i), listener, long_listener);

            } else if (message.getType().equals("audio")) {

                // Audio row. The play button, progress bar and visualizer bars are switched in
                // three steps, and each later step can override an earlier one.
                final Chataudioviewholder model = ((Chataudioviewholder) viewHolder);


                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }

                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));


                // A pic_url of "none" on the user's own message shows the progress bar instead of
                // the play button. Every other case starts with the play button.
                if (message.getSender_id().equals(Variables.user_id) && message.getPic_url().equals("none")) {


                    model.p_bar.setVisibility(View.VISIBLE);
                    model.play_btn.setVisibility(View.GONE);

                } else {
                    model.p_bar.setVisibility(View.GONE);
                    model.play_btn.setVisibility(View.VISIBLE);
                }

                // download_pref maps a chat id to a download id string. When an entry exists, the
                // download's status decides the spinner. This overrides the step above.
                String download_id = MainActivity.download_pref.getString(message.getChat_id(), "");
                if (!download_id.equals("")) {
                    String status = Functions.Check_Image_Status(context, Long.parseLong(download_id));

                    // A finished download, whether failed or successful, restores the play button.
                    // Its entry is then removed with a synchronous commit, so later binds skip the
                    // status query. Any other status keeps the spinner.
                    if (status.equals("STATUS_FAILED") || status.equals("STATUS_SUCCESSFUL")) {


                        model.p_bar.setVisibility(View.GONE);
                        model.play_btn.setVisibility(View.VISIBLE);
                        MainActivity.download_pref.edit().remove(message.getChat_id()).commit();

                    } else {
                        model.p_bar.setVisibility(View.VISIBLE);
                        model.play_btn.setVisibility(View.GONE);
                    }
                }


                Show_Top_date(i, model.datetxt);


                // Finds the local file from the group id, chat id and "mp3" extension. Its
                // duration is shown only if the file exists.
                File f = new File(Functions.Get_full_file_path(message.getGroup_id(), message.getChat_id(), "mp3"));

                if (f.exists()) {
                    model.total_time.setText(getfileduration(Uri.parse(f.getAbsolutePath())));
                } else {
                    // Clears any duration left over from a recycled row.
                    model.total_time.setText(null);
                }

                // If this message is the one Group_Chat_F is playing and a player exists, the play
                // button is replaced by visualizer bars attached to that player's audio session.
                if (Group_Chat_F.playing_id.equals(message.chat_id)) {
                    if (Group_Chat_F.mediaplayer != null) {
                        model.play_btn.setVisibility(View.GONE);
                        model.audio_bars.setVisibility(View.VISIBLE);
                        model.audio_bars.setAudioSessionId(Group_Chat_F.mediaplayer.getAudioSessionId());

                    }

                } else {
                    model.audio_bars.setVisibility(View.GONE);
                    // Other rows hide the bars. The play button comes back only if no spinner is
                    // showing, so the two never appear together.
                    if (model.p_bar.getVisibility() == View.GONE) {
                        model.play_btn.setVisibility(View.VISIBLE);
                    }

                }


                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }

                // Media rows get both the tap listener and the long-press listener.
                model.bind(mDataSet.get(i), listener, long_listener);


            } else if (message.getType().equals("gif")) {
                // Gif message; pic_url holds only the middle part of the gif address.
                final Chatimageviewholder model = ((Chatimageviewholder) viewHolder);

                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));


                Show_Top_date(i, model.datetxt);


                // Builds the address by wrapping pic_url between the two fixed parts in Variables.
                // Disk caching is turned off for it, so Glide keeps no disk copy between loads.
                Glide.with(context).load(Variables.gif_firstpart_chat + message.getPic_url() + Variables.gif_secondpart_chat).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(model.chatimage);

                if (message.getReply_id() != null) {
                    model.reply_txt.setVisibility(View.VISIBLE);
                    model.reply_txt.setText(message.getReply_txt());
                } else {
                    model.reply_txt.setVisibility(View.GONE);
                }

                model.bind(mDataSet.get(i), listener, long_listener);

            } else if (message.getType().equals("document")) {

                // Document row. It shows a spinner while a download or upload is in progress, and
                // a thumbnail of the PDF's first page.
                final Chatdocumentviewholder model = ((Chatdocumentviewholder) viewHolder);

                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));


                // Same download check as audio, but with no play button to restore.
                String download_id = MainActivity.download_pref.getString(message.getChat_id(), "");
                if (!download_id.equals("")) {
                    String status = Functions.Check_Image_Status(context, Long.parseLong(download_id));

                    if (status.equals("STATUS_FAILED") || status.equals("STATUS_SUCCESSFUL")) {


                        model.p_bar.setVisibility(View.GONE);
                        MainActivity.download_pref.edit().remove(message.getChat_id()).commit();

                    } else {
                        model.p_bar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no tracked download, the spinner shows only while pic_url is "none" and
                    // the group file-sending service is running. The instance is created here only
                    // to obtain its class.
                    if (message.getPic_url().equals("none") && (Functions.isMyServiceRunning(context, new Group_Send_file_Service().getClass()))) {
                        model.p_bar.setVisibility(View.VISIBLE);
                    } else
                        model.p_bar.setVisibility(View.GONE);
                }


                // A thumbnail is drawn only when the PDF is stored locally under the group and
                // chat ids. Otherwise chatimage is left as it was.
                File file = new File(Functions.Get_full_file_path(message.getGroup_id(), message.getChat_id(), "pdf"));
                if (file.exists())
                    generate_image_from_pdf(Uri.fromFile(file), model.chatimage);


                Show_Top_date(i, model.datetxt);
                model.bind(mDataSet.get(i), listener, long_listener);
            } else if (message.getType().equals("video")) {

                // Video row. It uses the same spinner logic as documents and a preview frame.
                final ChatVideoviewholder model = ((ChatVideoviewholder) viewHolder);

                if (!message.getSender_id().equals(Variables.user_id)) {
                    if (userdata_map.containsKey(message.getSender_id())) {

                        Map user_map = userdata_map.get(message.getSender_id());
                        model.user_name.setText((String) user_map.get("name"));
                        if (user_map.get("user_pic") != null) {
                            Uri imageUri = Uri.parse((String) user_map.get("user_pic"));
                            model.user_image.setImageURI(imageUri);
                        }

                    } else {
                        model.user_name.setText(message.getSender_name());
                        if (message.getRec_img() != null && !message.getRec_img().equals("")) {
                            Uri imageUri = Uri.parse(message.getRec_img());
                            model.user_image.setImageURI(imageUri);
                        }
                    }
                }


                model.msg_date.setText(Show_Message_Time(message.getTimestamp()));

                // A finished download clears the spinner and removes its tracking entry. A
                // download still in progress keeps the spinner.
                String download_id = MainActivity.download_pref.getString(message.getChat_id(), "");
                if (!download_id.equals("")) {
                    String status = Functions.Check_Image_Status(context, Long.parseLong(download_id));

                    if (status.equals("STATUS_FAILED") || status.equals("STATUS_SUCCESSFUL")) {


                        model.p_bar.setVisibility(View.GONE);
                        MainActivity.download_pref.edit().remove(message.getChat_id()).commit();

                    } else {
                        model.p_bar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without a tracked download, the spinner shows only while the send service
                    // runs for a message whose pic_url is "none".
                    if (message.getPic_url().equals("none") && (Functions.isMyServiceRunning(context, new Group_Send_file_Service().getClass()))) {
                        model.p_bar.setVisibility(View.VISIBLE);
                    } else
                        model.p_bar.setVisibility(View.GONE);
                }



                Show_Top_date(i, model.datetxt);


                // A local mp4 is handed to Glide as the preview. Without one, a black drawable is
                // loaded, which also replaces any frame left from a recycled row.
                File file = new File(Functions.Get_full_file_path(message.getGroup_id(), message.getChat_id(), "mp4"));
                if (file.exists())
                    Glide.with(context).load(Uri.fromFile(file)).into(model.chatimage);
                else {
                    ColorDrawable clr = new ColorDrawable(context.getResources().getColor(R.color.colorBlack));
                    Glide.with(context).load(clr).into(model.chatimage);

                }


                model.bind(mDataSet.get(i), listener, long_listener);
            } else if (message.getType().equals("alert")) {

                // Alert rows show white text on a rounded green background. The event text follows
                // "you" or the sender's name. For example, the current user's alert with text
                // "joined" reads "you joined".
                Alertviewholder model = ((Alertviewholder) viewHolder);


                model.message.setTextColor(Color.WHITE);
                model.message.setBackground(context.getResources().getDrawable(R.drawable.d_round_green_background));

                // This check uses the userid field, while the sender headers above compare against
                // Variables.user_id.
                if (userid.equals(message.getSender_id())) {
                    model.message.setText("you " + message.getText());
                } else {

                    if (userdata_map.containsKey(message.getSender_id())) {
                        Map user_map = userdata_map.get(message.getSender_id());
                        model.message.setText(user_map.get("name") + " " + message.getText());
                    } else {
                        model.message.setText(message.getSender_name() + " " + message.getText());
                    }
                }


                Show_Top_date(i, model.datetxt);
            } else if (message.getType().equals("delete")) {
                // Deleted messages never show their own text, only who deleted them, using the
                // same name lookup order as alerts.
                Alertviewholder model = ((Alertviewholder) viewHolder);

                if (userid.equals(message.getSender_id())) {
                    model.message.setText("You " + " have deleted this message");
                } else {

                    if (userdata_map.containsKey(message.getSender_id())) {
                        Map user_map = userdata_map.get(message.getSender_id());
                        model.message.setText(user_map.get("name") + " have deleted this message");
                    } else {
                        model.message.setText(message.getSender_name() + " have deleted dthis message");
                    }
                }


                Show_Top_date(i, model.datetxt);


            }

        } catch (Exception e) {
        }
    }

    /**
     * Checks the type string in order and splits each media type by whether the sender equals
     * userid. Image and location share picture codes, text and contact share text codes, and
     * anything unmatched, including "delete", gets alert_message.
     */
    @Override
    public int getItemViewType(int i) {

        Group_Chat_GetSet message = mDataSet.get(i);


        if (message.getType().equals("image") || message.getType().equals("location")) {
            if ((message.getSender_id()).equals(userid)) {
                return my_picture_message;
            } else {
                return picture_message;
            }
        } else if (message.getType().equals("text") || message.getType().equals("contact")) {

            if (message.getSender_id().equals(userid)) {
                return my_text_message;
            } else {
                return text_message;
            }
        } else if (mDataSet.get(i).getType().equals("gif")) {

            if (mDataSet.get(i).getSender_id().equals(userid)) {
                return mygifimage;
            } else {
                return othergifimage;
            }
        } else if (mDataSet.get(i).getType().equals("audio")) {
            if (mDataSet.get(i).getSender_id().equals(userid)) {
                return my_audio_message;
            } else {
                return other_audio_message;
            }
        } else if (mDataSet.get(i).getType().equals("video")) {
            if (mDataSet.get(i).getSender_id().equals(userid)) {
                return my_video_message;
            } else {
                return other_video_message;
            }

        } else if (mDataSet.get(i).getType().equals("document")) {
            if (mDataSet.get(i).getSender_id().equals(userid)) {
                return my_document_message;
            } else {
                return other_document_message;
            }

        } else {

            return alert_message;
        }
    }


    /**
     * Receives the tapped message and the view that was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Group_Chat_GetSet item, View v);
    }

    /**
     * Receives the long-pressed message and its view.
     */
    public interface OnLongClickListener {
        void onLongclick(Group_Chat_GetSet item, View v);
    }


    /**
     * Shows a day header above a message when its label from Functions.Date_to_today_or_yesterday
     * differs from the previous message's label. Position 0 always shows it. For example, if
     * positions 4 and 5 get the same label, position 5's header is hidden. Because a row depends
     * on its predecessor, inserting or removing a message can change the header the next row
     * needs.
     */
    public void Show_Top_date(int position, TextView datetxt) {
        Group_Chat_GetSet message = mDataSet.get(position);
        String current_date = Functions.Date_to_today_or_yesterday(context, message.getTimestamp());


        if (position != 0) {
            Group_Chat_GetSet msgbefore = mDataSet.get(position - 1);
            String previousdate = Functions.Date_to_today_or_yesterday(context, msgbefore.getTimestamp());

            if (current_date.equals(previousdate)) {
                datetxt.setVisibility(View.GONE);
            } else {
                datetxt.setVisibility(View.VISIBLE);
                datetxt.setText(current_date);
            }
        } else {
            datetxt.setVisibility(View.VISIBLE);
            datetxt.setText(current_date);
        }

    }


    /**
     * Parses the stored timestamp with the shared Variables.df pattern and formats it as 12-hour
     * "hh:mm a". For example, a parsed 14:05 becomes "02:05 PM", with the AM/PM marker following
     * the default locale. When parsing fails, the stack trace is printed and the literal string
     * "null" is returned.
     */
    public String Show_Message_Time(String date) {

        SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");
        Date date1 = null;

        try {
            date1 = Variables.df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 != null) {
            return df2.format(date1);
        } else {
            return "null";
        }
    }


    /**
     * Holds the two text views used by alert rows, which also serve delete messages and any
     * unrecognised type.
     */
    class Alertviewholder extends RecyclerView.ViewHolder {
        View view;
        TextView message, datetxt;

        public Alertviewholder(View itemView) {
            super(itemView);
            this.view = itemView;
            message = view.findViewById(R.id.message);
            datetxt = view.findViewById(R.id.datetxt);
        }
    }


    /**
     * Renders page 0 of the PDF at one pixel per PDF point and sets the result on the image view.
     * The work runs on the calling thread during binding. For example, a 612 by 792 point page
     * becomes a 612 by 792 ARGB_8888 bitmap of 1,938,816 bytes. Any failure, such as an unreadable
     * file, is swallowed and the view keeps its previous image.
     */
    public void generate_image_from_pdf(Uri pdfUri, ImageView imageView) {
        PdfiumCore pdfiumCore = new PdfiumCore(context);
        try {
            // The descriptor is opened read-only through the content resolver, which accepts the
            // file URIs built in onBindViewHolder.
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(pdfUri, "r");
            PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

            // render the first page as a thumbnail
            pdfiumCore.openPage(pdfDocument, 0);
            // Page size is read in points and used directly as the bitmap size in pixels.
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);


            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The draw offset is (0, 0) and the draw size is the full bitmap, so the whole page
            // fills it.
            pdfiumCore.renderPageBitmap(pdfDocument, bmp, 0, 0, 0, width, height);
            imageView.setImageBitmap(bmp);
            pdfiumCore.closeDocument(pdfDocument);
        } catch (Exception e) {
        }
    }


    /**
     * Reads the media duration in milliseconds and formats it as two-digit minutes and seconds.
     * Any failure, including missing duration metadata that makes parseInt throw, returns null,
     * which the caller sets as empty text.
     */
    public String getfileduration(Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            String out;

            String timeString =
                    retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);

            // duration is in milliseconds, formatted as mm:ss
            int millis = Integer.parseInt(timeString);
            // Whole seconds within the current minute. For example, 75,500 ms gives 75 % 60 = 15.
            int seconds = (millis / 1000) % 60;
            // Whole minutes wrapped at 60, so hours are dropped. For example, 75,500 ms gives
            // "01:15", and 3,725,000 ms gives 62 % 60 = 2, shown as "02:05".
            long minutes = (millis / (1000 * 60)) % 60;
            out = String.format("%02d:%02d", minutes, seconds);


            return out;
        } catch (Exception e) {
            return null;
        }
    }


}
