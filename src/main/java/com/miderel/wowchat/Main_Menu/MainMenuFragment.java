/*
 * Builds the app's main tab screen: a six-page pager with a strip of six custom tabs. Chat (index
 * 3) is selected on start and again on every resume. onCreateView inflates the layout and reads
 * the launch arguments, which may push a share, one-to-one chat or group chat screen over this
 * fragment in the activity's container. onActivityCreated then attaches the adapter and builds the
 * tab views, so the pager and tab strip found in onCreateView must already exist. Selecting a tab
 * turns its icon and label green and turns the unselected one dark gray, and the Live tab also
 * opens MainMenuActivity after a short delay.
 */
package com.miderel.wowchat.Main_Menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Share.Share_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.Chat.Usesrs_Chat.ChatandGroup;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Discounts.Discount_F;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.News.News_Tabs_F;
import com.miderel.wowchat.R;
import com.miderel.wowchat.Settings.Settings_F;
import com.miderel.wowchat.Health_fragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuFragment extends RootFragment {
    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    View view;
    /**
     * Captured in onCreateView and used afterwards for tab colors and inflation, so it is only
     * valid while the fragment is attached.
     */
    Context context;

    /**
     * Created in onActivityCreated, so it is null until then.
     */
    private ViewPagerAdapter adapter;
    protected TabLayout tabLayout;
    protected Custom_ViewPager pager;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view=inflater.inflate(R.layout.fragment_main_menu, container, false);

        context=getContext();
        tabLayout= view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.viewpager);
        // ViewPager keeps this many pages on each side of the current one; with six pages and a
        // limit of 5, every page stays alive once it has been built.
        pager.setOffscreenPageLimit(5);
        pager.setPagingEnabled(false);

        // Launch arguments pick the first screen. A non-null "type" opens the share screen.
        // Otherwise a "data" JSON string opens a one-to-one or group chat. Any other "type" value
        // inside the JSON does nothing, and malformed JSON is ignored, leaving the normal tab
        // screen. They are acted on once: Back to the tabs makes the view again. (Replaced, not
        // cleared: the share screen holds the same Bundle as its own arguments.)
        Bundle b=getArguments();
        if (b!=null){
            setArguments(new Bundle());
            if (b.getString("type")!=null){
                Open_Share_F(b);
            }else if (b.getString("data")!=null){
                try {
                   JSONObject jsonObject = new JSONObject(b.getString("data"));
                    String type = jsonObject.optString("type");
                    String sender_name,group_name;
                    if (type.equals("singleMessage")){
                        String senderImage = jsonObject.optString("senderImage");
                        // The sender's display name comes from the "title" key, and optString
                        // returns an empty string for any key that is missing.
                        sender_name = jsonObject.optString("title");
                       String senderId= jsonObject.optString("senderId");
                        chatFragment(senderId,sender_name,senderImage);
                    }else if (type.equals("groupMessage")){
                        group_name = jsonObject.optString("groupName");
                        String groupImage = jsonObject.optString("groupImage");
                        String group_ID = jsonObject.optString("groupId");
                        groupchatFragment(group_ID,group_name,groupImage);
                    }
                } catch (JSONException e) {                }
            }
        }
                   return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the page fragments nested under this fragment, so they
        // are saved, restored and destroyed along with it.
        adapter = new ViewPagerAdapter(getResources(),getChildFragmentManager());

        pager.setAdapter(adapter);
        // This creates one tab per adapter page (six, from getCount). Their titles come from
        // getPageTitle, which is null, so the tabs stay blank until setupTabIcons gives them
        // custom views.
        tabLayout.setupWithViewPager(pager);
        setupTabIcons();
    }





    /**
     * Gives tabs 0 to 5 the same item layout with a label and an icon tinted dark gray. The
     * indices must line up with ViewPagerAdapter.getItem: 0 News_Tabs_F, 1 BlankFragment, 2
     * Discount_F, 3 ChatandGroup, 4 Health_fragment, 5 Settings_F. getTabAt returns null when
     * there are fewer tabs, so this must run after setupWithViewPager.
     */
    private void setupTabIcons() {

        View news = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image=news.findViewById(R.id.image);
        TextView text = news.findViewById(R.id.text);
        text.setText("News");
        text.setTextColor( getResources().getColor(R.color.darkgray));
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_news_icon));
        image.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(0).setCustomView(news);

        View wowlive = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image2=wowlive.findViewById(R.id.image);
        TextView text2 = wowlive.findViewById(R.id.text);
        text2.setText("Live");
        text2.setTextColor( getResources().getColor(R.color.darkgray));
        image2.setImageDrawable(getResources().getDrawable(R.drawable.ic_live));
        image2.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).setCustomView(wowlive);

        View Discount = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image4=Discount.findViewById(R.id.image);
        TextView text4 = Discount.findViewById(R.id.text);
        text4.setText("Discount");
        text4.setTextColor( getResources().getColor(R.color.darkgray));
        image4.setImageDrawable(getResources().getDrawable(R.drawable.ic_discount));
        image4.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).setCustomView(Discount);


        View chat = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image3=chat.findViewById(R.id.image);
        TextView text3 = chat.findViewById(R.id.text);
        text3.setText("Chat");
        text3.setTextColor( getResources().getColor(R.color.darkgray));
        image3.setImageDrawable(getResources().getDrawable(R.drawable.ic_inbox));
        image3.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).setCustomView(chat);

        View wowpay = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image6=wowpay.findViewById(R.id.image);
        TextView text6 = wowpay.findViewById(R.id.text);
        text6.setText("Wow Pay");
        text6.setTextColor( getResources().getColor(R.color.darkgray));
        image6.setImageDrawable(getResources().getDrawable(R.drawable.wowhealth));
        image6.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(4).setCustomView(wowpay);



        View settings = LayoutInflater.from(context).inflate(R.layout.item_menu_tablayout_item, null);
        ImageView image5=settings.findViewById(R.id.image);
        TextView text5 = settings.findViewById(R.id.text);
        text5.setText("Settings");
        text5.setTextColor( getResources().getColor(R.color.darkgray));
        image5.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
        image5.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(5).setCustomView(settings);




        // Added after the tabs exist, when tab 0 is already selected by default and nothing is
        // recolored. The later select of tab 3 fires onTabUnselected for 0 (dark gray again) and
        // onTabSelected for 3 (green), which gives Chat its highlight.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                ImageView img = v.findViewById(R.id.image);
                TextView tx = v.findViewById(R.id.text);
                img.setColorFilter(ContextCompat.getColor(context, R.color.green_color), PorterDuff.Mode.SRC_IN);
                tx.setTextColor( context.getResources().getColor(R.color.green_color));

                tab.setCustomView(v);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                ImageView img = v.findViewById(R.id.image);
                TextView tx = v.findViewById(R.id.text);

                img.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_IN);
                tx.setTextColor( context.getResources().getColor(R.color.darkgray));


                tab.setCustomView(v);
            }

            // Tapping the selected tab again changes no colors and opens nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

