// Stand-in for fused location's LocationCallback: receives position updates.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
