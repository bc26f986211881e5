/*
 * Hosts a three-tab screen, CHATS, GROUPS and CALLS, over a ViewPager whose pages come from an
 * adapter built on this fragment's child fragment manager. Swiping the pager moves the selected
 * tab through a page-change listener, and selecting a tab moves the pager, so the two stay in step
 * in both directions.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.miderel.wowchat.R;
import com.google.android.material.tabs.TabLayout;

public class ChatandGroup extends Fragment {

    FragmentManager fm;
    View view;
    TabLayout tabLayout;
    ViewPager viewPager;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_chatand_group, container, false);


        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);



        // The tab bar gets a solid background from the app's green color resource.
        tabLayout.setBackgroundColor(getResources().getColor(R.color.green_color));

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_inbox).setText("CHATS"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.group_placeholder).setText("GROUPS"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_phone).setText("CALLS"));

        // GRAVITY_FILL spreads the tabs evenly across the full bar width.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The pager adapter is given this fragment's child fragment manager and the tab count, so
        // adding a tab above changes the page count too.
        final MyAdapter adapter = new MyAdapter(this,getChildFragmentManager(),tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // Keeps the tab indicator in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //all tabs selected listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions match page indexes because the tabs were added in page order.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }
}
