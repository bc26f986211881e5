// Stand-in for Google Maps' SupportMapFragment (needs Play services and a device). Its view is a
// light-green placeholder showing the camera centre and the markers (Web Mercator scale); a drag
// pans the camera. getMapAsync posts onMapReady to the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    private static class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xCD, 0xEB, 0xC5));
        }

        // Screen pixels per degree of longitude at the camera's zoom (256 px world at zoom 0).
        private double pixelsPerDegree() {
            return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360
                    * getResources().getDisplayMetrics().density;
        }

        private static double mercatorY(double lat) {
            double r = Math.toRadians(lat);
            return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + r / 2)));
        }

        /**
         * Pinch zoom, rotation and tilt gestures, on by default in Google's map, are not handled
         * here; moves follow only the first pointer.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = e.getX();
                    lastY = e.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    CameraPosition c = map.getCameraPosition();
                    double k = pixelsPerDegree();
                    double y = mercatorY(c.target.latitude) + (e.getY() - lastY) / k;
                    double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
                    map.setCamera(new LatLng(lat, c.target.longitude - (e.getX() - lastX) / k), c.zoom);
                    lastX = e.getX();
                    lastY = e.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    map.cameraStopped();
                    return true;
            }
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            CameraPosition c = map.getCameraPosition();
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            double k = pixelsPerDegree();
            for (Marker m : map.getMarkers()) {
                // Longitudes are not wrapped across ±180°, unlike Google's map, which repeats the
                // world sideways: a marker at 179° with the camera at -179° is drawn 358° away
                // rather than 2°.
                float x = (float) (cx + (m.getPosition().longitude - c.target.longitude) * k);
                float y = (float) (cy - (mercatorY(m.getPosition().latitude) - mercatorY(c.target.latitude)) * k);
                Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
                } else {
                    // A marker with no icon gets a red dot of 12 raw pixels, not scaled by
                    // density, where Google's map shows its default red pin.
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 12, paint);
                }
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
            canvas.drawText(String.format(Locale.US, "Map %.5f, %.5f", c.target.latitude, c.target.longitude),
                    cx, getHeight() - paint.getTextSize(), paint);
        }
    }
}
