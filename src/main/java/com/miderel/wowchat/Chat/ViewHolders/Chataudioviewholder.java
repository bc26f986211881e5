/*
 * The views are found once, when the holder is made, and the adapters choose one bind overload.
 * The 1-1 overload sends bubble taps to the three-argument onItemClick, which also gets a seek
 * bar, and reply taps to the two-argument one. The group overload sends both kinds of tap through
 * one two-argument listener. In both overloads a long press works only on the bubble, and each
 * bind replaces the listeners left by the holder's earlier message.
 */
package com.miderel.wowchat.Chat.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.Chat.Group.Group_Chat_Adapter;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.ChatAdapter;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Holder for voice-note rows. The whole bubble (audio_bubble) is the tap and long-press target;
 * play_btn, p_bar and audio_bars share one spot in it and the adapters show one at a time.
 */
public class Chataudioviewholder extends RecyclerView.ViewHolder {
    public View view, audio_bubble;
    public ImageView play_btn, message_seen;
    public ProgressBar p_bar;
    public AudioBarsView audio_bars;
    public TextView total_time, msg_date, datetxt, reply_txt, user_name;
    /**
     * This is the row's own seek bar. The 1-1 bind takes its seek bar as a parameter rather than
     * reading this field, so the caller decides which bar is passed.
     */
    public SeekBar myseekbarID;
    public SimpleDraweeView user_image;

    public Chataudioviewholder(View itemView) {
        super(itemView);
        view = itemView;
        audio_bubble = itemView.findViewById(R.id.audio_bubble);
        play_btn = itemView.findViewById(R.id.play_btn);
        message_seen = itemView.findViewById(R.id.message_seen);
        p_bar = itemView.findViewById(R.id.p_bar);
        audio_bars = itemView.findViewById(R.id.audio_bars);
        total_time = itemView.findViewById(R.id.total_time);
        msg_date = itemView.findViewById(R.id.msg_date);
        datetxt = itemView.findViewById(R.id.datetxt);
        reply_txt = itemView.findViewById(R.id.reply_txt);
        user_name = itemView.findViewById(R.id.user_name);
        user_image = itemView.findViewById(R.id.user_image);
        myseekbarID = itemView.findViewById(R.id.myseekbarID);
    }

    /**
     * 1-1 chat: a tap on the bubble plays or stops the note (or starts its download) and hands the
     * row's seek bar along so the screen can move it while playing.
     */
    public void bind(final Chat_GetSet item, final ChatAdapter.OnItemClickListener listener,
                     final ChatAdapter.OnLongClickListener long_listener, final SeekBar seekBar) {
        audio_bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seek bar is captured when bind runs, not looked up when the bubble is
                // tapped.
                listener.onItemClick(item, v, seekBar);
            }
        });
        audio_bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                return true;
            }
        });
        // A tap on the reply text uses the two-argument onItemClick with reply_txt as the view and
        // no seek bar.
        reply_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        });
    }

    /**
     * Group rows pass no seek bar. All three listeners must be non-null, because they are called
     * without checks.
     */
    public void bind(final Group_Chat_GetSet item, final Group_Chat_Adapter.OnItemClickListener listener,
                     final Group_Chat_Adapter.OnLongClickListener long_listener) {
        // One listener object serves both the bubble and the reply text. v is whichever of the two
        // was tapped.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v);
            }
        };
        audio_bubble.setOnClickListener(click);
        reply_txt.setOnClickListener(click);
        // The reply text gets no long-press listener in either overload; only the bubble does.
        audio_bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long_listener.onLongclick(item, v);
                // Returning true consumes the long press, so the bubble's click listener does not
                // also run.
                return true;
            }
        });
    }
}
