/*
 * Holds one shuttle's state for map display: its ids, name and pin, two coordinate pairs given at
 * construction, a current position set separately, status flags and integer status codes, and the
 * map Marker and MarkerOptions callers attach. It also keeps a queue of recent Polyline segments.
 * alreadyHasLatLngInPreviousLocation checks that queue before callers add another segment, so a
 * starting point already drawn can be detected. Every field apart from the constructor's arguments
 * and the queue keeps its Java default (0, false or null) until a setter runs.
 */
package com.dorlarel.qride.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.dorlarel.qride.util.LimitedLinesQueue;

import java.util.Iterator;

/**
 * Bus Object
 * 
 */
public class Shuttle{
	
	/**
	 * Recent map segments for this shuttle; it is created once in the constructor and shared
	 * through getPreviousLocations, so outside changes show up here.
	 */
	LimitedLinesQueue<Polyline> previousLocations;

	/**
	 * Passed as the queue's limit when it is built.
	 */
	public static final int NUMBER_OF_LINES = 5;
	
	/**
	 * Codes 0 to 4 for currentShuttleStatus and lastShuttleStatus; both fields start at 0, which
	 * equals SHUTTLE_STATUS_NORMAL.
	 */
	public static final int SHUTTLE_STATUS_NORMAL = 0;
	public static final int SHUTTLE_ON_BREAK = 1;
	public static final int SHUTTLE_FULL = 2;
	public static final int SHUTTLE_ZAMBONI_MODE = 3;
	public static final int SHUTTLE_CHANGED_ROUTE = 4;
	
	private String name;
	private String routeId;
	private double oldLatitude;
	private double oldLongitude;
	private double newLatitude;
	private double newLongitude;
	/**
	 * Stays 0.0 until updateCurrentLocation or the current-coordinate setters run; the constructor
	 * does not copy the old or new coordinates here.
	 */
	private double currentLatitude;
	private double currentLongitude;
	/**
	 * Plain stored values with no computation here; they read 0.0 until set.
	 */
	private double longitudeIncrement;
	private double latitudeIncrement;
	private boolean isOnCoffeeBreak;
	private boolean isFull;
	private long lastUpdateTime;
	private String busPin;
	/**
	 * Starts false; only setAlreadyOnMap changes it, and nothing here ties it to whether marker is
	 * null.
	 */
	private boolean alreadyOnMap;
	private String objectId;
	private Marker marker;
	private MarkerOptions markerOptions;
	private boolean displayOnMap;
	private boolean animateBusMovement;
	/**
	 * Kept apart from isOnCoffeeBreak and isFull, so callers must keep the flags and these codes
	 * in step themselves.
	 */
	private int currentShuttleStatus;
	private int lastShuttleStatus;

	/**
	 * Copies the coordinate pairs into the old and new fields only; current position, increments,
	 * marker, update time and status codes keep their defaults.
	 */
	public Shuttle(String objectId, String routeId, boolean isOnCoffeeBreak, boolean isFull, double oldLocationLatitude, double oldLocationLongitude, double newLocationLatitude, double newLocationLongitude, String name, String busPin){
		this.objectId = objectId;
		this.routeId = routeId;
		this.isFull = isFull;
		this.isOnCoffeeBreak = isOnCoffeeBreak;
		this.oldLatitude = oldLocationLatitude;
		this.oldLongitude = oldLocationLongitude;
		this.newLatitude = newLocationLatitude;
		this.newLongitude = newLocationLongitude;
		this.name	 = name;
		this.busPin = busPin;
		
		this.previousLocations = new LimitedLinesQueue<Polyline>(NUMBER_OF_LINES);
	}

	public boolean isOnCoffeeBreak() {
		return isOnCoffeeBreak;
	}

