/*
 * Sends JSON requests to the server with Volley and reports each outcome to a Callback as one
 * string. All three methods build a JsonObjectRequest and then share the same tail: create the
 * single static queue if needed, set a 60-second timeout with one retry, clear the queue cache and
 * enqueue. On success the callback gets the response JSON as text. An error with an HTTP response
 * gives it the status code, and an error without one gives it "". Callers tell outcomes apart by
 * the string's content, and may pass a null callback to fire and forget.
 */
package com.miderel.wowchat.CodeClass;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequests {

    /** One queue for every call, built from the application context on first use. */
    private static RequestQueue requestQueue;

    /**
     * GET without body or headers; the callback receives the raw JSON text on success, the HTTP
     * status code as a string on error, or "" when no response came (timeout, no connection).
     */
    public static void Call_Api_Get_Request(Context context, String url, final Callback callback) {

        Log.d(Variables.tag,""+url);


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {
                // handling respond server
                Log.d(Variables.tag,""+response.toString());
                if (callback != null) {
                    callback.Responce(response.toString());
                }
            }


        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // handling errors server
                if (callback != null) {
                    // Errors with no network response, such as timeouts or no connection, reach the
                    // callback as "".
                    if (error != null && error.networkResponse != null) {
                        callback.Responce(String.valueOf(error.networkResponse.statusCode));
                        Log.d(Variables.tag, error.toString());
                    } else {
                        callback.Responce("");
                    }
                }
            }
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // DefaultRetryPolicy(60000, 1, 1) allows one retry, and with backoff multiplier 1 the
        // timeout doubles on retry. The first attempt therefore waits 60 s and the retry 120 s, so
        // a silent server takes about three minutes to reach the error callback with "".
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        // The cache is wiped before every add, so a GET is not answered from a response saved by
        // an earlier call.
        requestQueue.getCache().clear();
        requestQueue.add(jsonRequest);
    }


    /**
     * POST with the parameters as the JSON body and no extra headers; results reach the callback
     * in the same three forms as the GET, for example "404" for a not-found reply. parameters must
     * not be null, since the log line below calls toString on it.
     */
    public static void Call_Api(Context context, String url, JSONObject parameters, final Callback callback) {

        Log.d(Variables.tag,""+url);
        Log.d(Variables.tag, "" + parameters.toString());


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // handling respond server

                Log.d(Variables.tag, "" + response.toString());
                if (callback != null) {
                    callback.Responce(response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // handling errors server
                if (callback != null && error != null && error.networkResponse != null) {
                    callback.Responce(String.valueOf(error.networkResponse.statusCode));
                } else if (callback != null) {
                    callback.Responce("");
                }
            }
        });

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.getCache().clear();
        requestQueue.add(jsonRequest);
    }

    /**
     * Same POST as Call_Api plus an Authorization header; parameters must likewise be non-null.
     */
    public static void Call_Api_bearer(Context context, String url, JSONObject parameters, final Callback callback) {

        Log.d(Variables.tag,""+url);
        Log.d(Variables.tag, "" + parameters.toString());


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // handling respond server

                Log.d(Variables.tag, "" + response.toString());
                if (callback != null) {
                    callback.Responce(response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handling errors server
                if (callback != null && error != null && error.networkResponse != null) {
                    callback.Responce(String.valueOf(error.networkResponse.statusCode));
                } else if (callback != null) {
                    callback.Responce("");
                }
            }
        }) {
            /** Passing some request headers* */

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // shared preferences at send time, not at enqueue time. With no stored token the
                // header is just "bearer ".
                header.put("Authorization", "bearer " + Variables.sharedPreferences.getString(Variables.u_token, ""));
                return header;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.getCache().clear();
        requestQueue.add(jsonRequest);
    }

}
