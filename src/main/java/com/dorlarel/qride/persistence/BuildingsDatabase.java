package com.dorlarel.qride.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * One helper for buildings.db, which holds the routes, locations and companylocations tables. It
 * also keeps the last-updated time in the "sharedPrefs" preferences.
 */
public class BuildingsDatabase extends SQLiteOpenHelper  {
	
	private static BuildingsDatabase mInstance = null;
	
	/**
     * Database name. This is the filename.
     */
	private static final String DATABASE_NAME = "buildings.db";
	
	/**
     * Database version used to handle upgrades.
     */
   private static final int DATABASE_VERSION = 2;
   
   /**
    * Shared lock object.
    */
   public static final Object[] sDataLock = new Object[0];
   /**
    * This is always the application context, set by getInstance, so holding it does not keep an
    * Activity alive.
    */
   private Context context;
   
   /**
    * Get instance of BuildingsDatabase.
    * @param context Context
    * @return Singleton BuildingsDatabase object.
    */
	public static BuildingsDatabase getInstance(Context context) {
		// If we don't have an instance, create one.
		if (mInstance == null) {
			// Make sure we use application context instead of incoming context.
			mInstance = new BuildingsDatabase(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
     * Constructor.
     * @param context Context for database creation.
     */
	private BuildingsDatabase(Context context) {
        // Create the database
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

	/**
	 * Each table is dropped before it is created, so this method also serves as a full rebuild
	 * from onUpgrade, and any existing rows are lost.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
    	// Recreate the tables.
        db.execSQL("DROP TABLE IF EXISTS routes");
        db.execSQL("CREATE TABLE IF NOT EXISTS routes(sqliteId INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"objectId TEXT,active INTEGER,updatedAt TEXT," +
        		"companyId TEXT,routeId TEXT,routeColorHex TEXT," +
        		"routeIcon TEXT,floorplanAvailable INTEGER)");
        db.execSQL("DROP TABLE IF EXISTS locations");
        db.execSQL("CREATE TABLE IF NOT EXISTS locations(sqliteId INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"objectId TEXT,active INTEGER,updatedAt TEXT," +
        		"routeIds TEXT,CommonName TEXT,locationLon INTEGER," +
        		"locationLat INTEGER,icon TEXT,iconAvailable INTEGER,companyId Text)");
        db.execSQL("DROP TABLE IF EXISTS companylocations");
        db.execSQL("CREATE TABLE IF NOT EXISTS companylocations(sqliteId INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"objectId TEXT,active INTEGER,updatedAt TEXT," +
        		"routeIds TEXT,CommonName TEXT,locationLon INTEGER," +
        		"locationLat INTEGER,icon TEXT,iconAvailable INTEGER,companyId Text)");
    }
	
	/**
	 * Called if version of database changes. Recreates the tables when upgrading to version 3.
	 * @param db SQLiteDatabase to upgrade.
	 * @param oldVersion Old version of the database.
	 * @param newVersion Version of the database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// If upgrading to 3 from pre 3 versions...
		if (oldVersion < 3 && newVersion == 3) {
			// Get shared preferences.
			SharedPreferences sp = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
			// Get Editor
			SharedPreferences.Editor prefEditor = sp.edit();
			// Record the version being upgraded to, then recreate the tables.
			prefEditor.putInt("upgradingToVersion", newVersion).commit();
			// This runs only for an upgrade that ends at version 3. Other version changes leave
			// the tables as they are.
			onCreate(db);

		}
	}
	
	
		public void setLastUpdatedDate() {

		// Get shared preferences.
		SharedPreferences sp = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
		/*
		 * Get this run calendar. It is stored as the time the data was last updated.
		 */
		Calendar thisRunCalendar = Calendar.getInstance();
		// Save the data.
		SharedPreferences.Editor editor = sp.edit();
		// Calendar.MONTH is zero-based (January is 0). It is stored as is, and getLastUpdatedDate
		// passes it straight back to Calendar.set, so no adjustment is needed.
		editor.putInt("lastUpdatedMonth", thisRunCalendar.get(Calendar.MONTH));
		editor.putInt("lastUpdatedDay", thisRunCalendar.get(Calendar.DAY_OF_MONTH));
		editor.putInt("lastUpdatedYear", thisRunCalendar.get(Calendar.YEAR));
		editor.putInt("lastUpdatedHours", thisRunCalendar.get(Calendar.HOUR_OF_DAY));
		editor.putInt("lastUpdatedMinutes", thisRunCalendar.get(Calendar.MINUTE));
		editor.putInt("lastUpdatedSeconds", thisRunCalendar.get(Calendar.SECOND));
		editor.commit();		
		
	}

	/**
	 * The first call records the current time, so it returns about "now", never a date built from
	 * the zero defaults.
	 */
	public Date getLastUpdatedDate() {
		// Get shared preferences.
		SharedPreferences sp = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
		/*
		 * Get the first update flag.
		 */
        boolean firstUpdate = sp.getBoolean("firstUpdate", true);
        /*
         * If this is a first update then set the last updated date right away.
         */
        if (firstUpdate) {
        	// Set the last updated date right now.
        	setLastUpdatedDate();
        	// Set the first update false forever.
		    SharedPreferences.Editor editor = sp.edit(); // Save the data.
		    editor.putBoolean("firstUpdate", false);
		    editor.commit();
        }
		// Get the last updated calendar fields.
		int lastUpdatedMonth = sp.getInt("lastUpdatedMonth", 0);
		int lastUpdatedDay = sp.getInt("lastUpdatedDay", 0);
		int lastUpdatedYear = sp.getInt("lastUpdatedYear", 0); 
		int lastUpdatedHours = sp.getInt("lastUpdatedHours", 0);
		int lastUpdatedMinutes = sp.getInt("lastUpdatedMinutes", 0);
		int lastUpdatedSeconds = sp.getInt("lastUpdatedSeconds", 0);
		// Create an instance of calendar, set it to the last time the date was set.
		Calendar lastRunCalendar = Calendar.getInstance(); 
		// Milliseconds are not stored, and set leaves the current millisecond field in place, so
		// the result is accurate only to the second.
		lastRunCalendar.set(lastUpdatedYear, lastUpdatedMonth, lastUpdatedDay, 
				lastUpdatedHours, lastUpdatedMinutes, lastUpdatedSeconds);
		/*
	     * Return the last updated date.
	     */
		return new Date(lastRunCalendar.getTimeInMillis());

	}
	
	/**
	 * This is true only once all three data holders report that their data is loaded.
	 */
	public static boolean allTablesHaveBeenUpdated () {
		return (RoutesData.dataLoaded && 
				LocationsData.dataLoaded &&
				CompanyLocationsData.dataLoaded);
	}
}
