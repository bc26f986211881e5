/*
 * Shows the inbox entries a message can be forwarded to, one row each with name, picture and a
 * sent marker, and narrows them by name. The constructor keeps the caller's list as both the full
 * list and the shown list, so rows the caller adds or changes appear after the caller's own notify
 * call. getFilter computes a subset of the full list, and publishResults swaps it in as the shown
 * list, which getItemCount and onBindViewHolder read. The position handed to the click listener is
 * therefore an index into the shown list.
 */
package com.miderel.wowchat.Chat.Forword;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class Forward_Adapter extends RecyclerView.Adapter<Forward_Adapter.CustomViewHolder> implements Filterable {
    public Context context;

    /**
     * Full set of rows; the filter always searches this list, never the filtered one.
     */
    ArrayList<Forward_Get_Set> inbox_dataList = new ArrayList<>();
    /**
     * Rows currently displayed; replaced wholesale by publishResults.
     */
    ArrayList<Forward_Get_Set> inbox_dataList_filter = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(Forward_Get_Set item, int position);
    }

    public Forward_Adapter(Context context, ArrayList<Forward_Get_Set> inbox_dataList, OnItemClickListener listener) {
        this.context = context;
        this.inbox_dataList = inbox_dataList;
        // Same reference as the full list, so until a filter result is published both fields point
        // at one list.
        this.inbox_dataList_filter = inbox_dataList;
        this.listener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the XML root's layout params are lost; the next two lines
        // give each row full width and its own content height instead.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_forward_to_list, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout send_layout;
        protected TextView user_name, sendtxt;
        protected SimpleDraweeView user_image;

        public CustomViewHolder(View view) {
            super(view);

            this.send_layout = view.findViewById(R.id.send_layout);
            this.sendtxt = view.findViewById(R.id.sendtxt);
            this.user_name = view.findViewById(R.id.username);
            this.user_image = view.findViewById(R.id.userimage);
        }

        /**
         * Item and position are captured when the row is bound, so a click reports the values from
         * that row's last bind.
         */
        public void bind(final Forward_Get_Set item, final int postion, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, postion);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.inbox_dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int i) {

        final Forward_Get_Set data_item = inbox_dataList_filter.get(i);
        // Keeps each holder out of reuse. The sent styling below is only ever applied and never
        // reset, so a reused holder would carry the grey sent look onto an unsent row.
        viewHolder.setIsRecyclable(false);
        viewHolder.bind(data_item, i, listener);

        viewHolder.user_name.setText(data_item.getName());

        // A null or empty pic falls back to the shared placeholder link.
        if (data_item.getPic()!= null && !data_item.getPic().equals("")) {
            Uri imguri = Uri.parse(data_item.getPic());
            viewHolder.user_image.setImageURI(imguri);
        }else{
            Uri imguri = Uri.parse(Variables.Placeholder_link);
            viewHolder.user_image.setImageURI(imguri);
        }

        if (data_item.isIssend()){
            viewHolder.send_layout.setBackgroundColor(context.getResources().getColor(R.color.gainsboro));
            viewHolder.sendtxt.setTextColor(context.getResources().getColor(R.color.colorBlack));
            viewHolder.sendtxt.setText(context.getResources().getText(R.string.sent));
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<Forward_Get_Set> filtered;
                // An empty query restores the full list as the shown list.
                if (charString.isEmpty()) {
                    filtered = inbox_dataList;
                } else {

                    ArrayList<Forward_Get_Set> filteredList = new ArrayList<>();
                    for (Forward_Get_Set rowItem : inbox_dataList) {

                        // Case-insensitive substring match: query "an" keeps "Dan" and "ANNA" but
                        // not "Bob".
                        if (rowItem.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(rowItem);
                        }
                    }
                    filtered = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                // performFiltering runs off the main thread, so it only hands the list on;
                // publishResults assigns the field.
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The unchecked cast holds because performFiltering always stores an ArrayList of
                // rows in values.
                inbox_dataList_filter = (ArrayList<Forward_Get_Set>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
