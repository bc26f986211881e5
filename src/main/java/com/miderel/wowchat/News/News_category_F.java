/*
 * Lists the top headlines for one news category from newsapi.org and runs a scrolling ticker of
 * health headlines. A fetch starts only from setUserVisibleHint, and only after onCreateView has
 * built the views. Call_Api_for_News first fills the shared static country from the SIM when none
 * is set. It then sends two GET requests: the category response goes to Parse_News_Data, which
 * fills the list and one ticker, and the health response goes to Parse_News_Data_slider, which
 * fills only the second ticker. Tapping a row opens News_Detail_F with that item.
 */
package com.miderel.wowchat.News;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News_category_F extends RootFragment {

    String category;
    View view;
    /**
     * One value shared by every category page, where an empty string means that no country has
     * been chosen yet. News_Tabs_F writes it when the spinner selection changes.
     */
    static String country = "";
    /**
     * The visibility hint can arrive before the views exist, so this flag keeps Get_Data from
     * touching null views.
     */
    boolean is_view_created = false;
    RecyclerView recyclerView;
    News_Adapter adapter;
    /**
     * This is the same list object the adapter displays, so filling it and calling
     * notifyDataSetChanged updates the rows.
     */
    ArrayList<News_Model> datalist;
    Context context;
    TextView headlines_txt, corona_virus, emptytextID;
    ProgressBar progress_bar;

    /**
     * The category is kept in the arguments, so a fragment recreated by the system through the
     * no-argument constructor still requests its own category.
     */
    public News_category_F() {
    }

    public News_category_F(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_news_category, container, false);
        context = getContext();
        // This is the category string set by the one-argument constructor, for example "sports".
        // It becomes part of both the request and the preference keys.
        category = getArguments().getString("category");

        progress_bar = view.findViewById(R.id.progress_bar);
        headlines_txt = view.findViewById(R.id.headlines_txt);
        corona_virus = view.findViewById(R.id.headlines_txt2);
        emptytextID = view.findViewById(R.id.emptytextID);


        datalist = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recylerview);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(false);
        // Row taps open the detail screen. Long presses are received and ignored.
        adapter = new News_Adapter(context, datalist, new News_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, News_Model news_model) {
                New_Detalis(news_model);
            }
        }, new News_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(News_Model news_model) {


            }
        });
        recyclerView.setAdapter(adapter);


        // Set last, so that a visibility hint from now on can start a fetch against fully built
        // views.
        is_view_created = true;

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Both conditions are required: a hint that arrives before onCreateView is ignored, and a
        // page that becomes hidden does not fetch.
        if (is_view_created && isVisibleToUser) {
            Get_Data();

        }

    }

    public void Get_Data() {
        long time_current = System.currentTimeMillis();
        // The key is the request-time prefix followed by the category, the same key
        // Parse_News_Data writes. "0" is used when nothing has been saved yet.
        long time_previous = Long.parseLong(Variables.sharedPreferences.getString(Variables.Api_news_request_time + category, "0"));

        Call_Api_for_News();

    }

    public void Call_Api_for_News() {
        // The SIM lookup runs only while no country has been chosen, so a country picked in the
        // spinner is never overridden.
        if (country.equalsIgnoreCase("")) {
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                // The SIM code is accepted only if Functions.Country_list() contains it.
                if (telephonyManager != null && Functions.Country_list().contains(telephonyManager.getSimCountryIso())) {
                    country = telephonyManager.getSimCountryIso();
                    // Moves the SIM country to the front: with the list [us, gb, in] and SIM "in",
                    // the list becomes [in, us, gb].
                    if (Functions.languagesList.contains(country)) {
                        int index = Functions.languagesList.indexOf(country);
                        Functions.languagesList.remove(index);
                        Functions.languagesList.add(0, country);
                        // Replaces the flag adapter on the shared spinner with a plain text
                        // adapter over the reordered list.
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                                android.R.layout.simple_spinner_item, Functions.languagesList);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        News_Tabs_F.languages.setAdapter(spinnerArrayAdapter);
                    }
                }
            } catch (Exception e) {
            }
        }

        // With country "us" and category "sports", the query carries country=us&category=sports
        // plus the API key.
        String url = "https://newsapi.org/v2/top-headlines?country=" + country + "&category=" + category + "&apiKey=" + Variables.New_api_key;

        progress_bar.setVisibility(View.VISIBLE);
        ApiRequests.Call_Api_Get_Request(context, url, new Callback() {
            @Override
            public void Responce(String resp) {
                // Records the device's current language under the category plus the Api_language
                // key on every response, whatever the response contains.
                Variables.sharedPreferences.edit().putString(category + Variables.Api_language, Locale.getDefault().getLanguage()).commit();
                Parse_News_Data(resp, headlines_txt);
                // The spinner is hidden only inside this callback, after the response has been
                // parsed.
                progress_bar.setVisibility(View.GONE);
            }
        });

        // This second request always asks for the health category, whatever this page's category
        // is.
        String url2 = "https://newsapi.org/v2/top-headlines?country=" + country + "&category=" + "health" + "&apiKey=" + Variables.New_api_key;

        ApiRequests.Call_Api_Get_Request(context, url2, new Callback() {
            @Override
            public void Responce(String resp) {
                Parse_News_Data_slider(resp, corona_virus);
            }
        });

    }


    /**
     * Works only on a response whose status is "ok". It caches the raw response and the current
     * time under keys suffixed with the category, rebuilds datalist from "articles", and joins the
     * titles into the ticker text.
     */
    public void Parse_News_Data(String response, TextView textView) {
        try {
            JSONObject mainJson = new JSONObject(response);
            if (mainJson.optString("status").equals("ok")) {
                Variables.sharedPreferences.edit().putString(Variables.News_Data + category, response).commit();
                long time_current = System.currentTimeMillis();
                Variables.sharedPreferences.edit().putString(Variables.Api_news_request_time + category, "" + time_current).commit();

                // Clearing first ensures a refresh replaces the list instead of appending to it.
                datalist.clear();
                JSONArray resultsArray = mainJson.optJSONArray("articles");
                StringBuilder titlelist = new StringBuilder();
                if (resultsArray.length() > 0) {
                    emptytextID.setVisibility(View.GONE);
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject jsonObject = resultsArray.optJSONObject(i);
                        News_Model newsModel = new News_Model();
                        newsModel.title = "" + jsonObject.optString("title");
                        newsModel.description = "" + jsonObject.optString("description");
                        newsModel.url = "" + jsonObject.optString("url");
                        newsModel.urlToImage = "" + jsonObject.optString("urlToImage");
                        newsModel.publishedAt = "" + jsonObject.optString("publishedAt");
                        newsModel.author = "" + jsonObject.optString("author");
                        // The text "null" is blanked because a JSON null author is read back as
                        // that text. The other fields are left as they are read.
                        if (newsModel.author.equals("null")) {
                            newsModel.author = "";
                        }
                        // Each title is followed by " - ": titles "A" and "B" give "A - B - ".
                        titlelist.append(newsModel.title + " - ");
                        datalist.add(newsModel);
                    }
                    textView.setText(titlelist);
                    // The ticker is selected because a marquee TextView scrolls only while it is
                    // selected.
                    textView.setSelected(true);
                    if (datalist.size() > 0) {
                        adapter.notifyDataSetChanged();
                        emptytextID.setVisibility(View.GONE);
                    } else {
                        emptytextID.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When there are no articles, the ticker shows the news_to_show message in
                    // place of titles.
                    textView.setText(getResources().getString(R.string.news_to_show));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the health response the same way as Parse_News_Data but only builds the ticker text.
     * The models it creates are not kept, and nothing is cached.
     */
    public void Parse_News_Data_slider(String response, TextView textView) {
        try {
            JSONObject mainJson = new JSONObject(response);
            if (mainJson.optString("status").equals("ok")) {
                JSONArray resultsArray = mainJson.optJSONArray("articles");
                StringBuilder titlelist = new StringBuilder();
                if (resultsArray.length() > 0) {
                    emptytextID.setVisibility(View.GONE);
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject jsonObject = resultsArray.optJSONObject(i);
                        News_Model newsModel = new News_Model();
                        newsModel.title = "" + jsonObject.optString("title");
                        newsModel.description = "" + jsonObject.optString("description");
                        newsModel.url = "" + jsonObject.optString("url");
                        newsModel.urlToImage = "" + jsonObject.optString("urlToImage");
                        newsModel.publishedAt = "" + jsonObject.optString("publishedAt");
                        newsModel.author = "" + jsonObject.optString("author");
                        if (newsModel.author.equals("null")) {
                            newsModel.author = "";
                        }
                        titlelist.append(newsModel.title + " - ");
                    }
                    textView.setText(titlelist);
                    textView.setSelected(true);
                    // This checks datalist, which the category request fills. So the empty-state
                    // view set here depends on whether that response has already been parsed.
                    if (datalist.size() > 0) {
                        adapter.notifyDataSetChanged();
                        emptytextID.setVisibility(View.GONE);
                    } else {
                        emptytextID.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView.setText(getResources().getString(R.string.news_to_show));
                    emptytextID.setVisibility(View.VISIBLE);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the item serialized under "data", the key News_Detail_F reads. It replaces the main
     * menu container and adds the change to the back stack, so back returns to the tabs.
     */
    public void New_Detalis(News_Model newsModel) {
        News_Detail_F fragment = new News_Detail_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", newsModel);
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }
}
