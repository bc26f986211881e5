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
 * Holder for document (PDF) rows: chatimage shows the first page of the downloaded file, p_bar
 * the upload or download in progress.
 */
public class Chatdocumentviewholder extends RecyclerView.ViewHolder {
    public View view;
    public ImageView chatimage, message_seen;
    public TextView msg_date, datetxt, user_name;
    public ProgressBar p_bar;
    public SimpleDraweeView user_image;

    public Chatdocumentviewholder(View itemView) {
        super(itemView);
        view = itemView;
        chatimage = itemView.findViewById(R.id.chatimage);
        message_seen = itemView.findViewById(R.id.message_seen);
        msg_date = itemView.findViewById(R.id.msg_date);
        datetxt = itemView.findViewById(R.id.datetxt);
        p_bar = itemView.findViewById(R.id.p_bar);
        user_name = itemView.findViewById(R.id.user_name);
        user_image = itemView.findViewById(R.id.user_image);
    }

    /** A tap opens the PDF (or starts its download); a long press opens the message options. */
    public void bind(final Chat_GetSet item, final ChatAdapter.OnItemClickListener listener,
                     final ChatAdapter.OnLongClickListener long_listener) {
        chatimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        });
        chatimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                return true;
            }
        });
    }

    public void bind(final Group_Chat_GetSet item, final Group_Chat_Adapter.OnItemClickListener listener,
                     final Group_Chat_Adapter.OnLongClickListener long_listener) {
        chatimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        });
        chatimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                return true;
            }
        });
    }
}
