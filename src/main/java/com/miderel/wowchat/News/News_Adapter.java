/*
 * Shows News_Model items as RecyclerView rows with a title, an author and an image, and passes row
 * clicks and long clicks to listeners supplied by the caller. The rows always come from
 * dataList_filter. getFilter builds a narrowed copy of dataList on a worker thread and swaps it
 * into dataList_filter on the UI thread. At construction both fields point to the same
 * caller-owned list object, so when the caller fills that list and calls notifyDataSetChanged, the
 * new rows appear without any filtering step.
 */
package com.miderel.wowchat.News;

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
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class News_Adapter extends RecyclerView.Adapter<News_Adapter.CustomViewHolder> implements Filterable {

    public Context context;

    /**
     * dataList is the full set the filter searches, and dataList_filter is the list that
     * getItemCount and onBindViewHolder read.
     */
    ArrayList<News_Model> dataList = new ArrayList<>();
    ArrayList<News_Model> dataList_filter = new ArrayList<>();

    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;

    public News_Adapter(Context context, ArrayList<News_Model> dataList, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        // Sharing one list object means the caller's datalist.clear() and add() calls are seen
        // directly by the adapter.
        this.dataList_filter = dataList;
        this.listener = listener;
        this.longlistener = longlistener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, News_Model item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(News_Model dataModel);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the root's layout params, so the next line sets
        // match-parent width and wrap-content height explicitly.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news_layout, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView title_txt, aurthur_txt;

        public CustomViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title_txt = view.findViewById(R.id.title_txt);
            aurthur_txt = view.findViewById(R.id.aurthur_txt);
        }

        /**
         * Listeners are reattached on every bind, so a recycled row reports the item it shows now
         * and not the one it showed before.
         */
        public void bind(final News_Model item, final OnItemClickListener listener, final OnLongItemClickListener longlistener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longlistener.onLongItemClick(item);
                    // Returning false leaves the long press unconsumed, so the plain click
                    // listener can still fire when the touch ends.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so after a search only the matching rows exist as
        // far as RecyclerView is concerned.
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder viewholder, int i) {

        News_Model model = dataList_filter.get(i);


        viewholder.title_txt.setText(model.title);
        viewholder.aurthur_txt.setText(model.author);

        // A null or empty image URL falls back to the shared placeholder, so a recycled row never
        // keeps the previous item's picture.
        if (model.urlToImage != null && !model.urlToImage.equals("")) {
            Uri uri = Uri.parse(model.urlToImage);
            viewholder.image.setImageURI(uri);
        } else {
            Uri uri = Uri.parse(Variables.Image_placeholder);
            viewholder.image.setImageURI(uri);
        }

        viewholder.bind(model, listener, longlistener);
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<News_Model> shown;
                if (charString.isEmpty()) {
                    // This hands on the same list object as dataList, not a copy.
                    shown = dataList;
                } else {
                    ArrayList<News_Model> filteredList = new ArrayList<>();
                    // The search always runs over the full dataList, so each new query starts from
                    // all items and not from the previous result.
                    for (News_Model row : dataList) {
                        // Matching ignores case and accepts any substring: the query "rally" keeps
                        // a row titled "Market Rally Continues".
                        if (row.title.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    shown = filteredList;
                }


                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the UI thread and is the only place the shown list is
                // set from the results; performFiltering runs on a background thread.
                dataList_filter = (ArrayList<News_Model>) filterResults.values;
                // A full refresh is needed because the filtered list can differ from the old one
                // in both length and order.
                notifyDataSetChanged();
            }
        };
    }
}
