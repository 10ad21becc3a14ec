/*
 * Holds app-wide fixed values: a map location, company menu settings, preference file names and
 * keys, update timing, floor plan scale limits and integer flags.
 */
package com.dorlarel.qride.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	public final static LatLng DETROIT = new LatLng(42.3314, -83.0458);
	
	// The companies that go into the easy ID menu
	public final static String[] COMPANIES = {"bedrock", "gptrolley", "hsc", "miflyer"};
	
	/**
	 * Mutable and empty at startup; nothing in this class fills it.
	 */
	public static List<String> COMPANIES_ID_LIST = new ArrayList<String>();
	
	// If the company is going to be displayed in easy ID menu
	public static boolean[] DISPLAY_COMPANY = {true, false, false, false};
	
	public static final String CURRENT_BUILDING = "currentBuilding";
	public static final String CURRENT_FLOOR = "currentFloor";
	public static final String CURRENT_ROOM = "currentRoom";
	
	/**
	 * There are two distinct preference file names: SHARED_PREFS, which DataService opens, and
	 * PREFS_NAME below. Keys stored in one file are not seen in the other.
	 */
	public static final String SHARED_PREFS = "sharedPrefs";
	public static final String ROUTES_INIT_KEY = "routesInitKey";
	public static final String LOCATIONS_INIT_KEY = "locationsInitKey";
	public static final String COMPANY_LOCATIONS_INIT_KEY = "companyLocationsInitKey";
	public static final String FIRST_UPDATE = "firstUpdate";
	public static final String LAST_UPDATED_YEAR = "lastUpdatedYear";
	public static final String LAST_UPDATED_MONTH = "lastUpdatedMonth";
	public static final String LAST_UPDATED_DAY = "lastUpdatedDay";
	public static final String LAST_UPDATED_HOURS = "lastUpdatedHours";
	public static final String LAST_UPDATED_MINUTES = "lastUpdatedMinutes";
	public static final String LAST_UPDATED_SECONDS = "lastUpdatedSeconds";
	public static final String UPGRADING_DB_VERSION = "upgradingToVersion";
	
	public static final String PREFS_NAME = "qride_prefs";
	public static final String PUSH_NOTIFICATION_OPENED = "Push notification opened";
	public static final String APP_LAUNCHED_FROM_INTENT = "App launched from intent";
	public static final String RIDE_CODE = "RIDE_CODE";
	public static final String PREFS_FIRST_TIME_OPENING_WITH_COMPANY_ID = "PREFS_FIRST_TIME_OPENING_WITH_COMPANY_ID";

	public final static int UPDATE_INTERVAL_FOR_UI = 750;
	public final static int UPDATE_INTERVAL_FOR_API = 3000;
	public final static int MAX_UPDATE_COUNT = 4;
	/**
	 * Floor plan zoom stays between 0.5 and 3.5, and the initial factor of 1.25 lies inside that
	 * range.
	 */
	public final static float FLOORPLAN_SCALE_MIN = .5f;
	public final static float FLOORPLAN_SCALE_MAX = 3.5f;
	public final static float INITIAL_FLOORPLAN_SIZE_SCALE_FACTOR = 1.25f;
	/**
	 * 160 and 240 dpi are the Android medium and high density baselines.
	 */
	public final static int ROOMVIEW_IMAGE_DENSITY_DPI = 160;
	public final static int FLOORPLAN_IMAGE_DENSITY_DPI = 240;

	/**
	 * Booleans stored as integers use 1 for true and 0 for false.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
}
