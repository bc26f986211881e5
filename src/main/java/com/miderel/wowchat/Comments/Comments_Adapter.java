/*
 * Shows comments in a RecyclerView, one row per element of the list handed to the constructor,
 * which the adapter keeps by reference rather than copying. onBindViewHolder fills a row's name,
 * picture and message from that element, then bind sets a click handler that reports the row's
 * position, comment and view to the caller's OnItemClickListener. getItemCount reads the same
 * list, so changes the caller makes to it appear only after the adapter is notified.
 */
package com.miderel.wowchat.Comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Comments_Adapter extends RecyclerView.Adapter<Comments_Adapter.CustomViewHolder> {
    private ArrayList<Comment_Get_Set> dataList;
    public Context context;
    private OnItemClickListener listener;


    public Comments_Adapter(Context context, ArrayList<Comment_Get_Set> dataList, OnItemClickListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout params of the XML root are lost; the next lines
        // give the row full width and a height that wraps its content.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_layout, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView username,message;
        ImageView user_pic;

        CustomViewHolder(View view) {
            super(view);
            username=view.findViewById(R.id.username);
            user_pic=view.findViewById(R.id.user_pic);
            message=view.findViewById(R.id.message);


        }

        /**
         * Each bind replaces the row's click handler, so a recycled row reports its current
         * comment; the position passed is the one at bind time and goes stale if rows move without
         * a rebind.
         */
        public void bind(final int position, final Comment_Get_Set item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position, item, view);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {


        final Comment_Get_Set comment = dataList.get(position);

        // A null name part shows as the text "null", since Java string concatenation prints null
        // that way.
        holder.username.setText(comment.first_name + " " +comment.last_name);
        // A picture that cannot be loaded (an empty path throws) leaves the placeholder, not the
        // image a recycled row held before.
        try {
            Picasso.get()
                    .load(comment.profile_pic ).resize(50,50).placeholder(context.getResources().getDrawable(R.drawable.profile_placeholder)).into(holder.user_pic);
        } catch (Exception e) {
            Picasso.get().cancelRequest(holder.user_pic);
            holder.user_pic.setImageResource(R.drawable.profile_placeholder);
        }
        holder.message.setText(comment.comments);

        holder.bind(position, comment, listener);
    }


    /**
     * Gets the row position from bind time, the row's comment and the tapped row view.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, Comment_Get_Set item, View view);

    }
}
