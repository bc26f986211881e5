/*
 * A map screen with two modes chosen by the `from` string. In "send" mode it centres on the user's
 * saved or freshly fetched position. Each time the camera settles, it asks the Places nearby
 * search about the camera target and lists the results, and the send button hands the camera
 * target back through fragment_callback before going back. In any other mode it only drops a
 * marker at the "lat"/"lng" strings from the arguments. The GPS check, the permission request and
 * the fused-location fix all re-enter GPSStatus, and they share the last position through
 * Variables.user_lat/user_lng and the saved preferences.
 */
package com.miderel.wowchat.Chat.Location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.GpsUtils;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share_Location_F extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The root view, kept so Set_list can find the RecyclerView after inflation.
     */
    View view;
    Context context;
    GoogleMap googleMap;
    Bundle bundle;
    /**
     * Receives the picked position in send mode; null disables the send button's action.
     */
    Fragment_Callback fragment_callback;
    /**
     * Read by onCreateView, onMapReady and onResume, so it is expected to be set through the
     * two-argument constructor.
     */
    String from;

    public GoogleMap.OnCameraIdleListener onCameraIdleListener;

    RecyclerView recyclerView;
    Nearby_Location_Adapter adapter;
    /**
     * Same list object the adapter displays; Parse_Location_Data refills it in place.
     */
    ArrayList<Location_Model> datalist;
    ProgressBar p_bar;
    private FusedLocationProviderClient mFusedLocationClient;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    // location request settings
    private int UPDATE_INTERVAL = 3000; // 3 sec
    private int FATEST_INTERVAL = 3000; // 3 sec
    /**
     * With zero displacement, updates are not filtered by distance moved.
     */
    private int DISPLACEMENT = 0; // 0 meters


    public Share_Location_F() {
    }

    public Share_Location_F(Fragment_Callback fragment_callback, String from) {
        this.fragment_callback = fragment_callback;
        this.from = from;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_share_location, container, false);
        context = getContext();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so googleMap stays null until then.
        mapFragment.getMapAsync(this);

        bundle = getArguments();
        // Saved coordinates default to "0.0", which GPSStatus treats as no known position and
        // answers by starting a fresh fix.
        Variables.user_lat = Variables.sharedPreferences.getString(Variables.lat, "0.0");
        Variables.user_lng = Variables.sharedPreferences.getString(Variables.lng, "0.0");
        p_bar = view.findViewById(R.id.p_bar);


        view.findViewById(R.id.GoBack).setOnClickListener(this);

        // Send mode sets up the nearby list and the send button; the other mode hides the list,
        // the button and the centre pin.
        if (from.equals("send")) {
            Set_list();
            view.findViewById(R.id.sendbtn).setOnClickListener(this);
        } else {
            view.findViewById(R.id.location_list_layout).setVisibility(View.GONE);
            view.findViewById(R.id.sendbtn).setVisibility(View.GONE);
            view.findViewById(R.id.location_pin).setVisibility(View.GONE);
        }

        return view;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;


        // Viewing mode only needs the marker; send mode sets the idle listener first, so the
        // camera move that GPSStatus makes already triggers a nearby search.
        if (!from.equals("send")) {
            Set_Marker();
        } else {

            configureCameraIdle();
            GPSStatus();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before the map is ready, so the null check skips it then, and
        // onMapReady makes the first call instead; later resumes, such as returning from settings,
        // recheck GPS.
        if (from.equals("send")) {
            if (googleMap != null) {
                GPSStatus();
            }
        }
    }

    /**
     * Places a marker at the "lat"/"lng" argument strings and zooms there; a missing bundle, or a
     * null or empty value, leaves the map untouched. The strings go through Double.parseDouble, so
     * they must be decimal numbers.
     */
    public void Set_Marker() {
        if (bundle != null) {

            Log.d("resp", "lat" + bundle.getString("lat"));
            Log.d("resp", "long" + bundle.getString("lng"));

            String lat = bundle.getString("lat"), lng = bundle.getString("lng");

            if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {

                Double d_lat = Double.parseDouble(bundle.getString("lat")),
                        d_lng = Double.parseDouble(bundle.getString("lng"));

                BitmapDrawable bitmapdraw = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_wow_marker);
                Bitmap b = bitmapdraw.getBitmap();
                // The marker drawable is scaled to 100x100 pixels without filtering.
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, 100, 100, false);

                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(d_lat, d_lng))
                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                googleMap.addMarker(options);

                Move_Camera(d_lat, d_lng);

            }


        }
    }

    public void Move_Camera(Double mlat, Double mlng) {
        // Jumps without animation at zoom 14, keeping no earlier zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mlat, mlng), 14f));
    }


    private void configureCameraIdle() {


        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The camera target is the point the send button later returns, so the list always
                // shows places around the position that would be sent.
                LatLng latLng = googleMap.getCameraPosition().target;


                // The doubles become strings by concatenation, for example 51.5 becomes "51.5".
                Get_Nearby_Locations(latLng.latitude + "", latLng.longitude + "");
            }
        };


        googleMap.setOnCameraIdleListener(onCameraIdleListener);

    }


    /**
     * Builds the nearby list once in send mode; the adapter shares datalist, so later refills need
     * only notifyDataSetChanged.
     */
    public void Set_list() {
        datalist = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recylerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);


        adapter = new Nearby_Location_Adapter(context, datalist, new Nearby_Location_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Location_Model item) {

                // Keeps the current zoom; once the animation ends, the idle listener runs a new
                // search around the tapped place.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.latitude, item.longitude),
                        googleMap.getCameraPosition().zoom));
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Queries the nearby search around the given point within a 5000 metre radius, with
     * strictbounds added. For "51.5" and "-0.12" the query reads
     * "?&location=51.5,-0.12&radius=5000&strictbounds&key=…", with the key taken from the
     * places_key string resource.
     */
    public void Get_Nearby_Locations(String v_lat, String v_lng) {
        String add_location;
        String add_key;

        add_location = "&location=" + v_lat + "," + v_lng;
        add_key = "&key=" + context.getResources().getString(R.string.places_key);

        p_bar.setVisibility(View.VISIBLE);
        ApiRequests.Call_Api_Get_Request(context, "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"+add_location+"&radius="+5000+"&strictbounds"+add_key, new Callback() {
            @Override
            public void Responce(String resp) {
                // The progress bar shown before the request is hidden as soon as any response
                // string arrives, before parsing.
                p_bar.setVisibility(View.GONE);
                Parse_Location_Data(resp);
            }
        });
    }

    /**
     * Reads the "results" array, taking lat/lng from geometry.location and the "id", "name" and
     * "vicinity" strings of each entry. A missing string makes getString throw, so the catch skips
     * the whole batch and the old list stays in place.
     */
    public void Parse_Location_Data(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray predsJsonArray = jsonObj.getJSONArray("results");

            ArrayList<Location_Model> templist = new ArrayList<>();
            for (int i = 0; i < predsJsonArray.length(); i++) {
                Location_Model locationModel = new Location_Model();
                JSONObject names = predsJsonArray.optJSONObject(i);
                JSONObject geometry = names.optJSONObject("geometry");
                JSONObject location = geometry.optJSONObject("location");
                locationModel.latitude = location.optDouble("lat");
                locationModel.longitude = location.optDouble("lng");

                locationModel.place_id = names.getString("id");
                locationModel.location = names.getString("name");
                locationModel.vicinity = names.getString("vicinity");
                templist.add(locationModel);
            }

            // An empty result set keeps the previously shown places instead of clearing the list.
            if (templist.size() > 0) {
                datalist.clear();
                datalist.addAll(templist);
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("resp", "Cannot process JSON results", e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.GoBack:
                getActivity().onBackPressed();
                break;
            case R.id.sendbtn:


                // The picked position is the map centre, sent as two doubles under "lat" and "lng"
                // with "yes" as the first callback argument; with no callback the button does
                // nothing.
                if (fragment_callback != null) {
                    Bundle location_bundle = new Bundle();
                    location_bundle.putDouble("lat", googleMap.getCameraPosition().target.latitude);
                    location_bundle.putDouble("lng", googleMap.getCameraPosition().target.longitude);

                    fragment_callback.Fragment_callback("yes", location_bundle);
                    getActivity().onBackPressed();
                }

                break;
        }
    }


    //Check for Gps is on or off -------------------
    public void GPSStatus() {
        // Three gates run in order: GPS must be on, a location permission must be granted, and
        // then either the saved position is used or a fresh fix is requested. Each early return
        // waits for a prompt whose result calls GPSStatus again.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            // The listener is empty; a successful GPS prompt comes back through onActivityResult
            // with request code 2 instead.
            new GpsUtils(context).turnGPSOn(new GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                }
            });

            return;
        }

        // if gps is enabled then check the permission
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult re-runs GPSStatus once request 793 is granted.
            getLocationPermission();
            return;
        }


        // A saved position counts only when neither value is "" or "0.0". For example, the
        // preference default "0.0" falls through to a live fix. A valid one moves the camera,
        // which starts the nearby search through the idle listener.
        if (!Variables.user_lat.equals("") && !Variables.user_lat.equals("0.0") && !Variables.user_lng.equals("") && !Variables.user_lng.equals("0.0")) {
            Move_Camera(Double.parseDouble(Variables.user_lat), Double.parseDouble(Variables.user_lng));
        } else {
            // A request still waiting for its first fix (GPSStatus runs from both the permission
            // result and onResume) is stopped before the new one replaces it.
            stopLocationUpdates();
            // Order matters: the client and request must exist before connect, because onConnected
            // calls startLocationUpdates, which uses mLocationRequest.
            buildGoogleApiClient();
            createLocationRequest();
            mGoogleApiClient.connect();
        }

    }

    // check for on activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 2 re-checks GPS; a declined prompt leaves the
        // map where it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    GPSStatus();
                    break;
            }
        }
    }

    // check for permission
    private void getLocationPermission() {
        // 793 must match the code checked in onRequestPermissionsResult.
        requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                793);
    }

    // check for permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 793) {
            // Only the first entry, fine location, decides; if it is denied, a toast is shown and
            // GPSStatus is not retried.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GPSStatus();
            } else {
                Toast.makeText(context, "Please Grant permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Location Tracking---------------------------------------
    protected synchronized void buildGoogleApiClient() {
        // The client calls this fragment back through onConnected and onConnectionSuspended.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    protected void createLocationRequest() {
        // High accuracy with both intervals at UPDATE_INTERVAL and FATEST_INTERVAL, 3 seconds,
        // although the callback stops updates after the first fix.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    @Override
    public void onConnected(@androidx.annotation.Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply reconnected, and onConnected then restarts the updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@androidx.annotation.NonNull ConnectionResult connectionResult) {

    }


    /**
     * Kept in a field so stopLocationUpdates can remove exactly this callback.
     */
    LocationCallback locationCallback;

    protected void startLocationUpdates() {

        mGoogleApiClient.connect();

        // Rechecked because requestLocationUpdates needs a granted location permission; if none is
        // granted, no updates start.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);


        // Each non-null fix is saved to preferences and Variables, centres the map and stores a
        // "city, country" label, and then updates stop. Later fixes in the same batch still run
        // and overwrite the saved values.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {

                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {

                        Log.d(Variables.tag, "Latitude--" + location.getLatitude() + "  Longitude--" + location.getLongitude());
                        SharedPreferences.Editor editor = Variables.sharedPreferences.edit();
                        editor.putString(Variables.lat, location.getLatitude() + "");
                        editor.putString(Variables.lng, location.getLongitude() + "");
                        // commit writes synchronously, so the saved position is in place before
                        // GPSStatus next reads Variables.
                        editor.commit();

                        Variables.user_lat = location.getLatitude() + "";
                        Variables.user_lng = location.getLongitude() + "";

                        // Moving the camera here also triggers the nearby search through the idle
                        // listener.
                        Move_Camera(location.getLatitude(), location.getLongitude());

                        Geocoder gcd = new Geocoder(context, Locale.getDefault());


                        List<Address> addresses = null;
                        try {

                            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            // the geocoder may find no address for the position
                            if (addresses != null && !addresses.isEmpty()) {
                                String city = addresses.get(0).getLocality();
                                String country = addresses.get(0).getCountryName();
                                // The saved label is "city, country", or the country alone when
                                // the address has no locality.
                                if (city != null) {
                                    // For example, a locality of "Paris" in "France" is stored as
                                    // "Paris, France".
                                    editor.putString(Variables.location, city + ", " + country).commit();
                                } else {
                                    editor.putString(Variables.location, country).commit();
                                }
                            }

                        } catch (IOException e) {
                            // A geocoder failure only skips the label; the coordinates are already
                            // saved.
                            e.printStackTrace();
                        }

                        // A single fix is enough, so the client and callback are released after
                        // the first one.
                        stopLocationUpdates();
                    }
                }
            }
        };

        // Request location updates
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                locationCallback,
                Looper.myLooper());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving before the first fix would otherwise keep the updates running.
        stopLocationUpdates();
    }

    protected void stopLocationUpdates() {
        // Each part is guarded, so this can run before any client or callback exists, as it does
        // from GPSStatus and onDestroy.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

}
