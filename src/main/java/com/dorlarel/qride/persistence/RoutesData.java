package com.dorlarel.qride.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.HydraLogger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for table loaders. onDataLoaded and onDataFailed are empty here, so hooks only run
 * when a subclass overrides them.
 */
public class RoutesData extends DataLoaded {
    
	private static final String TAG = "RoutesData";
	
	private Context context;
	/**
	 * Static, so it is shared by every RoutesData instance. Any instance that finishes loading
	 * sets it for all of them, and nothing in this class resets it.
	 */
	public static boolean dataLoaded = false;
    
    public static final String TABLE_NAME = "routes";
    public static final String SQLITE_ID = "sqliteId";
    public static final String OBJECT_ID = "objectId";
    public static final String PARSE_ROUTES_TABLE = "Route";
    public static final String ROUTE_ID = "routeId";
    public static final String ROUTE_COLOR_HEX= "routeColorHex";
    public static final String COMPANY_ID = "companyId";
    public static final String UPDATED_AT = "updatedAt";
    public static final String ROUTE_ICON = "routeIcon";
    public static final String ACTIVE = "active";
    /**
     * The constant is named for route icons, but the SQLite column it names is floorplanAvailable.
     * It holds 1 when the Parse row had an icon file and 0 otherwise.
     */
    public static final String ROUTE_ICON_AVAILABLE = "floorplanAvailable";
    
    private String mCompanyId = null;
    
    public RoutesData(Context context) {
    	this.context = context;
    }
    