// Each custom view selects its own tab by index when it is clicked, which fires the color listener
// above.
news.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        tabLayout.getTabAt(0).select();

    }
});

        wowlive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(1).select();

                // The delay lets the tab selection and its color change run before
                // MainMenuActivity starts on top. The runnable runs 200 ms later and starts
                // nothing if the fragment has been detached by then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
                        startActivity(intent);

                    }
                }, 200);

            }
        });

        Discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(2).select();

            }
        });
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(3).select();

            }
        });

        wowpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(4).select();

            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(5).select();

            }
        });
        // Start on the chat tab
        tabLayout.getTabAt(3).select();
    }

    /**
     * Puts the window into full screen and gives the pager new wrap-content params with no rules,
     * so it is no longer placed above R.id.tabs. Any rules or margins from the layout file are
     * dropped. It assumes the pager's parent is a RelativeLayout. The tab strip then gets the
     * white-line background.
     */
    public void OnWowLive_Click() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        pager.setLayoutParams(lp);

        tabLayout.setBackground(getResources().getDrawable(R.drawable.d_top_white_line));

    }

    /**
     * Sets or clears the given flag bits on any activity's window and reapplies the attributes.
     * For example, flags 0b0110 with bits 0b0010 and on=false gives 0b0110 & ~0b0010 = 0b0100, and
     * the other bits are left as they were.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Undoes OnWowLive_Click: it clears full screen and builds fresh params with the ABOVE rule so
     * the pager again sits over the tab strip, then restores the bordered background.
     */
    public void Onother_Tab_Click() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(
                RelativeLayout.ABOVE, R.id.tabs);
        pager.setLayoutParams(lp);
        tabLayout.setBackground(getResources().getDrawable(R.drawable.d_top_border));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Any tab chosen before the fragment paused, such as Live before MainMenuActivity opened,
        // is replaced by Chat on return. If Chat is already selected, only the empty
        // onTabReselected runs.
        tabLayout.getTabAt(3).select();

    }


    /**
     * FragmentPagerAdapter keeps every page fragment in the child manager and calls getItem only
     * when no fragment exists yet for a position. The SparseArray records the instance that is
     * currently live for each position, so getRegisteredFragment returns that instance, or null
     * when the page has not been created.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final Resources resources;
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(Resources resources, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.resources = resources;
        }
        @Override
        public Fragment getItem(int position) {

            // Stays null for any position outside 0 to 5, and getCount keeps the pager from asking
            // for one.
            Fragment fragment = null;

            switch (position) {
                case 0: {
                    fragment = new News_Tabs_F();
                    break;
                }
                case 1: {
                    fragment = new BlankFragment();
                    break;
                }
                case 2: {
                    fragment = new Discount_F();
                    break;
                }
                case 3: {
                    fragment = new ChatandGroup();
                    break;
                }
                case 4: {
                    fragment = new Health_fragment();
                    break;
                }
                case 5: {
                    fragment=new Settings_F();
                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs that setupTabIcons fills (indices 0 to 5), or getTabAt
            // would return null there.
            return 6;
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position, for
            // example one restored after recreation, without calling getItem. Recording it here
            // rather than in getItem catches those instances as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry keeps getRegisteredFragment from handing out a fragment whose
            // page has been torn down.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }




        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels come from the custom views set in setupTabIcons, not from page titles.
            return null;
        }

    }

    /**
     * Replaces the activity-level container R.id.mainmenuFragment, not a page in the pager, with a
     * one-to-one chat screen. The back stack entry lets Back return to these tabs. The sender id
     * is read from Variables.user_id when this runs. commit only schedules the transaction, so the
     * swap happens after the current call returns.
     */
    public void chatFragment(String receiver_id,String receiver_name,String receiver_pic){

        Chat_Activity chat_activity = new Chat_Activity();
        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are for enter and exit when the screen is pushed, then for enter and
        // exit when it is popped off the back stack.
        tx.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("Receiver_Id",receiver_id);
        bundle.putString("Receiver_name",receiver_name);
        bundle.putString("Receiver_pic",receiver_pic);
        chat_activity.setArguments(bundle);
        tx.addToBackStack(null);
        tx.replace(R.id.mainmenuFragment,chat_activity).commit();
    }

    /**
     * Works like chatFragment, but the group screen reads its arguments under the keys "id",
     * "name" and "picture" rather than the Receiver_ keys.
     */
    public void groupchatFragment(String groupId,String groupName,String groupPicture){

        Group_Chat_F group_chat_f = new Group_Chat_F();
        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("id",groupId);
        bundle.putString("name",groupName);
        bundle.putString("picture",groupPicture);
        group_chat_f.setArguments(bundle);
        tx.addToBackStack(null);
        tx.replace(R.id.mainmenuFragment,group_chat_f).commit();
    }

    /**
     * Passes the launch Bundle itself to the share screen as its arguments, and unlike the two
     * chat methods it sets no custom animations.
     */
    public void Open_Share_F(  Bundle bundleOne){

        Share_F share_f=new Share_F();
        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        share_f.setArguments(bundleOne);
        tx.addToBackStack(null);
        tx.replace(R.id.mainmenuFragment,share_f).commit();
    }
}
