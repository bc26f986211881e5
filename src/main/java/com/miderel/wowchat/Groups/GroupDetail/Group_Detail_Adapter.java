/*
 * Shows group members as rows with a name, a picture and an admin badge, and narrows the rows with
 * a name search. The screen that creates the adapter passes the member list and two callbacks, and
 * each bound row forwards taps and long presses to them with its own model. getFilter builds a
 * narrowed list, and publishResults swaps it into dataList_filter. Every count and bind reads
 * dataList_filter, so dataList is the source and dataList_filter is what is shown.
 */
package com.miderel.wowchat.Groups.GroupDetail;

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
import com.github.florent37.shapeofview.shapes.RoundRectView;

import java.util.ArrayList;

public class Group_Detail_Adapter extends RecyclerView.Adapter<Group_Detail_Adapter.CustomViewHolder>  implements Filterable {

    public Context context;
    ArrayList<ContactsModel> dataList = new ArrayList<>();
    /**
     * The list that is displayed: getItemCount and onBindViewHolder read it, and only
     * publishResults replaces it.
     */
    ArrayList<ContactsModel> dataList_filter = new ArrayList<>();
    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;


    public Group_Detail_Adapter(Context context, ArrayList<ContactsModel> dataList, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        // Both fields start as the same list, so members the caller adds to its own list and then
        // announces with notifyDataSetChanged appear here until a filter replaces dataList_filter.
        this.dataList_filter = dataList;
        this.listener = listener;
        this.longlistener = longlistener;

    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent drops the row's own layout params, so the next line sets full
        // width and content height by hand.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member_list, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return dataList_filter.size();
    }


    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        final ContactsModel viewItem = dataList_filter.get(position);


        holder.username_txt.setText(viewItem.name);

        // A null or empty image falls back to Variables.Placeholder_link instead of leaving the
        // view empty.
        if (viewItem.image != null && !viewItem.image.equals("")) {
            Uri uri = Uri.parse(viewItem.image);
            holder.user_image.setImageURI(uri);
        } else {
            Uri uri = Uri.parse(Variables.Placeholder_link);
            holder.user_image.setImageURI(uri);
        }

        // Both branches set the badge because row views are recycled; without the GONE branch, a
        // badge from an earlier admin row would stay on a reused view. Only the exact string
        // "true" shows it.
        if(viewItem.is_admin.equals("true")){
            holder.group_admin_layout.setVisibility(View.VISIBLE);
        }else{
            holder.group_admin_layout.setVisibility(View.GONE);
        }

        // Listeners are attached again on every bind, so a recycled row reports the model now at
        // its position.
        holder.bind(viewItem, listener,longlistener);

    }


    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView contact_txt,username_txt;
        SimpleDraweeView user_image;
        RoundRectView group_admin_layout;

        public CustomViewHolder(View itemView) {
            super(itemView);

            user_image = itemView.findViewById(R.id.user_image);
            username_txt = itemView.findViewById(R.id.username_txt);
            contact_txt = itemView.findViewById(R.id.contact_txt);
            group_admin_layout =itemView.findViewById(R.id.group_admin_layout);

        }


        /**
         * Attaches the tap and long-press handlers to the whole row. The handlers receive the model
         * bound to this position.
         */
        public void bind(final ContactsModel item, final Group_Detail_Adapter.OnItemClickListener listener, final Group_Detail_Adapter.OnLongItemClickListener longlistener) {

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longlistener.onLongItemClick(item);
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return true;
                }
            });

        }

    }


    public interface OnItemClickListener {
        void onItemClick(ContactsModel item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(ContactsModel item);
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
                // An empty query gives back dataList itself rather than a copy, which restores
                // every row.
                if (charString.isEmpty()) {
                    filteredList = dataList;
                } else {
                    filteredList = new ArrayList<>();
                    for (ContactsModel row : dataList) {
                        // Case-insensitive substring match on name: for example, the query "bo"
                        // keeps rows named "Bob" and "Abbot".
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The whole list changes at once, so notifyDataSetChanged redraws every row
                // instead of announcing single positions.
                dataList_filter = (ArrayList<ContactsModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
