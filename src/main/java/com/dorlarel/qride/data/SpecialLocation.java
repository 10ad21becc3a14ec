/*
 * Holds a named map location with its coordinates, object id, list of route ids and an icon. The
 * icon file in the app's internal files directory is decoded and scaled by scaledDensity when the
 * object is built. The Marker and the hasAMarker flag are set by callers and are stored
 * independently of each other.
 */
package com.dorlarel.qride.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Special Location Object
 * 
 */
public class SpecialLocation implements Serializable{

	private Marker marker;
	private LatLng latLng;
	private String specialLocationName;
	String objectId;
	/**
	 * Holds the ArrayList passed as routeIdArrayList, kept by reference rather than copied.
	 */
	ArrayList<String> routeIdsJson;
	String specialLocationIconFileName;
	/**
	 * Starts false and changes only through setHasAMarker, even when setMarker is given a marker.
	 */
	private boolean hasAMarker;
	Bitmap locationBitmap;
	Context context;
	
	
	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public boolean isHasAMarker() {
		return hasAMarker;
	}

	public String getSpecialLocationIconFileName() {
		return specialLocationIconFileName;
	}

	public void setSpecialLocationIconFileName(String specialLocationIconFileName) {
		this.specialLocationIconFileName = specialLocationIconFileName;
	}

	public void setHasAMarker(boolean hasAMarker) {
		this.hasAMarker = hasAMarker;
	}

	public SpecialLocation(LatLng latLng, String specialLocationName, String objectId, ArrayList<String> routeIdArrayList, String locationIcon, Context context){
		this.latLng = latLng;
		this.specialLocationName = specialLocationName;
		this.objectId = objectId;
		this.routeIdsJson = routeIdArrayList;
		this.specialLocationIconFileName = locationIcon;
		this.context = context;

		// Must come after context and specialLocationIconFileName are assigned, since
		// createIconBitmap reads both; a missing or undecodable file makes the constructor throw.
		this.locationBitmap = this.createIconBitmap();
	}
	
	/**
	 * Each call re-reads the file named by the current specialLocationIconFileName and returns a
	 * new bitmap without storing it. For example, a 32x32 icon at scaledDensity 2.0 gives 64x64.
	 */
	public Bitmap createIconBitmap() {
		
		File selectedFile = new File(this.context.getFilesDir(), this.specialLocationIconFileName);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// decodeFile returns null for an absent or undecodable file, and bitmap.getWidth() then
		// throws NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeFile(selectedFile.getPath(), options);

		
		DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = displayMetrics.scaledDensity;
		float scaleHeight = displayMetrics.scaledDensity;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		
		return resizedBitmap;
	}

	public Bitmap getLocationBitmap(){
		return this.locationBitmap;
	}
	
	public void setLocationBitmap(Bitmap bitmap){
		this.locationBitmap = bitmap;
	}

	public String getObjectId() {
		return objectId;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getSpecialLocationName() {
		return specialLocationName;
	}

	public ArrayList<String> getRouteIdsJson() {
		return routeIdsJson;
	}
	
	
}
