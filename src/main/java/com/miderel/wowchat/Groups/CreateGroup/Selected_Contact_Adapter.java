/*
 * Adapter for the horizontal strip of picked contacts. Each row shows the contact's name and
 * image, or Variables.Placeholder_link when the image is empty, and a tap reports the bound
 * position and the contact to the listener. The list is the caller's own instance, so items the
 * caller adds or removes appear after the caller's notify calls. A Filterable hook swaps
 * dataList_filter but matches nothing for non-empty text.
 */
package com.miderel.wowchat.Groups.CreateGroup;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.ContactsModel;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class Selected_Contact_Adapter extends RecyclerView.Adapter<Selected_Contact_Adapter.CustomViewHolder> implements Filterable {
    ArrayList<ContactsModel> dataList = new ArrayList<>();
    ArrayList<ContactsModel> dataList_filter = new ArrayList<>();
    public Context context;
    private Selected_Contact_Adapter.OnItemClickListener listener;

    public Selected_Contact_Adapter(Context context, ArrayList<ContactsModel> dataList, Selected_Contact_Adapter.OnItemClickListener listener) {
        this.context = context;
        this.dataList = dataList;
        // Both fields point to the caller's list until a filter result is published; getItemCount
        // reads dataList_filter while rows are bound from dataList by position.
        this.dataList_filter = dataList;
        this.listener = listener;
    }


    @Override
    public Selected_Contact_Adapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_member_layout, null);

        return new Selected_Contact_Adapter.CustomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(Selected_Contact_Adapter.CustomViewHolder holder, int position) {
        final ContactsModel item = dataList.get(position);
        holder.username_txt.setText(item.name);
        // Both null and an empty string fall back to the placeholder link.
        if (item.image != null && !item.image.equals("")) {
            Uri uri = Uri.parse(item.image);
            holder.user_image.setImageURI(uri);

        } else {
            Uri uri = Uri.parse(Variables.Placeholder_link);
            holder.user_image.setImageURI(uri);
        }

        // The listener receives this bind-time position, which goes stale when earlier rows are
        // removed without rebinding.
        holder.bind(position, item, listener);

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // This runs on a worker thread, so it builds a local list and leaves dataList_filter
                // to publishResults on the UI thread.
                ArrayList<ContactsModel> filteredList;
                if (charString.isEmpty()) {
                    filteredList = dataList;
                } else {
                    // No matching rule is applied; any non-empty query yields an empty list
                    filteredList = new ArrayList<>();
                    for (ContactsModel row : dataList) {
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charsequence, FilterResults filterresults) {
                // Replaces the counted list on the UI thread; after an empty query it is dataList
                // again.
                dataList_filter = (ArrayList<ContactsModel>) filterresults.values;
                notifyDataSetChanged();
            }
        };
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView user_image;
        TextView username_txt;

        public CustomViewHolder(View view) {
            super(view);

            user_image = view.findViewById(R.id.user_image);
            username_txt = view.findViewById(R.id.username_txt);

        }
        /**
         * Each bind replaces the row's click handler, so a recycled view reports the item it
         * currently shows.
         */
        public void bind(final int pos, final ContactsModel item, final Selected_Contact_Adapter.OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onItemClick(pos, item);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos, ContactsModel item);
    }

}
