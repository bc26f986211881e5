package com.miderel.wowchat.CodeClass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Asks for GPS: when it is on the listener hears true at once; when it is off the location
 * settings screen opens (request code 2), and the caller checks again when it resumes.
 */
public class GpsUtils {

    Context context;
    LocationManager locationManager;

    public GpsUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void turnGPSOn(onGpsListener onGpsListener) {
        // Only the GPS provider counts; network location alone is treated as off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (onGpsListener != null) {
                onGpsListener.gpsStatus(true);
            }
            return;
        }
        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
