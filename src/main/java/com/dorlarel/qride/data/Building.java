package com.dorlarel.qride.data;

/**
 * A named building and where it stands, as BuildingUtils reads it from the assets.
 */
public class Building {

	private String name;
	private float latitude;
	private float longitude;

	public Building(String name, float latitude, float longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
