/*
 * Shows one news item that arrives as a serialized News_Model under the "data" argument. It
 * displays the title, description, author and image, and shows the article link and channel link
 * only when they are present. The back button hands control to the activity's back handling, and
 * the share button sends the item's text through a system chooser.
 */
package com.miderel.wowchat.News;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class News_Detail_F extends RootFragment {

    Context context;
    View view;
    News_Model model;
    SimpleDraweeView image;
    TextView title_txt, description_txt, aurthur_txt, link_txt, channel_link;

    public News_Detail_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        context = getContext();

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the activity's back handling, so this button behaves like the hardware
                // back key and pops the transaction that opened this screen.
                getActivity().onBackPressed();
            }
        });

        image = view.findViewById(R.id.image);
        title_txt = view.findViewById(R.id.title_txt);
        link_txt = view.findViewById(R.id.link_txt);
        channel_link = view.findViewById(R.id.channel_txt);
        description_txt = view.findViewById(R.id.description_txt);
        aurthur_txt = view.findViewById(R.id.aurthur_txt);

        Bundle bundle = this.getArguments();
        // Without arguments, every view keeps its layout default and model stays null.
        if (bundle != null) {
            model = (News_Model) bundle.getSerializable("data");

            title_txt.setText(model.title);
            description_txt.setText(model.description);
            aurthur_txt.setText(model.author);
            // Unlike the list rows, an empty image URL shows no placeholder here, so the image
            // view keeps its layout default.
            if (model.urlToImage != null && !model.urlToImage.equals("")) {
                Uri uri = Uri.parse(model.urlToImage);
                image.setImageURI(uri);
            }

            // The link view is made visible only for a non-empty url. Otherwise it keeps whatever
            // visibility the layout gives it.
            if (model.url != null && !model.url.equals("")) {
                link_txt.setVisibility(View.VISIBLE);
                link_txt.setText(model.url);
            }
            // The channel link is checked only against null, so an empty string still makes the
            // view visible with no text.
            if (model.channel_link != null) {
                channel_link.setVisibility(View.VISIBLE);
                channel_link.setText(model.channel_link);
            }
        }


        view.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception while building or starting the share intent is caught and dropped,
                // so a failed share simply does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "WOW Chat");
                    // The three parts are joined with no separator: title "A" and description "B"
                    // become "AB", followed directly by the url.
                    intent.putExtra(Intent.EXTRA_TEXT, model.title + model.description + model.url);
                    startActivity(Intent.createChooser(intent, "choose one"));
                } catch (Exception e) {
                }
            }
        });


        return view;
    }


}
