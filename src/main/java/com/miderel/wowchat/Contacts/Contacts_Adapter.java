/*
 * Shows contacts in a RecyclerView with search by name. dataList holds the full list and
 * dataList_filter the one on screen; both start as the caller's list, and getFilter replaces
 * dataList_filter with a list of matches, or with the full list, then redraws. Each row shows the
 * name and phone number and loads its picture from the image link, or from
 * Variables.Placeholder_link when that link is null or empty. Tapping a row reports its contact to
 * the OnItemClickListener.
 */
package com.miderel.wowchat.Contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class Contacts_Adapter extends RecyclerView.Adapter<Contacts_Adapter.CustomViewHolder>

        implements Filterable {
    /**
     * The complete list, the caller's own object, which every search scans.
     */
    ArrayList<ContactsModel> dataList = new ArrayList<>();
    /**
     * Rows on screen; this is the same object as dataList until a search publishes a new list.
     */
    ArrayList<ContactsModel> dataList_filter = new ArrayList<>();
    public Context context;
    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;

    public Contacts_Adapter(Context context, ArrayList<ContactsModel> dataList, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        this.dataList_filter = dataList;
        this.listener = listener;
        this.longlistener = longlistener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row is given full width and a height that wraps its
        // content on the next lines.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts_list, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView username_txt, contact_txt;
        SimpleDraweeView user_image;

        CustomViewHolder
        (View view) {
            super(view);
            user_image = view.findViewById(R.id.user_image);
            username_txt = view.findViewById(R.id.username_txt);
            contact_txt = view.findViewById(R.id.contact_txt);

        }

        /**
         * Each bind replaces the row's click handler, so a recycled row reports the contact it
         * shows now and not the one it showed before.
         */
        public void bind(final ContactsModel item, final OnItemClickListener
                listener, final OnLongItemClickListener longlistener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList_filter.size();
    }

    public interface OnItemClickListener {
        void onItemClick(ContactsModel item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(ContactsModel item);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final ContactsModel get_set = dataList_filter.get(position);

        holder.username_txt.setText(get_set.name);
        holder.contact_txt.setText(get_set.phoneNumber);
        // Both null and "" fall back to the placeholder link; any other string is parsed as a URI
        // unchanged and handed to SimpleDraweeView to load.
        if (get_set.image!=null&&!get_set.image.equals("")) {
            Uri uri = Uri.parse(get_set.image);
            holder.user_image.setImageURI(uri);
        } else {
            Uri uri = Uri.parse(Variables.Placeholder_link);
            holder.user_image.setImageURI(uri);
        }
        holder.bind(get_set, listener, longlistener);

    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query shows the full list again; otherwise a new list holds each row
                // whose name contains the query, ignoring case.
                // It runs on a worker thread, so it leaves the shown list to publishResults.
                String search = charSequence.toString();
                ArrayList<ContactsModel> shown;
                if (search.isEmpty()) {
                    shown = dataList;
                } else {
                    ArrayList<ContactsModel> filterList = new ArrayList<>();
                    // Scans dataList each time rather than the current result, so deleting letters
                    // from the query brings rows back.
                    for (ContactsModel row : dataList) {
                        if (row.name.toLowerCase().contains(search.toLowerCase())) {
                            filterList.add(row);
                        }
                    }
                    shown = filterList;

                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; the whole list is redrawn because the rows that changed
                // are not tracked.
                dataList_filter = (ArrayList<ContactsModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
