/*
 * Shows the current user's groups in a two-column grid. It draws first from the last response
 * cached in shared preferences, then from the groups API. Each response with code "200" replaces
 * the shared list, is cached again, and is shown newest first. Tapping a group opens its chat. The
 * add button opens contact selection, and the callbacks of both screens reload the list. Loading
 * starts from `setUserVisibleHint`, but only once the view exists and the list is empty.
 */
package com.miderel.wowchat.Groups;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.ContactsModel;
import com.miderel.wowchat.Groups.CreateGroup.Select_Contact_F;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Groups_F extends RootFragment implements View.OnClickListener {

    /**
     * This is set at the end of `onCreateView`, because `setUserVisibleHint` can run before the
     * views and the list exist.
     */
    boolean is_view_created = false;
    View view;
    Context context;
    RecyclerView recyclerView;
    ArrayList<Group_Model> datalist;
    Group_Adapter adapter;
    CamomileSpinner pbar;
    SwipeRefreshLayout swiperefresh;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_groups, container, false);
        context=getContext();
        Log.d("fragment","group");
        pbar=view.findViewById(R.id.loading_progress);

        datalist=new ArrayList<>();
        recyclerView = view.findViewById(R.id.recyclerview);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(context,2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(false);


        // The adapter keeps this same list object, so clearing and refilling `datalist` and then
        // calling `notifyDataSetChanged` updates the grid.
        adapter=new Group_Adapter(context, datalist, new Group_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Group_Model item) {
                Functions.hideSoftKeyboard(getActivity());
                chatFragment(item);
            }
        }, new Group_Adapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(Group_Model item) {

            }
        });

        recyclerView.setAdapter(adapter);


        view.findViewById(R.id.add_btn).setOnClickListener(this);

        swiperefresh=view.findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // The indicator is switched off in the API response callback.
                        swiperefresh.setRefreshing(true);
                        Call_api_group();
                    }
                }
        );

        is_view_created = true;

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_btn) {
            Create_Group_F();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A fragment shown again with groups already loaded skips the load. Otherwise the cache is
        // drawn first for an instant list, and the API then brings fresh data.
        if (isVisibleToUser && is_view_created) {
            //only when first time fragment is created
            if (datalist.isEmpty())
            {
                if (!Variables.sharedPreferences.getString(Config.listUserGroups, "").equals("")) {
                    Parse_data(Variables.sharedPreferences.getString(Config.listUserGroups, ""));
                }
                Call_api_group();
            }
        }
    }



    public  void  Call_api_group() {

        // The spinner appears only while the list is empty. Later refreshes show only the
        // pull-to-refresh indicator.
        if (datalist.isEmpty())
        {
            pbar.setVisibility(View.VISIBLE);
            pbar.start();
        }

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("userId", Variables.sharedPreferences.getString(Variables.u_id, null));
        } catch (JSONException e) {
        }

        // The endpoint constant also serves as the shared-preferences key for the cached response.
        ApiRequests.Call_Api(context, Config.listUserGroups, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                pbar.setVisibility(View.GONE);
                pbar.start();
                swiperefresh.setRefreshing(false);
                Parse_data(resp);
            }
        });
    }


    public void Parse_data(String resp)
    {
            try {
                JSONObject mainjson = new JSONObject(resp);
                // A response without code "200" leaves the current list and the cache as they are.
                if (mainjson.optString("code").equals("200")) {
                    datalist.clear();
                    // The raw response is cached before parsing, so the next start can parse the
                    // same text in `setUserVisibleHint`.
                    Variables.sharedPreferences.edit().putString(Config.listUserGroups, resp).commit();

                    JSONArray msgArray = mainjson.optJSONArray("response");

                    for (int i = 0; i < msgArray.length(); i++)
                    {
                        JSONObject object=msgArray.optJSONObject(i);
                        Group_Model model=new Group_Model();

                        model._id=object.optString("_id");
                        model.image=object.optString("image");
                        model.name=object.optString("name");
                        // A group without an admin or members field is kept with an empty admin id
                        // or member list, so parsing goes on to the groups after it.
                        JSONObject admin_object=object.optJSONObject("admin");
                        model.admin_id=admin_object!=null?admin_object.optString("_id"):"";


                        JSONArray member_array=object.optJSONArray("members");
                        ArrayList<ContactsModel> member_list=new ArrayList<>();
                        for (int ii=0;member_array!=null&&ii<member_array.length();ii++)
                        {

                            // Unlike the `opt` calls, `getJSONObject` throws if a member entry is
                            // not an object, which ends parsing at the catch below.
                            JSONObject memmber_object=member_array.getJSONObject(ii);
                            ContactsModel contactsModel=new ContactsModel();
                            contactsModel._id=memmber_object.optString("_id");
                            contactsModel.name=memmber_object.optString("name");
                            contactsModel.countryCode=memmber_object.optString("countryCode");
                            contactsModel.phoneNumber=memmber_object.optString("phoneNumber");
                            contactsModel.deviceToken=memmber_object.optString("deviceToken");
                            contactsModel.createdAt=memmber_object.optString("createdAt");
                            contactsModel.updatedAt=memmber_object.optString("updatedAt");
                            contactsModel.__v=memmber_object.optString("__v");
                            contactsModel.image=memmber_object.optString("image");

                            member_list.add(contactsModel);
                        }
                        model.member_list=member_list;

                       datalist.add(model);
                    }

                    // The order from the server is reversed for display. For example, a response
                    // of [G1, G2, G3] shows as G3, G2, G1.
                    Collections.reverse(datalist);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


    }



    public  void  Create_Group_F()
    {
        // The selection screen's callback reloads the groups whatever it reports, so a newly
        // created group appears on return.
        Select_Contact_F  fragment = new Select_Contact_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String resp, Bundle bundle) {
                Call_api_group();
            }
        });
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.addToBackStack(null);
        // Replacing the main container while adding to the back stack lets the back button return
        // to this list.
        ft.replace(R.id.mainmenuFragment, fragment).commit();
    }


    public  void chatFragment( Group_Model  model) {
        Group_Chat_F fragment = new Group_Chat_F(new Fragment_Callback() {
            @Override
            public void Fragment_callback(String resp, Bundle bundle) {

                // Only the "leave" and "delete" results trigger a reload. Any other result from
                // the chat leaves the list as loaded.
                if (resp.equals("leave")||resp.equals("delete"))
                {
                    // group was left or deleted, reload the group list
                    Call_api_group();
                }
            }
        });
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        final Bundle bundle = new Bundle();
        // The chat screen receives the group's id, name and picture under these keys, along with
        // the current user's id.
        bundle.putString("Sender_Id",Variables.user_id);
        bundle.putString("id",model._id);
        bundle.putString("name",model.name);
        bundle.putString("picture",model.image);
        fragment.setArguments(bundle);
        ft.addToBackStack(null);
        ft.replace(R.id.mainmenuFragment, fragment).commit();
    }

}
