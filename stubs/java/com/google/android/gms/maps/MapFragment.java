/*
 * Stand-in for the Google Maps Android API (not the real library): a fragment whose view is the
 * plain map view of GoogleMap.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    /** Calls back on the main thread once the map view is attached. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        map.view.post(() -> callback.onMapReady(map));
    }
}
