package com.miderel.wowchat.Chat.ViewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.R;

/**
 * Holder for the centred notice rows of the 1-1 chat (any message type the adapter does not
 * draw otherwise): only the text and the day header.
 */
public class Alertviewholder extends RecyclerView.ViewHolder {
    public View view;
    public TextView message, datetxt;

    public Alertviewholder(View itemView) {
        super(itemView);
        // view is the same object as itemView.
        view = itemView;
        message = itemView.findViewById(R.id.message);
        // The adapter decides whether the day header is shown or hidden.
        datetxt = itemView.findViewById(R.id.datetxt);
    }
}
