package com.miderel.wowchat.Main_Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Empty page behind the "Live" tab; the live screen itself is MainMenuActivity, started on top.
 */
public class BlankFragment extends Fragment {

    public BlankFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout with no layout file, so this page has no content of its own.
        return new FrameLayout(inflater.getContext());
    }
}