	public void setOnCoffeeBreak(boolean isOnCoffeeBreak) {
		this.isOnCoffeeBreak = isOnCoffeeBreak;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getOldLatitude() {
		return oldLatitude;
	}

	public void setOldLatitude(double oldLocationLatitude) {
		this.oldLatitude = oldLocationLatitude;
	}

	public double getOldLongitude() {
		return oldLongitude;
	}

	public void setOldLongitude(double oldLocationLongitude) {
		this.oldLongitude = oldLocationLongitude;
	}

	public double getNewLatitude() {
		return newLatitude;
	}

	public void setNewLatitude(double newLocationLatitude) {
		this.newLatitude = newLocationLatitude;
	}

	public double getNewLongitude() {
		return newLongitude;
	}

	public void setNewLongitude(double newLocationLongitude) {
		this.newLongitude = newLocationLongitude;
	}

	public double getCurrentLatitude() {
		return currentLatitude;
	}

	public void setCurrentLatitude(double currentLocationLatitude) {
		this.currentLatitude = currentLocationLatitude;
	}

	public double getCurrentLongitude() {
		return currentLongitude;
	}

	/**
	 * Sets both current coordinates from one LatLng, so the pair cannot be half-updated by this
	 * call.
	 */
	public void updateCurrentLocation(LatLng latlng){
		this.currentLatitude = latlng.latitude;
		this.currentLongitude = latlng.longitude;
	}
	
	/**
	 * Compares only the first point of each stored polyline, using exact double equality, so
	 * 45.0000001 does not match 45.0. It returns false for an empty queue and stops at the first
	 * match. A polyline with no points throws IndexOutOfBoundsException.
	 */
	public boolean alreadyHasLatLngInPreviousLocation(LatLng latLng){
		boolean alreadyInQueue = false;
		
		Iterator<Polyline> iterator = this.getPreviousLocations().iterator();
		
		while(iterator.hasNext()){
			LatLng polylinePoint = iterator.next().getPoints().get(0);
			if(polylinePoint.latitude == latLng.latitude && polylinePoint.longitude == latLng.longitude){
				alreadyInQueue = true;
				break;
			}
		}
		return alreadyInQueue;
		
	}
	
	/**
	 * Adds without checking for duplicates; callers use alreadyHasLatLngInPreviousLocation first
	 * if they need that check.
	 */
	public void addLineToPreviousLocations(Polyline previousLocation){
		
		this.previousLocations.add(previousLocation);
	}
	
	public LimitedLinesQueue<Polyline> getPreviousLocations(){
		return this.previousLocations;
	}
	
	public void setCurrentLongitude(double currentLocationLongitude) {
		this.currentLongitude = currentLocationLongitude;
	}

	public double getLatitudeIncrement() {
		return latitudeIncrement;
	}

	public void setLatitudeIncrement(double latitudeIncrement) {
		this.latitudeIncrement = latitudeIncrement;
	}

	public double getLongitudeIncrement() {
		return longitudeIncrement;
	}

	public void setLongitudeIncrement(double longitudeIncrement) {
		this.longitudeIncrement = longitudeIncrement;
	}

	public boolean getIsFull() {
		return isFull;
	}

	public void setIsFull(boolean isFull) {
		this.isFull = isFull;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getBusPin() {
		return busPin;
	}

	public void setBusPin(String busPin) {
		this.busPin = busPin;
	}

	public boolean getAlreadyOnMap() {
		return alreadyOnMap;
	}

	public void setAlreadyOnMap(boolean isOnMap) {
		this.alreadyOnMap = isOnMap;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public MarkerOptions getMarkerOptions() {
		return markerOptions;
	}

	public void setMarkerOptions(MarkerOptions markerOptions) {
		this.markerOptions = markerOptions;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}


	public boolean getDisplayOnMap() {
		return displayOnMap;
	}

	public void setDisplayOnMap(boolean displayOnMap) {
		this.displayOnMap = displayOnMap;
	}

	public boolean getAnimateBusMovement() {
		return animateBusMovement;
	}

	public void setAnimateBusMovement(boolean animateBusMovement) {
		this.animateBusMovement = animateBusMovement;
	}

	public int getCurrentShuttleStatus() {
		return currentShuttleStatus;
	}

	public void setCurrentShuttleStatus(int currentShuttleStatus) {
		this.currentShuttleStatus = currentShuttleStatus;
	}

	public int getLastShuttleStatus() {
		return lastShuttleStatus;
	}

	public void setLastShuttleStatus(int lastShuttleStatus) {
		this.lastShuttleStatus = lastShuttleStatus;
	}
}
