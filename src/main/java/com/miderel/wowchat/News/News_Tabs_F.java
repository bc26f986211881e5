/*
 * Hosts the news screen: a country spinner above a ViewPager of five News_category_F tabs for
 * business, entertainment, science, sports and technology. Picking a spinner entry writes that
 * code into the static News_category_F.country and rebuilds the pager, so category requests that
 * follow use the new country. The spinner is kept in a static field so that News_category_F can
 * replace its adapter after reading the SIM country. A discovery button replaces the main menu
 * container with Discovery_F and puts that change on the back stack.
 */
package com.miderel.wowchat.News;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.Discovery.Discovery_F;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class News_Tabs_F extends RootFragment implements AdapterView.OnItemSelectedListener {

    View view;
    Context context;
    protected ViewPager menu_pager;
    protected TabLayout menu_tab;
    ViewPagerAdapter adapter;
    /**
     * Static so that News_category_F can reach the spinner and install a reordered list of
     * countries.
     */
    public static Spinner languages;

    public News_Tabs_F() {
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_news_tabs, container, false);
        Log.d("fragment", "news");
        context = getContext();

        languages = view.findViewById(R.id.languageSpinnerID);
        languages.setOnItemSelectedListener(this);
        languages.setPopupBackgroundResource(R.drawable.d_round_white_background_5);
        Functions.Country_list();


        // The spinner shows Functions.languagesList through SpinnerAdapter, which draws a flag and
        // a country code in each row.
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_layout, R.id.txt, Functions.languagesList);
        languages.setAdapter(adapter);


        // The tabs are built here once. A Spinner also reports its initial selection after layout,
        // and that call rebuilds the tabs again through onItemSelected.
        Set_News_tabs();
        view.findViewById(R.id.discovry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscovryFragment();
            }
        });


        return view;
    }


    public void DiscovryFragment() {
        Discovery_F fragment = new Discovery_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit, so going back slides the
        // Discovery screen out the way it came in.
        transaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.out_to_top, R.anim.in_from_top, R.anim.out_from_bottom);
        // Adding to the back stack lets back return to the news tabs instead of leaving the menu.
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position maps straight into languagesList: choosing entry 2 sets country to
        // languagesList.get(2). This works only while the spinner shows that same list in that
        // same order.
        News_category_F.country = Functions.languagesList.get(i);
        // A new adapter is built so the pager is set up again after the country changes.
        Set_News_tabs();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    public void Set_News_tabs() {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        menu_pager = view.findViewById(R.id.viewpager);
        // A limit of 6 is more than the five tabs can need on either side, so a category page,
        // once created, is not destroyed while the user swipes.
        menu_pager.setOffscreenPageLimit(6);
        menu_tab = view.findViewById(R.id.menu_tab);


        // The order of the addFrag calls fixes the tab positions: business is at 0 and technology
        // is at 4.
        adapter.addFrag(new News_category_F("business"), context.getResources().getString(R.string.business));
        adapter.addFrag(new News_category_F("entertainment"), context.getResources().getString(R.string.entertainment));
        adapter.addFrag(new News_category_F("science"), context.getResources().getString(R.string.science));
        adapter.addFrag(new News_category_F("sports"), context.getResources().getString(R.string.sports));
        adapter.addFrag(new News_category_F("technology"), context.getResources().getString(R.string.technology));

        menu_pager.setAdapter(adapter);
        // setupWithViewPager creates one tab per page and labels it with getPageTitle.
        menu_tab.setupWithViewPager(menu_pager);
    }


    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addFrag appends
     * to both lists so that they stay the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        /**
         * Maps each page position to the fragment that instantiateItem actually returned.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that already exists in the fragment manager
            // rather than the one passed to addFrag, so the returned instance is the one recorded.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

}
