/*
 * Notification settings screen whose only wired behaviour is the back control, which hands off to
 * the host activity's back handling.
 */
package com.miderel.wowchat.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;

public class Notification_setting_F extends RootFragment implements View.OnClickListener {
    View view;
    Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_notification, container, false);
        context = getContext();

        // GoBack is the only view given a click listener here, so onClick has just that one id to
        // handle.
        view.findViewById(R.id.GoBack).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.GoBack:
                getActivity().onBackPressed();
                break;
        }

    }
}
