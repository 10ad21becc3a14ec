/*
 * Stand-in for the Google Maps Android API (not the real library, which can't be had here). It
 * draws no tiles: its view is a plain coloured area in which each marker is a child view (icon
 * and title) placed by Web Mercator from the camera's centre and zoom. A tap on a marker opens
 * its info window from the InfoWindowAdapter; a tap on that window goes to the
 * OnInfoWindowClickListener. While my-location is on, a blue dot ("My Location") stands in the top right
 * corner.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the camera, adapter, listener and info-window state and leaves MapView.onLayout to turn
 * them into child positions by Web Mercator, so a camera move or marker change shows only on the
 * next layout pass. A tap on a marker opens its info window but does not also move the camera to
 * the marker, as the real map does by default.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21;

    final MapView view;
    private CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private View myLocationDot;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(Context context) {
        view = new MapView(context);
        view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        view.setOnClickListener(v -> hideInfoWindow());
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(view, options);
        view.getChildAt(view.getChildCount() - 1).setOnClickListener(v -> showInfoWindow(marker));
        return marker;
    }

    /** Removes every marker and info window; my-location stays as it is. */
    public void clear() {
        hideInfoWindow();
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i).getTag() instanceof Marker) {
                view.removeViewAt(i);
            }
        }
    }

    /**
     * Asks for no location permission, whereas the real map throws SecurityException without one;
     * the dot sits in a fixed corner, not at the device's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && myLocationDot == null) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.rgb(0x42, 0x85, 0xF4));
            dot.setStroke(dp(2), Color.WHITE);
            myLocationDot = new View(view.getContext());
            myLocationDot.setBackground(dot);
            myLocationDot.setContentDescription("My Location");
            view.addView(myLocationDot, new FrameLayout.LayoutParams(dp(16), dp(16)));
        } else if (!enabled && myLocationDot != null) {
            view.removeView(myLocationDot);
            myLocationDot = null;
        }
    }

    /**
     * A bounds update given before the view has a size just waits for layout here, whereas the
     * real map throws IllegalStateException when newLatLngBounds(bounds, padding) is applied to a
     * map not yet laid out.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.requestLayout();
    }

    /** Moves at once: there is nothing to animate between tiles that are not drawn. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Calls back on the main thread once the map view is attached and laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView title = new TextView(view.getContext());
                title.setTextColor(Color.BLACK);
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(dp(8), dp(8), dp(8), dp(8));
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        // The adapter's view is added as a live view, so its children get their own taps; the real
        // map draws a snapshot of it and reports only taps on the whole window.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    private int dp(int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    final class MapView extends FrameLayout {
        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            if (width == 0 || height == 0) {
                return;
            }
            double density = getResources().getDisplayMetrics().density;
            double centreX;
            double centreY;
            double zoom;
            if (camera.bounds != null) {
                LatLngBounds bounds = camera.bounds;
                double west = worldX(bounds.southwest.longitude);
                double east = worldX(bounds.northeast.longitude);
                double north = worldY(bounds.northeast.latitude);
                double south = worldY(bounds.southwest.latitude);
                centreX = (west + east) / 2;
                centreY = (north + south) / 2;
                double fitX = (width - 2.0 * camera.padding) / (TILE_SIZE * density * Math.max(east - west, 1e-12));
                double fitY = (height - 2.0 * camera.padding) / (TILE_SIZE * density * Math.max(south - north, 1e-12));
                zoom = Math.min(MAX_ZOOM, Math.log(Math.max(Math.min(fitX, fitY), 1e-12)) / Math.log(2));
            } else {
                centreX = worldX(camera.target.longitude);
                centreY = worldY(camera.target.latitude);
                zoom = camera.zoom;
            }
            double scale = TILE_SIZE * density * Math.pow(2, zoom);

            View anchor = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getTag() instanceof Marker) {
                    LatLng position = ((Marker) child.getTag()).getPosition();
                    int x = (int) Math.round(width / 2.0 + (worldX(position.longitude) - centreX) * scale);
                    int y = (int) Math.round(height / 2.0 + (worldY(position.latitude) - centreY) * scale);
                    // The marker's point is the bottom centre of its icon.
                    int iconHeight = ((TextView) child).getCompoundPaddingTop();
                    int childLeft = x - child.getMeasuredWidth() / 2;
                    int childTop = y - iconHeight;
                    child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                    if (child.getTag() == infoWindowMarker) {
                        anchor = child;
                    }
                }
            }
            if (infoWindow != null) {
                if (anchor == null) {
                    post(GoogleMap.this::hideInfoWindow);
                } else {
                    int windowLeft = (anchor.getLeft() + anchor.getRight()) / 2 - infoWindow.getMeasuredWidth() / 2;
                    int windowTop = anchor.getTop() - infoWindow.getMeasuredHeight();
                    infoWindow.layout(windowLeft, windowTop, windowLeft + infoWindow.getMeasuredWidth(), windowTop + infoWindow.getMeasuredHeight());
                }
            }
            if (myLocationDot != null) {
                int size = myLocationDot.getMeasuredWidth();
                myLocationDot.layout(width - size - dp(12), dp(12), width - dp(12), dp(12) + size);
            }
        }
    }
}
