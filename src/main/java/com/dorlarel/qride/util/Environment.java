/*
 * Collects build flags, remote class and field names, and service keys, choosing between
 * development and production values with two flags.
 */
package com.dorlarel.qride.util;

public class Environment {
	/**
	 * With isInDebug false, every (isInDebug && IS_DEBUG_ON) test below is false, so each derived
	 * key takes its production value.
	 */
	public static final boolean isInDebug = false;
	public static final boolean IS_DEBUG_ON = true;
	/**
	 * Qualifying the name with Environment lets this refer to a constant declared further down. As
	 * a constant expression, it resolves to the production ID whatever the flags are.
	 */
	public static final String CRITTERCISM_APP_ID = (isInDebug && IS_DEBUG_ON)?Environment.CRITTERCISM_PROD_APP_ID:Environment.CRITTERCISM_PROD_APP_ID;	
	public static final String SHARED_PREFS_COMPANY_NAME = "SHARED_PREFS_COMPANY_NAME";
	public static final String SHARED_PREFS_LAST_COMPANY_KEY = "SHARED_PREFS_LAST_COMPANY_KEY";	
	/**
	 * Names of remote object classes and fields, such as Company and objectId.
	 */
	public static final String parseCompanyClass = "Company";
	public static final String parseRouteClass = "Route";
	public static final String parseLocationClass = "Locations";
	public static final String parseShuttleClass = "Shuttle";
	public static final String parseObjectId = "objectId";
	public static final String parseAppVersionKey = "riderVersionNumberAndroid";
	public static final String parseUpdateUrlKey = "updateURL";
	public static final String parseDevClientKey = "YOUR_PARSE_DEV_CLIENT_KEY";
	public static final String parseProdClientKey = "YOUR_PARSE_PROD_CLIENT_KEY";
	public static final String parseDevApplicationId = "YOUR_PARSE_DEV_APPLICATION_ID";
	public static final String parseProdApplicationId = "YOUR_PARSE_PROD_APPLICATION_ID";
	public static final String parseClientKey = (isInDebug && IS_DEBUG_ON)?parseDevClientKey:parseProdClientKey;
	public static final String parseApplicationId = (isInDebug && IS_DEBUG_ON)?parseDevApplicationId:parseProdApplicationId;
	
	private static final String CRITTERCISM_PROD_APP_ID = "YOUR_CRITTERCISM_APP_ID";
	public static final String FLURRY_DEV_KEY = "YOUR_FLURRY_DEV_KEY";
	public static final String FLURRY_PROD_KEY = "YOUR_FLURRY_PROD_KEY";
	public static final String FLURRY_APP_KEY = (isInDebug && IS_DEBUG_ON)?FLURRY_DEV_KEY:FLURRY_PROD_KEY;
}
