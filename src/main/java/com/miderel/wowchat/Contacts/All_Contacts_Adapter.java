/*
 * Shows phone contacts in a RecyclerView, with search by name and a section index by first letter.
 * dataList is the full list and dataList_filter the one on screen; both start as the caller's
 * list, and getFilter swaps dataList_filter for a new list of matches, or back to the full list,
 * then redraws. Each row shows the name, the number, a circle in the contact's color and the
 * name's first letter; only the send button is wired, and it reports the contact to the
 * OnItemClickListener. getSections must run before getPositionForSection, because it builds the
 * positions that method reads.
 */
package com.miderel.wowchat.Contacts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.R;

import java.util.ArrayList;
import java.util.List;

public class All_Contacts_Adapter extends RecyclerView.Adapter<All_Contacts_Adapter.CustomViewHolder>

        implements Filterable, SectionIndexer {
    /**
     * The complete list, the caller's own object, which every search scans.
     */
    ArrayList<Phone_Contacts_Model> dataList = new ArrayList<>();
    /**
     * Rows on screen; the same object as dataList until a search publishes a new list.
     */
    ArrayList<Phone_Contacts_Model> dataList_filter = new ArrayList<>();
    public Context context;
    private OnItemClickListener listener;
    private OnLongItemClickListener longlistener;

    public All_Contacts_Adapter(Context context, ArrayList<Phone_Contacts_Model> dataList, OnItemClickListener listener, OnLongItemClickListener longlistener) {
        this.context = context;
        this.dataList = dataList;
        this.dataList_filter = dataList;
        this.listener = listener;
        this.longlistener = longlistener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_contacts_list, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView username_txt, contact_txt, name_single_letter;
        ImageView user_image,send_message_btn;

        CustomViewHolder
        (View view) {
            super(view);
            user_image = view.findViewById(R.id.user_image);
            username_txt = view.findViewById(R.id.username_txt);
            contact_txt = view.findViewById(R.id.contact_txt);
            name_single_letter = view.findViewById(R.id.name_single_letter);
            send_message_btn = view.findViewById(R.id.send_message_btn);

        }

        /**
         * Only the send button gets a handler, so a tap elsewhere on the row reports nothing.
         */
        public void bind(final Phone_Contacts_Model item, final OnItemClickListener
                listener, final OnLongItemClickListener longlistener) {
            send_message_btn.setOnClickListener(new View.OnClickListener() {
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
        void onItemClick(Phone_Contacts_Model item);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(Phone_Contacts_Model item);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final Phone_Contacts_Model get_set = dataList_filter.get(position);

        holder.username_txt.setText(get_set.name);
        holder.contact_txt.setText(get_set.number);
        holder.user_image.setImageDrawable
                (new ColorDrawable(get_set.color));
        // Each name must have at least one character, since substring(0, 1) takes the first one.
        holder.name_single_letter.setText
                (get_set.name.substring(0, 1).toString());
        holder.bind(get_set, listener, longlistener);

    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String search = charSequence.toString();
                ArrayList<Phone_Contacts_Model> shown;
                if (search.isEmpty()) {
                    // This runs on the filter's worker thread, so it leaves the shown list to
                    // publishResults and only hands its result on.
                    shown = dataList;
                } else {
                    ArrayList<Phone_Contacts_Model> filterList = new ArrayList<>();
                    for (Phone_Contacts_Model row : dataList) {
                        // Case-insensitive match anywhere in the name: the query "an" keeps "Anna"
                        // and "Joan" but drops "Bob".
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
                // Runs on the main thread and redraws every row; because each search starts again
                // from dataList, deleting letters from the query widens the list again.
                dataList_filter = (ArrayList<Phone_Contacts_Model>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Position of the first row of each section, rebuilt by getSections; null until that method
     * has run.
     */
    private ArrayList<Integer> mSectionPositions;

    @Override
    public Object[] getSections() {
        // Walks the shown rows in order and opens a section at the first row whose upper-cased
        // first character has not been seen yet; rows "Amy", "ann", "Bob" give sections A and B at
        // positions 0 and 2. Sections follow row order, so they come out alphabetical only when
        // the rows are sorted.
        List<String> sections = new ArrayList<>(26);
        mSectionPositions = new ArrayList<>(26);
        for (int i = 0, size = dataList_filter.size(); i < size; i++) {
            String section = String.valueOf(dataList_filter.get(i).name.charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must be below the number of sections returned by the latest getSections
        // call.
        return mSectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
