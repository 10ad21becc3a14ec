/*
 * Stand-in for the Google Maps Android API (not the real library): a line through points on the
 * map. This map draws none, so a line keeps its points and whether it was removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private boolean removed;

    Polyline(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void remove() {
        removed = true;
    }
}
