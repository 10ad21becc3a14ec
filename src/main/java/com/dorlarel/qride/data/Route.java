/*
 * Holds one route's id, name, enabled flag and color. At construction it loads the route's icon
 * file from the app's internal files directory into a drawable scaled by the display's
 * scaledDensity. The color is normalised to begin with '#'. The locations list starts empty and
 * grows through addSpecialLocation. RouteComparator orders routes by name for sorting.
 */
package com.dorlarel.qride.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Route Object
 * 
 */
public class Route {

	private String routeId;
	private String routeName;
	private String routeColor;
	protected Drawable routeDrawable;
	String routeIconFileName;
	private boolean enabled;
	private int maxNameLength;
	
	private ArrayList<SpecialLocation> locations;
	
	public Route(String routeId, String fullRouteName, String iconName, boolean enabled, Context context, String color){
		this.routeId = routeId;
		this.routeName = fullRouteName;
		this.enabled = enabled;
		this.routeIconFileName = iconName;
		// A color without a leading '#' gets one, so 'FF8800' becomes '#FF8800' while '#FF8800' is
		// kept; a null color throws NullPointerException here.
		if(!color.startsWith("#")){
			this.routeColor = "#" + color;
		}
		else{
			this.routeColor = color;
		}
		
		// This runs before the locations list is created, so a missing or undecodable icon file
		// makes the constructor throw and no Route is built.
		createDrawableFromPath(iconName, context);
		
		// maxNameLength starts at 0 for every new instance, so after this step it holds this
		// route's own name length, e.g. 12 for a 12-character name, or stays 0 for an empty name.
		if(fullRouteName.length() > maxNameLength){
			maxNameLength = fullRouteName.length();
		}
		
		this.locations = new ArrayList<SpecialLocation>();
	}
	
	/**
	 * Scales by the same factor on both axes: a 40x40 icon with scaledDensity 1.5 becomes 60x60,
	 * and createBitmap's filter flag smooths the enlarged pixels.
	 */
	private void createDrawableFromPath(String iconName, Context context) {
		
		File selectedFile = new File(context.getFilesDir(), iconName);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// decodeFile returns null when the file is absent or cannot be decoded, and the getWidth
		// call below then throws NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeFile(selectedFile.getPath(), options);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		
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
		
		routeDrawable =  new BitmapDrawable(context.getResources(), resizedBitmap);
	}

	/**
	 * Compares names with String.compareTo, so the order is case-sensitive ('Z' sorts before 'a');
	 * as an inner class it is created from an existing Route, as route.new RouteComparator().
	 */
	public class RouteComparator implements Comparator<Route> {
	    @Override
	    public int compare(Route first, Route second) {
	        return first.routeName.compareTo(second.routeName);
	    }
	}
	
	public void addSpecialLocation(SpecialLocation location){
		this.locations.add(location);
	}
	
	/**
	 * Returns the field itself, so callers that change this list change the route's locations.
	 */
	public ArrayList<SpecialLocation> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<SpecialLocation> locations) {
		this.locations = locations;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeFullName) {
		this.routeName = routeFullName;
	}

	public Drawable getRouteDrawable() {
		return routeDrawable;
	}

	public void setRouteDrawable(Drawable routeDrawable) {
		this.routeDrawable = routeDrawable;
	}

	public int getMaxNameLength() {
		return maxNameLength;
	}

	public void setMaxNameLength(int maxNameLength) {
		this.maxNameLength = maxNameLength;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getRouteColor() {
		return routeColor;
	}

	public void setRouteColor(String routeColor) {
		this.routeColor = routeColor;
	}

}
