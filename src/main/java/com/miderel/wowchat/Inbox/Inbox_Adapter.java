/*
 * Adapter that feeds a RecyclerView of inbox conversation rows and supports search by name. The
 * constructor takes the caller's conversation list and selection list. getItemCount and
 * onBindViewHolder read the displayed list, which starts as that same list object and is replaced
 * only when getFilter's publishResults runs. Each bound row shows a name, the last message, a
 * date, an avatar, an unread badge, a media-type icon and a selection highlight. Taps and long
 * presses go to the two caller-supplied listener interfaces.
 */
package com.miderel.wowchat.Inbox;

import android.content.Context;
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
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;

public class Inbox_Adapter extends RecyclerView.Adapter<Inbox_Adapter.CustomViewHolder> implements Filterable {
    public Context context;
    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;
    /**
     * Full conversation list. Searches always filter from this list, never from dataList_filter,
     * so clearing the search brings every row back.
     */
    ArrayList<Inbox_Get_Set> dataList = new ArrayList<>();
    /**
     * Rows currently displayed. The constructor points this at the same list object as dataList,
     * so until a filter publishes, changes the caller makes to that list appear here once the
     * adapter is notified.
     */
    ArrayList<Inbox_Get_Set> dataList_filter = new ArrayList<>();
    /**
     * Ids of selected conversations, held as the caller's own list. Rows whose getRid is in it are
     * drawn highlighted, so the caller must notify the adapter after changing it.
     */
    ArrayList<String> selected_id_list;
    Integer today_day = 0;
    public Inbox_Adapter(Context context, ArrayList<Inbox_Get_Set> dataList, ArrayList<String> selected_id_list, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        this.dataList_filter = dataList;
        this.selected_id_list = selected_id_list;
        this.listener = listener;
        this.longlistener = longlistener;
        today_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating without a parent drops the layout root's size attributes, so the next line
        // sets full-width, wrap-height params explicitly.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_inbox_list, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder customViewHolder, final int i) {
        // Position i indexes the displayed (filtered) list, matching getItemCount.
        final Inbox_Get_Set item = dataList_filter.get(i);
        // When the full list is empty the row is hidden instead of filled.
        if (dataList.size() > 0) {

            customViewHolder.bind(item, listener, longlistener);

            customViewHolder.bind(item, listener, longlistener);


            // Date text comes from the shared Functions helper, applied to the item's timestamp.
            customViewHolder.date_created.setText(Functions.ChangeDate_to_today_or_yesterday(context, item.getTimestamp()));
            customViewHolder.last_message.setText(item.getMsg());
            customViewHolder.user_name.setText(item.getName());


            // A missing or empty picture falls back to the shared placeholder image, so a recycled
            // holder never keeps a previous row's avatar.
            if (item.getPic() != null && !item.getPic().equals("")) {
                Uri uri = Uri.parse(item.getPic());
                customViewHolder.user_image.setImageURI(uri);
            } else {
                Uri uri = Uri.parse(Variables.Placeholder_link);
                customViewHolder.user_image.setImageURI(uri);
            }

            // Unique per position: row 2 gets "2myscrollanim". A shared-element transition needs
            // the same name on its target view.
            ViewCompat.setTransitionName(customViewHolder.user_image, i + "myscrollanim");

            // Unread badge: a count of "3" shows the badge with that text, while null or "0" hides
            // it. Both branches set visibility because holders are reused.
            if (item.getCount() != null && !item.getCount().equals("0")) {
                customViewHolder.message_count_txt.setText(item.getCount());
                customViewHolder.message_count_txt.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.message_count_txt.setVisibility(View.GONE);
            }
            // Selected rows get the tick and a gray background; others get white and no tick.
            // Setting both states on every bind undoes whatever a recycled holder showed before.
            if (selected_id_list.contains(item.getRid())) {
                customViewHolder.round_tick.setVisibility(View.VISIBLE);
                customViewHolder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.lightgraycolor));
            } else {
                customViewHolder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                customViewHolder.round_tick.setVisibility(View.GONE);
            }
       // The last message is compared in lowercase, so "Send an Image" matches "send an image".
       // Image and gif messages share one icon, pdf and document messages share another, and any
       // other text hides the icon.
       switch (item.getMsg().toLowerCase()) {
                case "send an image":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image));
                    break;
                case "send an gif":
                case "send a gif":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image));
                    break;
                case "send an audio":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_voice_message));
                    break;
                case "send an video":
                case "send a video":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_video_message));
                    break;
                case "send a pdf":
                case "send an document":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc_message));
                    break;
                case "send an contact":
                    customViewHolder.message_icon.setVisibility(View.VISIBLE);
                    customViewHolder.message_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_message));
                    break;
                default:
                    customViewHolder.message_icon.setVisibility(View.GONE);
                    break;
            }
        } else {
            customViewHolder.upperlayout.setVisibility(View.GONE);
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout upperlayout, mainlayout;
        ImageView round_tick, message_icon;
        TextView user_name, last_message, date_created, message_count_txt;
        SimpleDraweeView user_image;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            upperlayout = itemView.findViewById(R.id.upperlayout);
            round_tick = itemView.findViewById(R.id.round_tick);
            message_icon = itemView.findViewById(R.id.message_icon);
            mainlayout = itemView.findViewById(R.id.mainlayout);
            user_name = itemView.findViewById(R.id.username);
            last_message = itemView.findViewById(R.id.message);
            date_created = itemView.findViewById(R.id.datetxt);
            user_image = itemView.findViewById(R.id.userimage);
            message_count_txt = itemView.findViewById(R.id.message_count_txt);

        }

        /**
         * Tapping the row or the avatar calls the same listener, and the passed view tells the
         * caller which one was tapped. The listeners capture this item, so they are set again on
         * every bind.
         */
        public void bind(final Inbox_Get_Set item, final OnItemClickListener listener, final OnLongItemClickListener longListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, item);
                }
            });
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longlistener.onLongItemClick(item);
                    // Returning false leaves the long press unconsumed, so the framework may also
                    // deliver a normal click when the finger lifts.
                    return false;
                }
            });

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Inbox_Get_Set item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(Inbox_Get_Set item);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs off the main thread. An empty query yields the full list. Otherwise each
                // row whose name contains the query, ignoring case, is kept, so "an" keeps both
                // "Hannah" and "ANDY".
                String charString = constraint.toString();
                ArrayList<Inbox_Get_Set> shown;
                if (charString.isEmpty()) {
                    shown = dataList;
                } else {
                    ArrayList<Inbox_Get_Set> filtered_Array_List = new ArrayList<>();

                    for (Inbox_Get_Set row : dataList) {

                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filtered_Array_List.add(row);
                        }
                    }
                    // This runs on the filter's worker thread, so dataList_filter is assigned only
                    // in publishResults on the main thread.
                    shown = filtered_Array_List;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Swapping the displayed list and then refreshing everything makes positions and
                // getItemCount follow the new result.
                dataList_filter = (ArrayList<Inbox_Get_Set>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
