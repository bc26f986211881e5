/*
 * Adapts a list of call-history records to RecyclerView rows that show the other party's name and
 * avatar, the call description and time, a direction icon and a call-type icon. Rows are read from
 * a filtered list that starts out as the full list; the Filter builds a new list off the main
 * thread and publishes it back into that field before redrawing. Taps on the row or the avatar and
 * long presses on the row are handed to the two listener interfaces passed to the constructor.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;

public class Chat_history_adapter extends RecyclerView.Adapter<Chat_history_adapter.CustomViewHolder> implements Filterable {

    /**
     * Full unfiltered list; searches always run against this one.
     */
    ArrayList<History_GetSet> dataList;
    /**
     * List the rows are actually drawn from; replaced by each published filter result.
     */
    ArrayList<History_GetSet> dataList_filter;
    ArrayList<String> selected_id_list;

    public Context context;
    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;
    /**
     * Day of the month (1 to 31) captured when the adapter is built.
     */
    Integer today_day=0;




    /**
     * After the assignments below, both list fields refer to the caller's list itself, so every
     * row is shown until a filter result is published.
     */
    public Chat_history_adapter(Context context, ArrayList<History_GetSet> dataList, ArrayList<String> selected_id_list, OnItemClickListener listener, OnLongItemClickListener longlistener){
        this.dataList = new ArrayList<>();
        this.dataList_filter = new ArrayList<>();
        this.selected_id_list = new ArrayList<>();
        this.context = context;
        this.dataList = dataList;
        this.dataList_filter = dataList;
        this.selected_id_list = selected_id_list;
        this.listener = listener;
        this.longlistener = longlistener;

        Calendar c = Calendar.getInstance();
        today_day = c.get(Calendar.DAY_OF_MONTH);

    }



    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // Inflating with a null parent drops the layout root's XML layout params, so full-width,
        // wrap-height params are set explicitly.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_inbox_list, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so positions always index into dataList_filter.
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {

        final History_GetSet getset = dataList_filter.get(position);

        // The emptiness check looks at the full list, not the filtered one; when it is empty the
        // row's upper layout is hidden instead of being bound.
        if(dataList.size()>0){

            holder.bind(getset,listener,longlistener);

            // Matching ignores case, so "Outgoing" and "OUTGOING" both take the outgoing branch
            // and show the receiver's name and image; incoming and missed calls show the sender's.
            switch (getset.getCallDescription().toLowerCase()){
                case "incoming":
                    holder.message_icon.setVisibility(View.VISIBLE);
                    holder.message_icon.setImageDrawable(context.getResources().getDrawable( R.drawable.incoming ));
                    setData(holder,getset.getCallTime(),getset.getCallDescription(),getset.getS_name(),getset.s_image);
                    break;
                case "outgoing":
                    holder.message_icon.setVisibility(View.VISIBLE);
                    holder.message_icon.setImageDrawable(context.getResources().getDrawable( R.drawable.outgoing ));
                    setData(holder,getset.getCallTime(),getset.getCallDescription(),getset.getR_name(),getset.getR_image());
                    break;
                case "missed":
                    holder.message_icon.setVisibility(View.VISIBLE);
                    holder.message_icon.setImageDrawable(context.getResources().getDrawable( R.drawable.missed ));
                    setData(holder,getset.getCallTime(),getset.getCallDescription(),getset.getS_name(),getset.s_image);
                    break;
                // An unknown description hides the icon and shows the sender, as an incoming call.
                default:
                    holder.message_icon.setVisibility(View.GONE);
                    setData(holder,getset.getCallTime(),getset.getCallDescription(),getset.getS_name(),getset.s_image);
                    break;
            }

            // "video" gets the video icon, "audio" gets the phone icon tinted green with SRC_IN,
            // and any other type hides the icon.
            switch (getset.getCallType().toLowerCase()){
                case "video":
                    holder.calltypeIcon.setVisibility(View.VISIBLE);
                    holder.calltypeIcon.setImageDrawable(context.getResources().getDrawable( R.drawable.video_cam_green ));
                    break;
                case "audio":
                    holder.calltypeIcon.setVisibility(View.VISIBLE);
                    holder.calltypeIcon.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_phone ));
                    holder.calltypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green_color), PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    holder.calltypeIcon.setVisibility(View.GONE);
                    break;
            }

        } else {
            holder.upperlayout.setVisibility(View.GONE);
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainlayout,upperlayout;
        ImageView message_icon,calltypeIcon;
        TextView user_name , callDesc, date_created;
        SimpleDraweeView user_image;


        public CustomViewHolder(View view) {
            super(view);
            this.upperlayout = view.findViewById(R.id.upperlayout);
            this.message_icon = view.findViewById(R.id.message_icon);
            this.calltypeIcon = view.findViewById(R.id.calltypeIcon);
            this.mainlayout = view.findViewById(R.id.mainlayout);
            this.user_name = view.findViewById(R.id.username);
            this.callDesc = view.findViewById(R.id.message);
            this.date_created = view.findViewById(R.id.datetxt);
            this.user_image = view.findViewById(R.id.userimage);
        }


        /**
         * The row and the avatar both report to the same click listener, passing the tapped view
         * so the listener can tell them apart.
         */
        public void bind(final History_GetSet item, final OnItemClickListener listener, final OnLongItemClickListener longListener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view,item);
                }
            });

            this.user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v,item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longlistener.onLongItemClick(item);
                    // Consumed, so the click handling does not fire after it as well.
                    return true;
                }
            });
        }

    }

    /**
     * Fills the shared row views; callers choose which party's name and image to pass according to
     * the call direction.
     */
    void setData(@NonNull CustomViewHolder holder,String time, String desc, String name, String image){

        holder.date_created.setText(time);
        holder.callDesc.setText(desc);
        holder.user_name.setText(name);

        // A null or empty image string loads the placeholder link instead, so the avatar is never
        // left showing the previous row's image.
        if(image!=null && !image.equals("")){
            Uri imgaeurl = Uri.parse(image);
            holder.user_image.setImageURI(imgaeurl);
        } else {
            Uri imgaeurl = Uri.parse(Variables.Placeholder_link);
            holder.user_image.setImageURI(imgaeurl);
        }


    }


    @Override
    public Filter getFilter() {
        // A new Filter is built on every call; it reads dataList and writes dataList_filter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String Key = charSequence.toString();
                ArrayList<History_GetSet> filtered;
                // An empty query restores the full list.
                if (Key.isEmpty()) {
                    filtered = dataList;
                } else {
                    ArrayList<History_GetSet> filteredList = new ArrayList<>();
                    for (History_GetSet item : dataList) {

                        // Matching is case-insensitive and by substring on the party the row
                        // shows: query "an" keeps an outgoing call to "Dana" and a missed call
                        // from "Anna". Descriptions other than the three cases never match a
                        // non-empty query.
                        switch(item.getCallDescription().toLowerCase()){
                            case "incoming":
                            case "missed":
                                if (item.getS_name().toLowerCase().contains(Key.toLowerCase()))
                                    filteredList.add(item);
                                break;
                            case "outgoing":
                                if (item.getR_name().toLowerCase().contains(Key.toLowerCase()))
                                    filteredList.add(item);
                                break;
                        }


                    }
                    // performFiltering runs on a worker thread, so it only returns the list in the
                    // results; publishResults assigns the field.
                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; the field is set from the results before the list
                // redraws.
                dataList_filter = (ArrayList<History_GetSet>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }



    /**
     * Receives both row taps and avatar taps with the record of that row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, History_GetSet item);
    }

    /**
     * Receives long presses on a row with its record.
     */
    public interface OnLongItemClickListener {
        void onLongItemClick(History_GetSet item);
    }


}
