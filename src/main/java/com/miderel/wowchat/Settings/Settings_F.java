package com.miderel.wowchat.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;

/**
 * The Settings tab: the rows that open the account and notification screens over the whole main
 * menu. Back (MainActivity) pops them off again.
 */
public class Settings_F extends RootFragment implements View.OnClickListener {
    View view;
    Context context;

    public Settings_F() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_settings, container, false);
        context = getContext();

        view.findViewById(R.id.account_layout).setOnClickListener(this);
        view.findViewById(R.id.notification_layout).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_layout:
                // Account_F finds itself by this tag when the crop result comes back.
                Open_Fragment(new Account_F(), "Account_F");
                break;
            case R.id.notification_layout:
                Open_Fragment(new Notification_setting_F(), "Notification_setting_F");
                break;
        }
    }

    /**
     * Replaces the main menu container and adds the step to the back stack, so Back returns to
     * the tabs.
     */
    public void Open_Fragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment, tag).commit();
    }
}
