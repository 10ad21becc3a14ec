/*
 * Stand-in for the Google Maps Android API (not the real library): a marker is a child view of
 * the map view, its icon above its title; the map places it by its position.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Marker {
    private final ViewGroup map;
    private final TextView view;
    private final String title;
    private LatLng position;

    /** Adds the marker's view to the map view; GoogleMap.addMarker is the caller. */
    public Marker(ViewGroup map, MarkerOptions options) {
        this.map = map;
        this.title = options.title;
        this.position = options.position;
        view = new TextView(map.getContext());
        view.setTag(this);
        view.setText(title);
        view.setTextSize(9);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (options.icon != null && options.icon.bitmap != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(map.getResources(), options.icon.bitmap), null, null);
        }
        map.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void remove() {
        map.removeView(view);
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.requestLayout();
    }
}
