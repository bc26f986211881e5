/*
 * Each cell gets its picture from Glide and its click listener from bind. A tap passes the cell's
 * id to the listener given at construction. The adapter keeps the caller's list object, so changes
 * the caller makes to it show after a notify.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;

import java.util.ArrayList;

/**
 * Grid of the GIFs or stickers in the chat's bottom panel. The list holds Giphy media ids; each
 * cell loads gif_firstpart_chat + id + gif_secondpart_chat, the same address the chat rows use,
 * and a tap hands the id back to be sent.
 */
public class Gif_Adapter extends RecyclerView.Adapter<Gif_Adapter.CustomViewHolder> {
    Context context;
    /**
     * This is the caller's own list object, not a copy. Both the bind position and getItemCount
     * read it.
     */
    ArrayList<String> url_list;
    /**
     * The listener is not checked for null, so it must be set before any cell is tapped.
     */
    OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String item);
    }

    public Gif_Adapter(Context context, ArrayList<String> url_list, OnItemClickListener listener) {
        this.context = context;
        this.url_list = url_list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_layout, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        // The address is gif_firstpart_chat, then the id, then gif_secondpart_chat, joined with
        // nothing in between.
        final String id = url_list.get(position);
        Glide.with(context)
                .load(Variables.gif_firstpart_chat + id + Variables.gif_secondpart_chat)
                .into(holder.gif_image);
        // bind runs on every bind and replaces the listener, so a recycled cell reports the id it
        // now shows.
        holder.bind(id, listener);
    }

    @Override
    public int getItemCount() {
        return url_list.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView gif_image;

        public CustomViewHolder(View itemView) {
            super(itemView);
            gif_image = itemView.findViewById(R.id.gif_image);
        }

        /**
         * The item is captured as final in the listener. Binding again overwrites the earlier
         * click listener on itemView.
         */
        public void bind(final String item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
