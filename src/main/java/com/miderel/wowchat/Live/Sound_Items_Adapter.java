/*
 * Shows the sounds of one category as fixed-width rows, each with a name, a description and a
 * thumbnail loaded through Picasso. The row, its done button and its favourite button all report
 * clicks to the same listener, together with the row's position and its sound item. The listener
 * is passed in at construction and decides what each click does.
 */
package com.miderel.wowchat.Live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Live.FavouriteSounds.Sounds_GetSet;
import com.miderel.wowchat.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Reads the list given at construction on every count and bind, so changes to that list show only
 * after the adapter is notified.
 */
class Sound_Items_Adapter extends RecyclerView.Adapter<Sound_Items_Adapter.CustomViewHolder> {


    public Context context;
    ArrayList<Sounds_GetSet> datalist;
    public OnItemClickListener listener;

    public Sound_Items_Adapter(Context context, ArrayList<Sounds_GetSet> data,  OnItemClickListener listener) {

        this.context = context;
        this.datalist = data;
        this.listener = listener;
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound_layout, parent, false);
        // Sets each row to a fixed width of Variables.screen_width minus 50 pixels, so rows share
        // one width rather than sizing to their content.
        view.setLayoutParams(new RecyclerView.LayoutParams(Variables.screen_width-50, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);

    }

    @Override
    public int getItemCount() {

        return datalist.size();
    }


    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        // Stops this holder from being reused, so each bound position gets its own views and its
        // own click listeners.
        holder.setIsRecyclable(false);
        final Sounds_GetSet sound_getSet = datalist.get(position);


        // Any exception thrown while filling the row is caught and ignored, so later steps are
        // skipped and the row keeps whatever was already set.
        try {
            holder.bind(position,datalist.get(position),listener);
            holder.sound_name.setText(sound_getSet.sound_name);
            holder.description_txt.setText(sound_getSet.description);


            // Replaces an empty thumbnail path with the text "Null", so Picasso is always given a
            // non-empty path; until an image loads, the placeholder drawable is shown.
            if(sound_getSet.thum.equals("")){
                sound_getSet.thum="Null";
            }
            Picasso.get()
                    .load(sound_getSet.thum)
                    .placeholder(context.getResources().getDrawable(R.drawable.image_placeholder))
                    .into(holder.sound_image);


        } catch (Exception e) {

        }
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView sound_name;
        TextView description_txt;
        ImageView sound_image;
        ImageButton fav_btn,done;


        public CustomViewHolder(View convertView) {
            super(convertView);

            done = convertView.findViewById(R.id.done);
            fav_btn = convertView.findViewById(R.id.fav_btn);
            sound_name = convertView.findViewById(R.id.sound_name);
            description_txt = convertView.findViewById(R.id.description_txt);
            sound_image = convertView.findViewById(R.id.sound_image);
        }

        /**
         * Sets three click handlers that each forward the clicked view, pos and item, so the
         * listener tells the row, done and favourite apart only by the view argument.
         */
        public void bind(final int pos, final Sounds_GetSet item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view,pos, item);

                }
            });
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view,pos, item);

                }
            });
            fav_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view,pos, item);

                }
            });
        }
    }

    /**
     * Implemented by the caller, which gets the view that was clicked, its position in this
     * adapter's list and that position's sound item.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int pos, Sounds_GetSet item);
    }



}
