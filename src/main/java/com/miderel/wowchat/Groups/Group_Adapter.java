package com.miderel.wowchat.Groups;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the group grid, filterable by group name. dataList is the full list and
 * dataList_filter is the list on screen.
 */
public class Group_Adapter extends RecyclerView.Adapter<Group_Adapter.CustomViewHolder> implements Filterable {


    ArrayList<Group_Model> dataList;
    ArrayList<Group_Model> dataList_filter;

    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;
   public Context context;


    public interface OnItemClickListener {
        void onItemClick(Group_Model item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(Group_Model item);
    }


    public Group_Adapter(Context context, ArrayList<Group_Model> dataList, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context=context;
        this.dataList = dataList;
        // Both fields start as the same list object, so until a non-empty search runs, changes the
        // fragment makes to its list show up here directly.
        this.dataList_filter=dataList;
        this.listener = listener;
        this.longlistener=longlistener;
    }


    @Override
    public Group_Adapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with no parent, so the layout params set on the next line decide the size: full
        // width, height wrapping the content.
        View view = inflater.inflate(R.layout.item_group_layout, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }


    @Override
    public int getItemCount() {
        // Counts the filtered list, not the full one, so positions passed to onBindViewHolder
        // index dataList_filter.
        return dataList_filter.size();
    }


    @Override
    public void onBindViewHolder(Group_Adapter.CustomViewHolder holder, final int position) {
               final Group_Model model=dataList_filter.get(position);
               holder.name.setText(model.name);

               // A group without an image shows the group placeholder, so a recycled holder never
               // keeps the previous group's picture.
               if (model.image!=null&&!model.image.equals(""))
               {
                   //open image using image loading library
                   Log.d(Variables.tag,model.image);
                   Uri uri = Uri.parse(model.image);
                   holder.image.setImageURI(uri);
               }
               else {
                   holder.image.setImageURI(Uri.parse(Variables.Group_placeholder));
               }



               // Click handlers are attached again on every bind, so each recycled holder reports
               // the item it currently shows.
               holder.bind(model, listener,longlistener);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder  {

        TextView name;
         SimpleDraweeView image;


        public CustomViewHolder(View view) {
            super(view);

            this.name = view.findViewById(R.id.name);
            this.image = view.findViewById(R.id.image);
        }

        /**
         * Only the short-click listener is wired here. The long-click listener is passed in but
         * never attached to the view.
         */
        public void bind(final Group_Model item, final OnItemClickListener listener, final OnLongItemClickListener longlistener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

        }
    }


    @Override
    public Filter getFilter() {
        return new Filter(){

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query restores the full list. Otherwise the match is a case-insensitive
                // substring test on name, so "CHAT" matches "Wow chat".
                // This runs on a worker thread, so it builds a local list and leaves dataList_filter
                // to publishResults on the UI thread.
                String Search = constraint.toString();
                ArrayList<Group_Model> filteredList;
                if (Search.isEmpty()) {
                    // This passes the same list object, not a copy, so later changes to dataList
                    // show up in the visible list too.
                    filteredList = dataList;
                } else {
                    filteredList = new ArrayList<>();
                    for (Group_Model model : dataList) {

                        // Throws if a group's name is null. Parse_data always sets name with
                        // optString, so it is never null there.
                        if (model.name.toLowerCase().contains(Search.toLowerCase())) {

                            filteredList.add(model);

                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Set from the results on the UI thread, where getItemCount and onBindViewHolder
                // read it.
                dataList_filter = (ArrayList<Group_Model>) results.values;
                notifyDataSetChanged();
            }
        };
    }


}
