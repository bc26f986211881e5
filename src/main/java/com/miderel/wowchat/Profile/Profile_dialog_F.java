/*
 * Shows a small profile card for an inbox entry, which may be a user or a group, with its picture,
 * name and action areas. Each tap first pops this fragment with onBackPressed; the picture, info,
 * chat and call areas then report a fixed string to the Callback given to the constructor, while
 * the transparent backdrop only closes the card. For groups the call area is hidden.
 */
package com.miderel.wowchat.Profile;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.Inbox.Inbox_Get_Set;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class Profile_dialog_F extends RootFragment implements View.OnClickListener {

    Context context;
    View view;
    Callback callback;

    public Profile_dialog_F() {
        // Required empty public constructor
    }

    public Profile_dialog_F(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile_dialog, container, false);
        context = getContext();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The "data" entry is expected to be an Inbox_Get_Set; its picture, name and type
            // decide what the card shows.
            Inbox_Get_Set ObjData = (Inbox_Get_Set) bundle.getSerializable("data");

            // set the user name and image:
            SimpleDraweeView pro_layout = view.findViewById(R.id.userimage);
            TextView profile_name = view.findViewById(R.id.user_name);

            //set image on profile picture:
            if (ObjData.getPic() != null && !ObjData.getPic().equals("")) {
                Uri uri_pro = Uri.parse(ObjData.getPic());
                pro_layout.setImageURI(uri_pro);
            }
            // set user or group name:
            profile_name.setText(ObjData.name);

            // Hiding the call area for a group makes it untappable, so "call_click" comes only
            // from non-group entries.
            if (ObjData.getType().equals("group")) {
                // if it is group this time.
                view.findViewById(R.id.call_layout).setVisibility(View.GONE);
            }
        }

        //initialize click events.
        view.findViewById(R.id.tansparent_layout).setOnClickListener(this);
        view.findViewById(R.id.userimage).setOnClickListener(this);
        view.findViewById(R.id.info_layout).setOnClickListener(this);
        view.findViewById(R.id.chat_layout).setOnClickListener(this);
        view.findViewById(R.id.call_layout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every case pops the card before calling the callback, so the host reacts to strings such
        // as "chat_click" after the card has closed.
        switch (v.getId()) {
            case R.id.tansparent_layout:
                getActivity().onBackPressed();
                break;
            case R.id.userimage:
                getActivity().onBackPressed();
                callback.Responce("image_click");
                break;
            case R.id.info_layout:
                getActivity().onBackPressed();
                callback.Responce("info_click");
                break;
            case R.id.chat_layout:
                getActivity().onBackPressed();
                callback.Responce("chat_click");
                break;
            case R.id.call_layout:
                getActivity().onBackPressed();
                callback.Responce("call_click");
                break;

        }
    }
}
