/*
 * Adapts a list of country codes to Spinner rows, where each row shows the code as text beside a
 * flag image that Picasso loads from a URL built from the code.
 */
package com.miderel.wowchat.News;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.wowchat.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {
    LayoutInflater inflater;
    ArrayList<String> list;
    Activity context;
    int layout_id;

    public SpinnerAdapter(Activity context, int layout, int id, ArrayList<String> list) {
        // Both view methods are overridden, so ArrayAdapter never inflates the resource passed
        // here. Rows come from layout_id instead.
        super(context, id, list);
        this.list = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout_id = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. Each call also starts
        // a new flag load.
        View itemView = inflater.inflate(layout_id, parent, false);
        ImageView imageView = itemView.findViewById(R.id.img);

        // The code fills the path, so "us" requests the image at "us/shiny/64.png" on that host.
        String url_image = "https://www.countryflags.io/" + list.get(position) + "/shiny/64.png";
        Picasso.get().load(url_image).into(imageView);

        TextView textView = itemView.findViewById(R.id.txt);
        textView.setText(list.get(position));
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open dropdown uses the same flag-and-code row as the closed spinner.
        return getView(position, convertView, parent);
    }
}
