/*
 * Shows a list of places, each row with the place name over its vicinity text, and reports a
 * tapped row's model to the listener given at construction. Rows are read from the list passed to
 * the constructor, so a caller that changes that list and then calls notifyDataSetChanged sees the
 * new contents.
 */
package com.miderel.wowchat.Chat.Location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.R;

import java.util.ArrayList;

public class Nearby_Location_Adapter extends RecyclerView.Adapter<Nearby_Location_Adapter.CustomViewHolder>  {

    ArrayList<Location_Model> dataList = new ArrayList<>();
    ArrayList<Location_Model> dataList_filter = new ArrayList<>();
    public Context context;
    private OnItemClickListener listener;

    public Nearby_Location_Adapter(Context context, ArrayList<Location_Model> dataList,OnItemClickListener listener) {

        this.context = context;
        this.dataList = dataList;
        // Both fields point to the same list object, so the count and the bound rows always come
        // from the caller's list.
        this.dataList_filter = dataList;
        this.listener = listener;
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent, so the layout params are set by hand below to make each row
        // full width and as tall as its content.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_location_list,null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {

        Location_Model item = dataList_filter.get(position);
        holder.title.setText(item.location);
        holder.location_txt.setText(item.vicinity);

        // The click handler is bound on every bind, so a recycled row always reports the item now
        // at its position.
        holder.bind(dataList_filter.get(position), listener);
    }

    public interface OnItemClickListener {
        void onItemClick(Location_Model item);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder{

        TextView title,location_txt;

        public CustomViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            location_txt = itemView.findViewById(R.id.location_txt);
        }

        public void bind(final Location_Model item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }


}
