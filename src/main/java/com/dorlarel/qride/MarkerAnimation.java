/*
 * Eases a marker from its position at call time to finalPosition over DURATION_MS: one Runnable on
 * the main looper reposts itself every FRAME_MS, turns the elapsed time into a fraction, eases it,
 * and lets the given LatLngInterpolator pick the point.
 */
package com.dorlarel.qride;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Slides a marker from where it is to a new position on the main thread.
 */
public class MarkerAnimation {

	static final long DURATION_MS = 1000;
	private static final long FRAME_MS = 16;

	public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
		final LatLng startPosition = marker.getPosition();
		final Handler handler = new Handler(Looper.getMainLooper());
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clamping at 1 puts a late frame exactly on finalPosition and ends the loop; at
				// 500 ms, t is 0.5.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION_MS);
				marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));
				if (t < 1f) {
					handler.postDelayed(this, FRAME_MS);
				}
			}
		});
	}
}
