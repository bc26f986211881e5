/*
 * Lists sound categories, each with a title over its own horizontal grid. That grid is filled by a
 * new Sound_Items_Adapter built from the category's sound_list. Clicks from any inner row are
 * passed to this adapter's single listener.
 */
package com.miderel.wowchat.Live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.miderel.wowchat.Live.FavouriteSounds.Sound_catagory_Get_Set;
import com.miderel.wowchat.Live.FavouriteSounds.Sounds_GetSet;
import com.miderel.wowchat.R;

import java.util.ArrayList;

public class Sounds_Adapter extends RecyclerView.Adapter<Sounds_Adapter.CustomViewHolder> {


    public Context context;
    ArrayList<Sound_catagory_Get_Set> datalist;
    public OnItemClickListener listener;

    public Sounds_Adapter(Context context, ArrayList<Sound_catagory_Get_Set> data,
                          OnItemClickListener listener) {

        this.context = context;
        this.datalist = data;
        this.listener = listener;
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_sound_layout, parent, false);

        return new CustomViewHolder(view);

    }

    @Override
    public int getItemCount() {

        return datalist.size();
    }


    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        // Stops holder reuse, so each category row builds its own inner adapter, layout manager
        // and snap helper once.
        holder.setIsRecyclable(false);
        final Sound_catagory_Get_Set sound_getSet = datalist.get(position);

        holder.title.setText(sound_getSet.catagory);


        // A new inner adapter is built on every bind, and its listener passes clicks through
        // unchanged. The pos it reports is the index inside this category's sound_list, not the
        // category's position.
        final Sound_Items_Adapter adapter = new Sound_Items_Adapter(context, sound_getSet.sound_list, new Sound_Items_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view,int pos, Sounds_GetSet item) {

                listener.onItemClick(view,pos, item);
            }

        });

        GridLayoutManager layoutManager;

        // Chooses how many rows the grid gets from the sound count. One sound gives 1 row and two
        // give 2. Any other count, including zero or five, gives 3, so five sounds fill a column
        // of three and then a column of two.
        if(sound_getSet.sound_list.size()==1){
             layoutManager= new GridLayoutManager(context, 1);
        }
        else if(sound_getSet.sound_list.size()==2){
             layoutManager= new GridLayoutManager(context, 2);
        }
        else{
             layoutManager= new GridLayoutManager(context, 3);
        }


        // In a horizontal GridLayoutManager the span count sets the number of rows, and the grid
        // scrolls sideways through its columns.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setAdapter(adapter);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.findSnapView(layoutManager);
        // Attaching the LinearSnapHelper makes a horizontal fling come to rest with one item
        // snapped into place.
        snapHelper.attachToRecyclerView(holder.recyclerView);
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        RecyclerView recyclerView;


        public CustomViewHolder(View convertView) {
            super(convertView);

            title = convertView.findViewById(R.id.title);
            recyclerView = convertView.findViewById(R.id.horizontal_recylerview);
        }
    }

    /**
     * Has the same signature as Sound_Items_Adapter's listener, so the category screen gets the
     * inner view, the position within the category and the sound item.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int pos, Sounds_GetSet item);
    }



}
