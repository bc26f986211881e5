package com.miderel.wowchat.Discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.miderel.wowchat.R;

/**
 * Discover page opened from the news tabs. Nothing in the app feeds it, so it shows its title and
 * the way back.
 */
public class Discovery_F extends Fragment {

    View view;

    public Discovery_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discovery, container, false);
        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen button uses the activity's Back handling, the same as the system
                // key, so it closes this page.
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
