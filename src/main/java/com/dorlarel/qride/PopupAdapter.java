package com.dorlarel.qride;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window contents for a marker: its whole title, on as many lines as it has ("route\nbus
 * pin" for a shuttle).
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

	private final LayoutInflater inflater;

	public PopupAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// null keeps the default window frame around getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View popup = inflater.inflate(R.layout.popup, null);
		((TextView) popup.findViewById(R.id.title)).setText(marker.getTitle());
		return popup;
	}
}
