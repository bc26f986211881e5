/*
 * Lists deals from a remote discount API and opens a deal's link when its deal label is tapped.
 * onCreateView builds the list and an adapter that shares datalist, then marks the view as
 * created. When the page becomes visible with nothing loaded, setUserVisibleHint starts one
 * request. The response callback hides the progress bar, and Parse_data appends one model per deal
 * to datalist before notifying the adapter. OpenLinkFragment replaces the main menu container with
 * a link fragment on the back stack.
 */
package com.miderel.wowchat.Discounts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.OpenLink_F;
import com.miderel.wowchat.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discount_F extends RootFragment{


    View view;
    Discount_Adapter adapter;
    Context context;

    /**
     * This is the same list object the adapter reads, so Parse_data only has to add to it and
     * notify.
     */
    ArrayList<Discount_Model> datalist;

    RecyclerView recyclerView;

    ProgressBar progress_bar;

    /**
     * This guards setUserVisibleHint, which can run before onCreateView has set datalist and the
     * progress bar.
     */
    boolean is_view_created = false;
    /**
     * Stops a second request from starting while one is still waiting for its response.
     */
    boolean is_api_running = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_discount,container,false);

        context = getContext();


        progress_bar = view.findViewById(R.id.progress_bar);


        Log.d("fragment", "discount");

        datalist = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recylerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        adapter = new Discount_Adapter(context,datalist, new Discount_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Discount_Model item) {

                // Taps on the row and on the deal label both arrive here; only the label's id
                // opens the deal link, and other taps do nothing.
                switch (v.getId()){
                    case R.id.deals_txt:

                        OpenLinkFragment(item.url);
                        break;


                }

            }
        }, new Discount_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(Discount_Model item) {

            }
        });

        recyclerView.setAdapter(adapter);

        is_view_created = true;


        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser){
            if (is_view_created){


                // Loads only once: after a parse adds rows the list is no longer empty, so later
                // visibility changes make no request.
                if (datalist.isEmpty() && !is_api_running){


                    Call_Api_for_Discount();

                }


            }
        }

    }

    public void Call_Api_for_Discount(){

        String url = "https://api.discountapi.com/v2/deals?api_key="+Variables.API_KEY_DISCOUNT;
        // The flag is set before the request goes out, so a visibility change during the wait does
        // not start another one.
        is_api_running = true;
        progress_bar.setVisibility(View.VISIBLE);

        ApiRequests.Call_Api_Get_Request(context, url, new Callback() {
            @Override
            public void Responce(String resp) {

                // Clears the flag and hides the progress bar before parsing, so that state is
                // reset even if parsing adds no rows.
                is_api_running = false;
                progress_bar.setVisibility(View.GONE);
                Parse_data(resp);

            }
        });

    }

    public void Parse_data(String response){

        try {
            JSONObject jsonObject = new JSONObject(response);

            // Expects a top-level "deals" array; each item wraps a "deal" object that holds the
            // fields and a nested "merchant" object.
            JSONArray deals = jsonObject.optJSONArray("deals");
            for (int i = 0;i < deals.length();i++){

                JSONObject deal_obj = deals.optJSONObject(i).optJSONObject("deal");
                JSONObject merchant = deal_obj.optJSONObject("merchant");

                Discount_Model model = new Discount_Model();

                model.id = deal_obj.optString("id");
                model.title = deal_obj.optString("title");
                model.url = deal_obj.optString("url");
                model.price = deal_obj.optString("price");
                model.value = deal_obj.optString("value");
                model.discount_amount = deal_obj.optString("discount_amount");
                model.discount_percentage = deal_obj.optString("discount_percentage");
                model.provider_name = deal_obj.optString("provider_name");
                model.category_name = deal_obj.optString("category_name");
                // The image address is built from the deal id, so every row gets a non-empty
                // image_url.
                model.image_url = "https://api.discountapi.com/v2/deals/"+model.id+"/image?";

                model.merchant_id = merchant.optString("merchant_id");
                model.merchant_name = merchant.optString("merchant_name");
                model.merchant_address = merchant.optString("merchant_address");

                // Rows are appended to the shared list, so deals already loaded stay in it.
                datalist.add(model);

            }

            // One full refresh after the loop makes the adapter pick up all the new rows at once.
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
        Method - Open Link fragment
    */

    public void OpenLinkFragment(String url){

        OpenLink_F openlink_f = new OpenLink_F();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are, in order, enter, exit, enter on back, and exit on back.
        ft.setCustomAnimations(R.anim.in_from_bottom,R.anim.out_to_top,R.anim.in_from_top,R.anim.out_from_bottom);

        Bundle bundle = new Bundle();
        // OpenLink_F reads the link from its arguments under the "url" key.
        bundle.putString("url",url);

        openlink_f.setArguments(bundle);

        // Going on the back stack lets the back button bring the discount list back.
        ft.addToBackStack(null);

        ft.replace(R.id.mainmenuFragment,openlink_f).commit();



    }
}
