package com.dorlarel.qride;

import com.google.android.gms.maps.model.LatLng;

/**
 * Finds the point a fraction of the way from a to b.
 */
public interface LatLngInterpolator {

	LatLng interpolate(float fraction, LatLng a, LatLng b);

	class Linear implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lng = (b.longitude - a.longitude) * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}
}
