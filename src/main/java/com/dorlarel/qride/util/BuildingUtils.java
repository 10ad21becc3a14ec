/*
 * Reads building coordinates and notification range multipliers from two asset properties files
 * into lists, using a context that setContext must store first.
 */
package com.dorlarel.qride.util;

import android.content.Context;
import android.util.Log;

import com.dorlarel.qride.data.Building;
import com.dorlarel.qride.data.NotificationRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class BuildingUtils {
	
	private static  Context mContext;
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}

	public static ArrayList<Building> retrieveBuildings(){
		ArrayList<Building> buildings = new ArrayList<Building>();
		// If no context has been set, the exception is thrown inside the try header, so it is
		// caught below and an empty list is returned.
		try (InputStream rawResource = mContext.getResources().getAssets().open("building_coordinates.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			// Properties iterate in hash order, not file order. An entry such as
			// Main_Hall=42.33,-83.04 becomes a building named Main Hall at 42.33, -83.04. A value
			// without a comma or with a bad number ends the whole loop, keeping only the buildings
			// already added.
			for (Map.Entry<Object, Object> buildingMap : properties.entrySet()) {
				String[] latlong = ((String)buildingMap.getValue()).split(",");
				float latitude = Float.parseFloat(latlong[0]);
				float longitude = Float.parseFloat(latlong[1]);
				 Building building = new Building(((String)buildingMap.getKey()).replace("_", " "), latitude, longitude); 
				buildings.add(building);
			}
			
		} catch (IOException e){
			Log.e("IOE", "Error looking up icon for key.");
		} catch (Exception e){
			Log.e("Exception", e.toString());
		}
		
		return buildings;
		
	}
	
	public static ArrayList<NotificationRange> retrieveNotificationRanges(){

		ArrayList<NotificationRange> ranges = new ArrayList<NotificationRange>();
		try (InputStream rawResource = mContext.getResources().getAssets().open("building_ranges.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			for (Map.Entry<Object, Object> rangeMap : properties.entrySet()) {
				String buildingRangeMultiplier = (String)rangeMap.getValue();
				// Unlike retrieveBuildings, a bad multiplier skips only its own entry.
				try{
					ranges.add(new NotificationRange(((String)rangeMap.getKey()).replace("_", " "), Float.parseFloat(buildingRangeMultiplier)));		
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
		} catch (IOException e){
			Log.e("IOE", "Error looking up icon for key.");
		} catch (Exception e){
			Log.e("Exception", e.toString());
		}
		
		return ranges;
		
	}
}
