package com.miderel.wowchat.Chat.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_Adapter;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.ChatAdapter;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Holder for text, contact and deleted-message rows of both chat adapters. The same class is
 * inflated with the "my", "other" and group layouts, so a view that a layout does not have
 * (message_seen on others' rows, user_name and user_image outside group rows) stays null.
 */
public class Chatviewholder extends RecyclerView.ViewHolder {
    public View view;
    public TextView message, msg_date, datetxt, reply_txt, user_name;
    public ImageView message_seen;
    public SimpleDraweeView user_image;

    /**
     * Each bind below may only touch views that every layout used with it has.
     */
    public Chatviewholder(View itemView) {
        super(itemView);
        view = itemView;
        message = itemView.findViewById(R.id.msgtxt);
        msg_date = itemView.findViewById(R.id.msg_date);
        datetxt = itemView.findViewById(R.id.datetxt);
        reply_txt = itemView.findViewById(R.id.reply_txt);
        message_seen = itemView.findViewById(R.id.message_seen);
        user_name = itemView.findViewById(R.id.user_name);
        user_image = itemView.findViewById(R.id.user_image);
    }

    /**
     * A long press on the text bubble (id msgtxt) opens the message options, or the delete-for-me
     * prompt for a deleted message. A tap on the quoted reply jumps to the replied message.
     */
    public void bind(final Chat_GetSet item, final ChatAdapter.OnItemClickListener listener,
                     final ChatAdapter.OnLongClickListener long_listener) {
        // msgtxt is used unchecked in both binds, so every layout of this holder needs it.
        message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                // Returning true consumes the press, so no click is delivered after it.
                return true;
            }
        });
        // A layout without reply_txt would throw here, so all one-to-one layouts must have it.
        reply_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        });
    }

    /**
     * Group text rows get only the long-press listener, so their quoted reply is not tappable.
     */
    public void bind(final Group_Chat_GetSet item, final Group_Chat_Adapter.OnLongClickListener long_listener) {
        // No click listener is set here, so a quoted reply in a group text row does nothing on
        // tap.
        message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                return true;
            }
        });
    }
}
