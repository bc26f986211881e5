package com.miderel.wowchat.Chat.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_Adapter;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.ChatAdapter;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Holder for image, location and gif rows. chatimage is typed ImageView: the image and location
 * layouts hold a SimpleDraweeView there (setImageURI loads the remote picture or static map), the
 * gif layouts a plain ImageView that Glide fills.
 */
public class Chatimageviewholder extends RecyclerView.ViewHolder {
    public View view;
    public ImageView chatimage, message_seen, not_send_message_icon;
    public TextView msg_date, datetxt, reply_txt, user_name;
    public ProgressBar p_bar;
    public SimpleDraweeView user_image;

    /**
     * findViewById gives null for an id the inflated layout lacks, so each field is only usable on
     * layouts that hold that view.
     */
    public Chatimageviewholder(View itemView) {
        super(itemView);
        view = itemView;
        chatimage = itemView.findViewById(R.id.chatimage);
        message_seen = itemView.findViewById(R.id.message_seen);
        not_send_message_icon = itemView.findViewById(R.id.not_send_message_icon);
        msg_date = itemView.findViewById(R.id.msg_date);
        datetxt = itemView.findViewById(R.id.datetxt);
        reply_txt = itemView.findViewById(R.id.reply_txt);
        p_bar = itemView.findViewById(R.id.p_bar);
        user_name = itemView.findViewById(R.id.user_name);
        user_image = itemView.findViewById(R.id.user_image);
    }

    /**
     * A tap on the picture opens it (full image, or the map for a location); a long press opens
     * the message options. A tap on the quoted reply jumps to the replied message.
     */
    public void bind(final Chat_GetSet item, final ChatAdapter.OnItemClickListener listener,
                     final ChatAdapter.OnLongClickListener long_listener) {
        // One listener serves both the picture and the quoted reply; the receiver tells them apart
        // by the view passed in.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        };
        chatimage.setOnClickListener(click);
        // reply_txt is used unchecked, so every layout inflated with this holder needs that id or
        // this line throws.
        reply_txt.setOnClickListener(click);
        chatimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                // Returning true consumes the long press, so no click follows it on the same
                // picture.
                return true;
            }
        });
    }

    /**
     * Same wiring as the one-to-one bind, for group messages. Unlike group text rows, the quoted
     * reply here is tappable.
     */
    public void bind(final Group_Chat_GetSet item, final Group_Chat_Adapter.OnItemClickListener listener,
                     final Group_Chat_Adapter.OnLongClickListener long_listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        };
        chatimage.setOnClickListener(click);
        reply_txt.setOnClickListener(click);
        chatimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                return true;
            }
        });
    }
}
