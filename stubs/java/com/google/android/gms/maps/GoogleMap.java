// Stand-in for Google Maps' GoogleMap (needs Play services and a device): keeps the camera and the
// markers, redraws the SupportMapFragment's placeholder view, and after each camera move (from
// code or a drag on the view) posts OnCameraIdleListener.onCameraIdle to the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private final List<Marker> markers = new ArrayList<>();
    private OnCameraIdleListener idleListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (view != null) view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.target, update.zoom);
        cameraStopped();
    }

    /**
     * Jumps at once like moveCamera; Google Maps animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    void setCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
        if (view != null) view.invalidate();
    }

    void cameraStopped() {
        main.removeCallbacks(idle);
        main.post(idle);
    }
}
