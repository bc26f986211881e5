/*
 * Shows discount deals in a RecyclerView and filters them by title. The adapter keeps the full
 * list in dataList and the rows on screen in dataList_filter. Both start as the same list object,
 * so rows the caller appends show up after a notify, until a filter puts a new list in
 * dataList_filter. Each bound row formats the two prices and the percentage, loads the deal image
 * or a placeholder, and sends taps on the row and on its deal label to the given
 * OnItemClickListener.
 */
package com.miderel.wowchat.Discounts;

import android.content.Context;
import android.graphics.Paint;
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

public class Discount_Adapter extends RecyclerView.Adapter<Discount_Adapter.CustomViewHolder> implements Filterable {

    public Context context;
    ArrayList<Discount_Model> dataList = new ArrayList<>();
    ArrayList<Discount_Model> dataList_filter = new ArrayList<>();
    private OnItemClickListener listener;

    private OnLongItemClickListener longlistener;
    public Discount_Adapter(Context context, ArrayList<Discount_Model> dataList,  OnItemClickListener listener,OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        // This shares the caller's list instead of copying it, so getItemCount and
        // onBindViewHolder see whatever the caller adds until publishResults swaps this reference.
        this.dataList_filter = dataList;
        this.listener = listener;
        this.longlistener = longlistener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discount_layout, null);
        // The view was inflated with no parent, so its XML layout params are not applied; these
        // give each row the full width and the height of its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // This counts the shown rows, not the full list, so a filter changes the row count.
        return dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {

        final Discount_Model model = dataList_filter.get(position);

        holder.title_txt.setText(model.title);
        holder.value_txt.setText("$"+model.value);
        // value is the original price; the strike-through flag is OR-ed into the current paint
        // flags so that the other flags stay set.
        holder.value_txt.setPaintFlags(holder.value_txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.price_txt.setText("$"+model.price);

        double Round_discount = 0;

        // discount_percentage is a fraction: it is rounded to two decimals first, then scaled to a
        // whole percent. For example, 0.4567 times 100 is 45.67, which rounds to 46 and divides
        // back to 0.46; 0.46 times 100 then rounds to 46, giving "Get up to 46%".
        Round_discount = Math.round((Double.parseDouble(model.discount_percentage) ) * 100) / 100.0 ;
        int dis = (int) Math.round(Round_discount * 100);

        holder.desc_txt.setText("Get up to "+dis +"% discount on this product.");

        // A null or empty image_url falls back to the shared placeholder, so a recycled row does
        // not keep the previous deal's image.
        if (model.image_url != null && !model.image_url.equals("")){
            Uri imageUri = Uri.parse(model.image_url);

            holder.image.setImageURI(imageUri);

        }else {

            Uri imageUri = Uri.parse(Variables.Image_placeholder);

            holder.image.setImageURI(imageUri);

        }

        // Listeners are attached again on every bind because the holder may now show a different
        // deal.
        holder.bind(model, listener, longlistener);

    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs off the main thread, so the shown list is set only in publishResults. An
                // empty query restores the full list instead of copying it.
                String charString = charSequence.toString();
                ArrayList<Discount_Model> shown;
                if (charString.isEmpty()) {
                    shown = dataList;
                } else {
                    ArrayList<Discount_Model> filteredList = new ArrayList<>();
                    for (Discount_Model row : dataList) {

                        // Keep rows whose title contains the query, ignoring case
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
                // This swaps the shown list on the main thread; an empty query puts back the very
                // list object the caller owns.
                dataList_filter = (ArrayList<Discount_Model>) filterResults.values;
                notifyDataSetChanged();
            }
        };

    }



    /**
     * Looks up the row's views once so that binding only sets text, images and listeners.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;
        TextView title_txt, desc_txt,value_txt, price_txt,deal_txt;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            title_txt = itemView.findViewById(R.id.title_txt);
            desc_txt = itemView.findViewById(R.id.desc_txt);
            value_txt = itemView.findViewById(R.id.value_txt);
            price_txt = itemView.findViewById(R.id.price_txt);
            deal_txt = itemView.findViewById(R.id.deals_txt);

        }

        /**
         * Both the row and its deal label pass the tapped view to the listener, so the receiver
         * can tell them apart by view id.
         */
        public void bind(final Discount_Model item,  final OnItemClickListener listener,final OnLongItemClickListener longItemClickListener) {


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, item);
                }
            });





            deal_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, item);
                }
            });
        }


    }

    public interface OnItemClickListener {
        void onItemClick(View v, Discount_Model item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(Discount_Model item);
    }


}
