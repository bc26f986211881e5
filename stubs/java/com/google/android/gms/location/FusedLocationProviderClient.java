// Stand-in for Play services' FusedLocationProviderClient (needs Play services): reports what the
// device's android.location.LocationManager reports. requestLocationUpdates first delivers the last
// known GPS (else network) fix, then every fix the GPS provider gives, on the given looper
// (Robolectric tests set these with ShadowLocationManager). Updates below the request's smallest
// displacement are dropped.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, Updates> active = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Updates updates = new Updates(request, callback, looper == null ? Looper.myLooper() : looper);
        active.put(callback, updates);
        updates.start();
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Updates updates = active.remove(callback);
        if (updates != null) updates.stop();
        return Tasks.forResult(null);
    }

    private Location lastKnown() {
        try {
            Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return l != null ? l : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private class Updates implements LocationListener, Runnable {
        final LocationRequest request;
        final LocationCallback callback;
        final Handler handler;
        boolean stopped;
        Location last;

        Updates(LocationRequest request, LocationCallback callback, Looper looper) {
            this.request = request;
            this.callback = callback;
            this.handler = new Handler(looper);
        }

        void start() {
            handler.post(this);
            try {
                // Only the GPS provider is heard, and priority and interval are ignored; the
                // fastest interval sets the update rate, where the fused provider mixes sources.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(),
                        request.getSmallestDisplacement(), this, handler.getLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no GPS provider: only the last known fix is reported
            }
        }

        void stop() {
            stopped = true;
            handler.removeCallbacks(this);
            manager.removeUpdates(this);
        }

        @Override
        public void run() { // first delivery: the last known fix, if the device has one
            Location l = lastKnown();
            if (l != null) onLocationChanged(l);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (stopped || location == null) return;
            if (last != null && last.distanceTo(location) < request.getSmallestDisplacement()) return;
            last = location;
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
