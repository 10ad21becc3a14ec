/*
 * Stand-in for the Google Maps Android API (not the real library): a circle drawn on the map.
 * This map draws none, so a circle only knows whether it was removed.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private boolean removed;

    Circle() {
    }

    public void remove() {
        removed = true;
    }
}