    /**
     * Fetches every Parse route for companyId, ordered by routeId, and rebuilds the local table
     * from the result. The receiver gets 4 on a query failure.
     */
    public void initializeRoutesTable(final ResultReceiver receiver, String companyId) {
    	mCompanyId = companyId;
    	ParseQuery<ParseObject> routeQuery = new ParseQuery<ParseObject>(PARSE_ROUTES_TABLE);
		routeQuery.whereEqualTo(COMPANY_ID, companyId);
		routeQuery.orderByAscending(ROUTE_ID);
		routeQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				
				if (e == null) {
					// insertRecords starts its own thread, so the SQLite writes and icon downloads
					// happen off this callback.
					insertRecords(objects, receiver);
				} else {
					HydraLogger.d(TAG, "Error initializing database: " + e.getMessage());
					receiver.send(DataService.STATUS_DATA_INIT_ERROR, Bundle.EMPTY);
				}
			}
		});
    }
    
    @Override
    public void onDataLoaded() {
    	// Override in subclasses
	}
    
    @Override
    public void onDataFailed() {
    	// Override in subclasses
	}
    
    /**
     * Returns the bytes of the icon file named in ROUTE_ICON of the row whose objectId equals
     * route.getRouteId(). It returns null when no row or file matches, and the last row wins if
     * several match.
     */
    private byte[] getImageForRoute(Route route) {
    	byte[] icon = null;
    	
        BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);        
        // Holding sDataLock keeps this read from running alongside the delete-and-reinsert in
        // insertRecords.
        synchronized (BuildingsDatabase.sDataLock) {
	    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        
	        //Define a projection that specifies which columns from the database
	        // you will actually use after this query.
	        String[] projection = {
	            ROUTE_ICON
	            };
	
	        // Filter results 
	        String selection = OBJECT_ID + " = ?";
	        String[] selectionArgs = { route.getRouteId() };
	
	        Cursor c = db.query(
	        		TABLE_NAME,  // The table to query
	        		projection,               // The columns to return
	        		selection,                // The columns for the WHERE clause
	        		selectionArgs,            // The values for the WHERE clause
	        		null,                     // don't group the rows
	        		null,                     // don't filter by row groups
	        		null                 // The sort order
	        		);
	        
	        // ROUTE_ICON holds the name of the icon file that insertRecords saved
	        while (c.moveToNext()) {
	        	icon = readIconFile(context, c.getString(
	        			c.getColumnIndex(ROUTE_ICON)
	        			));
	        }
	        
	        // The database stays open: getAllRoutes calls this while its own cursor reads it
	        c.close();
        }
        return icon;
    }
    
    
    /**
     * Replaces the whole routes table with the given objects on a new thread. If an insert throws,
     * rows written before it stay, the receiver gets 4, and the prefs flag and data-loaded state
     * are left untouched.
     */
    private void insertRecords(final List<ParseObject> objects, final ResultReceiver receiver) {
		HydraLogger.d(TAG, "Retrieved " + objects.size() + " routes");
		
		Thread t = new Thread () {
    		public void run () {
    	    	SQLiteDatabase db = null;
    	    	ContentValues values = null;
    			String objectIDValue = null;
    			String colorHex = null;
    			String companyIDValue = null;
    			String updatedAtValue = null;
    			String routeIDValue = null;
    			int iconAvailableValue = 0;
    			
    			BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);
    	        
    	        synchronized (BuildingsDatabase.sDataLock) {
		
    				db = databaseHelper.getWritableDatabase();
    				// The table is cleared first so it mirrors the latest query result exactly,
    				// with no leftover routes from earlier loads.
    				db.delete(TABLE_NAME, null, null);
        			
        			 for(ParseObject route : objects) {
        				 objectIDValue = route.getObjectId();
        				 colorHex = route.getString(ROUTE_COLOR_HEX);
        				 companyIDValue = route.getString(COMPANY_ID);
        				 updatedAtValue = String.valueOf(route.getUpdatedAt());
        				 routeIDValue = route.getString(ROUTE_ID);
        				 ParseFile parseIconFile = (ParseFile)route.get(ROUTE_ICON);
        				 iconAvailableValue = (parseIconFile != null) ? 1 : 0;
        				
        				 // Create a new map of values, where column names are the keys
        				 values = new ContentValues();
        				 values.put(OBJECT_ID, objectIDValue);
        				 values.put(ROUTE_COLOR_HEX, colorHex);
        				 values.put(COMPANY_ID, companyIDValue);
        				 values.put(UPDATED_AT, updatedAtValue);
        				 values.put(ROUTE_ID, routeIDValue);
        				 values.put(ROUTE_ICON_AVAILABLE, iconAvailableValue);
        				 
        				 try {
        					 
        					 if (iconAvailableValue == 1) {
        						 // This can download the file and block, which is acceptable only
        						 // because it runs on the worker thread. A null return stores null
        						 // in ROUTE_ICON.
        						 String filename = getImageFromParse(companyIDValue, routeIDValue, parseIconFile, context);
        						 values.put(ROUTE_ICON, filename);
        					 }

        					 addRecord(values, db);
        					 HydraLogger.i(TAG, "Inserted route: " + routeIDValue + " " + companyIDValue);
        					 
        				 } catch (SQLException se) {
        					 db.close();
        					 HydraLogger.d(TAG, "Error initializing database: " + se.getMessage());
     						receiver.send(DataService.STATUS_DATA_INIT_ERROR, Bundle.EMPTY);
        					 return;
        				 }		
        			 }
        			db.close();
    	        }
    			
    			// routesInitKey is written only after every row was inserted, so a partial load
    			// never marks the table as initialized.
    			SharedPreferences sharedPrefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			editor.putBoolean("routesInitKey", true);
    			editor.commit();
    			
    			 dataLoaded();
        		
        		 // Check if the other data tables have been initialized and if so call the receiver
        		if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
        			 receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
        			 // Keep track of last time data was updated
        			 databaseHelper.setLastUpdatedDate();
        		 }
        	  }
        };
        t.start();
	}
    
    /**
     * Uses CONFLICT_REPLACE, so if the schema declares a unique key, a duplicate in the batch
     * replaces the earlier row instead of failing the load.
     */
    private void addRecord(ContentValues values, SQLiteDatabase db) {
    
    	// Insert the new row, replacing any conflicting row
    	db.insertWithOnConflict(
    		TABLE_NAME,
    		null,
    		values,
    		SQLiteDatabase.CONFLICT_REPLACE
    	);
    	
    }

	/**
	 * Upserts each changed row by objectId on the calling thread. An insert failure sends 5 and
	 * returns. An empty list still counts as loaded and can trigger code 3.
	 */
	private void updateRecords(List<ParseObject> results, ResultReceiver receiver) {
		int numUpdates = results.size();
		HydraLogger.d(TAG, "Retrieved " + numUpdates + " updated floors");
		
		if (numUpdates == 0) {
			dataLoaded(); 
			// Check if the other data tables have been initialized and if so call the receiver
			BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);
			if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
				 receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
				 // Keep track of last time data was updated
				 databaseHelper.setLastUpdatedDate();
			 }
			
		} else {
		
	    	SQLiteDatabase db = null;
	    	ContentValues values = null;
			String objectID = null;
			boolean active;
			int activeValue = 0;
			int iconAvailableValue = 0;
			byte[] byteIcon = null;
			BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);
	        
	        synchronized (BuildingsDatabase.sDataLock) {
	
				db = databaseHelper.getWritableDatabase();
	
	    		for (ParseObject route : results) {
    				objectID = route.getObjectId();
    				active = route.getBoolean(RoutesData.ACTIVE);
    				activeValue = (active) ? 1 : 0;
    				ParseFile parseIconFile = (ParseFile) route.get(RoutesData.ROUTE_ICON);
    				iconAvailableValue = (parseIconFile != null) ? 1 : 0;
    				
    				 // Create a new map of values, where column names are the keys
    				 values = new ContentValues();
    				 values.put(OBJECT_ID, objectID);
    				 values.put(ACTIVE, activeValue);
    				 values.put(ROUTE_ICON, byteIcon);
    				 values.put(ROUTE_ICON_AVAILABLE, iconAvailableValue);
    				
    				 // Define 'where' part of query. 
    				 String selection = OBJECT_ID + " = ?";	
    				 String[] selectionArgs = { objectID };
    				
    				// Check if row exists
    				 Cursor c = db.query(
    						 	TABLE_NAME,  // The table to query
    						 	null,               // The columns to return                            
    						 	selection,                // The columns for the WHERE clause
    						 	selectionArgs,            // The values for the WHERE clause
    						 	null,                     // don't group the rows
    						 	null,                     // don't filter by row groups
    						 	null                 // The sort order
    						 );
    				 
    				 
    				// If row exists, update, else insert
    				 if (c.moveToNext()) {
    					 db.update(
    						TABLE_NAME,
    						values,
    						selection,
    						selectionArgs
    						);
    				 } else {
    					 try {
    						 db.insertOrThrow(
 								TABLE_NAME,
 								null,
 								values);
    					 } catch (SQLException se) {
    						 db.close();
    						HydraLogger.d(TAG, "Error updating database: " + se.getMessage());
    						receiver.send(
    								DataService.STATUS_DATA_UPDATE_ERROR, Bundle.EMPTY);
    						return;
    					}
    				
    			 }
    		}
	        db.close();
	        }
    		
    		dataLoaded();
    		
    		// Check if the other data tables have been initialized and if so call the receiver
    		if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
    			 receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
    			 // Keep track of last time data was updated
    			 databaseHelper.setLastUpdatedDate();
    		 }
		}
	}
	
	
	private void dataLoaded() {
		dataLoaded = true;
		onDataLoaded();
	}

			
	/**
	 * Returns the local file name for the icon, downloading it only when no app-private file with
	 * that name exists yet. Example: icon.png already in fileList() returns "icon.png" with no
	 * network call. It returns null when the download or the write fails, or the download comes
	 * back empty.
	 */
	private String getImageFromParse(String companyId, String routeId, 
			ParseFile parseFile, Context context) {
		
		// Does a file with this name exist?
		boolean bFileExists = false;
		
		// Get all files
		String[] files = context.fileList();
		
		// Does a file with this name exist?
		for(int x=0;x<files.length;x++)
		{
			if(files[x].equals(parseFile.getName()))
			{
				bFileExists = true;
			}
		}

		if (bFileExists) {
			return parseFile.getName();
		} else {
			byte[] data;
			try {
				// This is a blocking download, so callers must not be on the main thread.
				data = parseFile.getData();
				if ((data != null) && (data.length > 0)) {
					 String filename = parseFile.getName();
					
					 // File didn't exist so create it in the phone
					 try (FileOutputStream iconStream = context.openFileOutput(filename,  Context.MODE_PRIVATE)) {
						iconStream.write(data);
					} catch (Exception e) {
						e.printStackTrace();
						// A partial file would be taken for the icon on the next load
						context.deleteFile(filename);
						return null;
					}
					return parseFile.getName();
				} else {
					 HydraLogger.i(TAG, "Error retrieving route image: companyId = " + 
							 companyId + ", routeid = " + routeId + ", image size = " + 
							 (data == null ? 0 : data.length));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
    /**
     * Return routes from the database
     * @param context
     * @return
     */
    public ArrayList<Route> getAllRoutes(Context context) {
    	// Initialize our route array
    	ArrayList<Route> routes = new ArrayList<Route>();
    	String routeId = null;
    	String routeName = null;
    	String iconName = null;
    	String colorHex = null;
    	
    	// Per-route on/off flags live in qride_prefs, keyed by the route's routeId column value.
    	SharedPreferences preferences = context.getSharedPreferences("qride_prefs", Context.MODE_PRIVATE);
    	
    	BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);
        synchronized (BuildingsDatabase.sDataLock) {
	    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        
	        //Define a projection that specifies which columns from the database
	        // you will actually use after this query.
	        String[] projection = {       
	            ROUTE_ID,
	            OBJECT_ID,
	            ROUTE_ICON,
	            ROUTE_COLOR_HEX
	            };
	
	        // No filter, return all rows
	        String selection = null;
	
	        Cursor c = db.query(
	        		TABLE_NAME,  // The table to query
	        		projection,               // The columns to return
	        		selection,                // The columns for the WHERE clause
	        		null,                     // The values for the WHERE clause
	        		null,                     // don't group the rows
	        		null,                     // don't filter by row groups
	        		null                 // The sort order
	        		);
	        
	        while (c.moveToNext()) {
	        	// Route's id comes from the objectId column, and its name comes from the routeId
	        	// column.
	        	routeId = c.getString(
	        			c.getColumnIndex(OBJECT_ID)
	        			);
	        	
	        	routeName = c.getString(
	        			c.getColumnIndex(ROUTE_ID)
	        			);
	        	
	        	iconName = c.getString(
	        			c.getColumnIndex(ROUTE_ICON)
	        			);
	        	
	        	colorHex = c.getString(
	        			c.getColumnIndex(ROUTE_COLOR_HEX)
	        			);
	        	
	        	// A missing preference counts as enabled. Only the exact string "true" enables the
	        	// route, so any other stored value disables it.
	        	boolean routeEnabled = preferences.getString(routeName, "true").equals("true");
	        	
	        	Route route = new Route(routeId, routeName, iconName, routeEnabled, context, colorHex);
	        	
	        	// Resize the route icons so they fit on the google map
	    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    		
	    		// This takes sDataLock again while already holding it. Java monitors are
	    		// reentrant, so the nested lock does not deadlock.
	    		Bitmap bitmapOrg = getBitmapForRoute(route);
	    		
	    		// If we were able to pull a bitmap from the route, resize it and set its drawable
	    		if (bitmapOrg != null) {
	    			int width = bitmapOrg.getWidth();
		            int height = bitmapOrg.getHeight();
		            // The icon is scaled by scaledDensity on both axes. Example: a 32x32 icon at
		            // scaledDensity 2.0 becomes 64x64.
		            float scaleWidth = metrics.scaledDensity;
		            float scaleHeight = metrics.scaledDensity;
		            // create a matrix for the manipulation
		            Matrix matrix = new Matrix();
		            // resize the bit map
		            matrix.postScale(scaleWidth, scaleHeight);
		            // recreate the new Bitmap
		            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, 
		            						matrix, true);
		            Drawable d = new BitmapDrawable(context.getResources(), resizedBitmap);
	    		
		            route.setRouteDrawable(d);
	    		}
		            // Routes with no decodable icon are still returned, just without a drawable.
		            routes.add(route);
	    		}
	
	        c.close();
	        db.close();
	        return routes;
        }
    }
    
    /**
     * Return routes from the database based on the companyIds
     * @param context
     * @param idList The companyIds we want to filter by
     * @return
     */
    public ArrayList<Route> getAllRoutes(Context context, String idList) {
    	// Initialize our route array
    	ArrayList<Route> routes = new ArrayList<Route>();
    	String routeId = null;
    	String routeName = null;
    	String iconName = null;
    	String colorHex = null;
    	
    	SharedPreferences preferences = context.getSharedPreferences("qride_prefs", Context.MODE_PRIVATE);
    	
    	BuildingsDatabase databaseHelper = BuildingsDatabase.getInstance(context);
        synchronized (BuildingsDatabase.sDataLock) {
	    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        
	        //Define a projection that specifies which columns from the database
	        // you will actually use after this query.
	        String[] projection = {       
	            ROUTE_ID,
	            OBJECT_ID,
	            ROUTE_ICON,
	            ROUTE_COLOR_HEX
	            };
	
	        // Filter results 
	        // Each companyId in the list is bound as a separate argument.
	        String[] selectionArgs = splitIdList(idList);
	        StringBuilder placeholders = new StringBuilder();
	        for (int i = 0; i < selectionArgs.length; i++) {
	        	if (i > 0) {
	        		placeholders.append(',');
	        	}
	        	placeholders.append('?');
	        }
	        String selection = null;
	        // With an empty or null idList there are no placeholders, so this becomes "IN ()" with
	        // no arguments.
	        selection = COMPANY_ID + " IN (" + placeholders + ")";
	
	        Cursor c = db.query(
	        		TABLE_NAME,  // The table to query
	        		projection,               // The columns to return
	        		selection,                // The columns for the WHERE clause
	        		selectionArgs,            // The values for the WHERE clause
	        		null,                     // don't group the rows
	        		null,                     // don't filter by row groups
	        		null                 // The sort order
	        		);
	        
	        while (c.moveToNext()) {
	        	routeId = c.getString(
	        			c.getColumnIndex(OBJECT_ID)
	        			);
	        	
	        	routeName = c.getString(
	        			c.getColumnIndex(ROUTE_ID)
	        			);
	        	
	        	iconName = c.getString(
	        			c.getColumnIndex(ROUTE_ICON)
	        			);
	        	colorHex = c.getString(
	        			c.getColumnIndex(ROUTE_COLOR_HEX)
	        			);
	        	boolean routeEnabled = preferences.getString(routeName, "true").equals("true");
	        	
	        	Route route = new Route(routeId, routeName, iconName, routeEnabled, context, colorHex);
	        	
	        	// Resize the route icons so they fit on the google map
	    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    		
	    		Bitmap bitmapOrg = getBitmapForRoute(route);
	    		
	    		// If we were able to pull a bitmap from the route, resize it and set its drawable
	    		if (bitmapOrg != null) {
	    			int width = bitmapOrg.getWidth();
		            int height = bitmapOrg.getHeight();
		            float scaleWidth = metrics.scaledDensity;
		            float scaleHeight = metrics.scaledDensity;
		            // create a matrix for the manipulation
		            Matrix matrix = new Matrix();
		            // resize the bit map
		            matrix.postScale(scaleWidth, scaleHeight);
		            // recreate the new Bitmap
		            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, 
		            						matrix, true);
		            Drawable d = new BitmapDrawable(context.getResources(), resizedBitmap);
	    		
		            route.setRouteDrawable(d);
	    		}
		            routes.add(route);
	    		}
	
	        c.close();
	        db.close();
	        return routes;
        }
    }
    
    /**
     * Splits on commas and trims each part. One matching pair of surrounding single or double
     * quotes is stripped, and doubled quotes inside are collapsed. Example: " 'a', 'b''c' ,d"
     * gives ["a", "b'c", "d"]. A part shorter than two characters is kept as it is, and null or
     * blank input gives an empty array.
     */
    private static String[] splitIdList(String idList) {
    	if (idList == null || idList.trim().length() == 0) {
    		return new String[0];
    	}
    	String[] parts = idList.split(",");
    	String[] ids = new String[parts.length];
    	for (int i = 0; i < parts.length; i++) {
    		String id = parts[i].trim();
    		if (id.length() >= 2 && id.charAt(0) == '\'' && id.charAt(id.length() - 1) == '\'') {
    			id = id.substring(1, id.length() - 1).replace("''", "'");
    		} else if (id.length() >= 2 && id.charAt(0) == '"' && id.charAt(id.length() - 1) == '"') {
    			id = id.substring(1, id.length() - 1).replace("\"\"", "\"");
    		}
    		ids[i] = id;
    	}
    	return ids;
    }
    
    /**
     * Returns null when there is no stored icon or when BitmapFactory cannot decode the bytes.
     */
    public Bitmap getBitmapForRoute (Route route) {
   
        byte[] routeImage = getImageForRoute(route);
        Bitmap locationBitmap = null;
        if (routeImage != null) {
                 locationBitmap = BitmapFactory.decodeByteArray(routeImage, 0, routeImage.length);
        } else {
                 System.out.println(route);
        }
       
        return locationBitmap;
}

	

}
