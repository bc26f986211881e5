/*
 * Lists the user's call history, loading it over HTTP each time the fragment becomes visible to
 * the user. The view is only inflated in onCreateView; setUserVisibleHint then builds a fresh list
 * and adapter and calls the API with the sender id stored in shared preferences. Parse_Data turns
 * the response's "callHistory" array into History_GetSet rows. A "nologs" view is shown when there
 * is no id or the array is empty.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Call_history extends Fragment {

    View view;
    RecyclerView recyclerView;
    ArrayList<History_GetSet> datalist;
    ArrayList<String> selected_id_list;
    Chat_history_adapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_call_history, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onCreateView; the view check skips that call, so no
        // load happens until the next visible hint.
        if (isVisibleToUser && view != null) {
            // New lists and a new adapter are made on every visible hint, so each visit refetches
            // and starts from an empty list.
            datalist = new ArrayList<>();
            selected_id_list = new ArrayList<>();

            recyclerView = view.findViewById(R.id.recyclerview);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(false);
            adapter = new Chat_history_adapter(getContext(), datalist, selected_id_list,
                    new Chat_history_adapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, History_GetSet history_get_set) {

                        }
                    }, new Chat_history_adapter.OnLongItemClickListener() {
                @Override
                public void onLongItemClick(History_GetSet history_get_set) {

                }
            });

            recyclerView.setAdapter(adapter);

            Call_Api_For_get_history();
        }
    }

    void Call_Api_For_get_history() {

        // The sender id comes from shared preferences; without it, the empty-state view and a
        // short toast are shown and no request is sent.
        String Sender_id = Variables.sharedPreferences.getString(Variables.u_id, null);
        if (Sender_id != null) {
            ApiRequests.Call_Api_Get_Request(getContext(), Config.getCallHistoryofSender + Sender_id, new Callback() {
                @Override
                public void Responce(String response) {
                    // Responses equal to these status strings are ignored, as are any of three
                    // characters or fewer, leaving the list and nologs view as they were.
                    if (!response.equals("400") && !response.equals("401") && !response.equals("403") && !response.equals("404")) {
                        if (response.length() > 3) {
                            Parse_Data(response);
                        }
                    }
                }
            });
        } else {
            view.findViewById(R.id.nologs).setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "id is null", Toast.LENGTH_SHORT).show();
        }
    }


    public void Parse_Data(String response) {
        // Cleared first so a repeated parse replaces the rows instead of appending to them.
        datalist.clear();
        try {

            JSONObject jsonObject = new JSONObject(response);
            // A missing "callHistory" key throws JSONException, which is caught below, leaving the
            // list empty and the adapter not notified.
            JSONArray jsonArray = jsonObject.getJSONArray("callHistory");

            if (jsonArray.length() > 0) {
                view.findViewById(R.id.nologs).setVisibility(View.GONE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    History_GetSet getSet = new History_GetSet();
                    // optString yields an empty string for a missing field, whereas getString on
                    // the sender and receiver objects throws.
                    getSet.historyID = object.optString("_id");
                    // A missing sender or receiver field throws and ends parsing at that record;
                    // earlier records stay in datalist, but the notify call below is not reached.
                    JSONObject senderId = object.getJSONObject("senderId");

                    getSet.s_image = senderId.getString("image");
                    getSet.s_name = senderId.getString("name");
                    getSet.s_id = senderId.getString("_id");
                    getSet.s_phone = senderId.getString("phoneNumber");

                    JSONObject receiverId = object.getJSONObject("receiverId");
                    getSet.r_image = receiverId.getString("image");
                    getSet.r_name = receiverId.getString("name");
                    getSet.r_id = receiverId.getString("_id");
                    getSet.r_phone = receiverId.getString("phoneNumber");

                    getSet.callType = object.optString("callType");
                    getSet.callDuration = object.optString("callDuration");
                    getSet.callTime = object.optString("callTime");
                    getSet.callDescription = object.optString("callDescription");
                    datalist.add(getSet);
                }
                // A single notify after the loop refreshes the whole list once rather than per
                // row.
                adapter.notifyDataSetChanged();
            } else {
                // An empty array shows the empty-state view instead of the list.
                view.findViewById(R.id.nologs).setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
