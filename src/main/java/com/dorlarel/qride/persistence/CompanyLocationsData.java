/*
 * Keeps a local SQLite copy of one company's map locations fetched from a Parse backend, and
 * rebuilds them as SpecialLocation objects with icons scaled to the screen density.
 * initializeLocationsTable queries Parse in the background and passes the results to
 * insertRecords, which empties the table, saves each icon to an app file and stores that file's
 * name. updateRecords instead updates or inserts rows one at a time and reports through a
 * ResultReceiver. Both loaders finish by calling dataLoaded and, once every table reports updated,
 * stamping the database's last-update date. All database access holds BuildingsDatabase.sDataLock,
 * and the icon lookup that the readers run nests inside their own hold of it.
 */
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
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorlarel.qride.data.SpecialLocation;
import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.HydraLogger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyLocationsData extends DataLoaded {

	/**
	 * Name of the local SQLite table; the column-name constants below are also used as Parse field
	 * names when the loaders read each ParseObject.
	 */
	public static final String TABLE_NAME = "companylocations";

	public static final String LATITUDE = "locationLat";
	public static final String LONGITUDE = "locationLon";
	public static final String BUILDING = "building";
	public static final String FLOOR = "floor";
	public static final String COMMON_NAME = "CommonName";
	public static final String ICON = "icon";
	public static final String ICON_AVAILABLE = "iconAvailable";
	public static final String OBJECT_ID = "objectId";
	public static final String SQLITE_ID = "sqliteId";
	public static final String ACTIVE = "active";
	public static final String ROUTE_IDS = "routeIds";
	public static final String COMPANY_ID = "companyId";
	public static final String UPDATED_AT = "updatedAt";

	public static final String PARSE_LOCATIONS_TABLE = "Locations";

	private Context context;

	/**
	 * Static, so it is shared by every instance; only dataLoaded sets it, and nothing in this
	 * class sets it back to false.
	 */
	public static boolean dataLoaded = false;

	private static final String TAG = "CompanyLocationsData";

	public CompanyLocationsData(Context appContext) {
		context = appContext;
	}

	@Override
	public void onDataLoaded() {
	}

	/**
	 * Company whose locations are being loaded. initializeLocationsTable sets it before the query
	 * starts, and the callback's insertRecords reads it later, so a second call made before the
	 * first callback runs changes the id written for the first batch.
	 */
	String mCompanyId;

	@Override
	public void onDataFailed() {
	}

	public void initializeLocationsTable(String companyId) {

		mCompanyId = companyId;

		// Query our Company object and only return the Locations
		// for that Company
		ParseQuery<ParseObject> innerQuery = new ParseQuery<ParseObject>("Company");
		// The inner query picks the Company by id, and whereMatchesQuery limits Locations to rows
		// whose company pointer matches it; whereDoesNotExist then drops every location that has a
		// routeIds field.
		innerQuery.whereEqualTo("objectId", companyId);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(PARSE_LOCATIONS_TABLE);
		query.whereMatchesQuery("company", innerQuery);
		query.whereDoesNotExist(ROUTE_IDS);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> locationList, ParseException e) {
				if (e == null) {
					// Runs only when the background find succeeds; on error nothing is written and
					// the existing rows stay.
					insertRecords(locationList);
				} else {
					HydraLogger.d(TAG, "Error initializing database: " + e.getMessage());
					onDataFailed();
				}
			}
		});
	}

	private void dataLoaded() {
		// The flag is set before the hook runs, so code inside onDataLoaded already sees it as
		// true.
		CompanyLocationsData.dataLoaded = true;
		this.onDataLoaded();
	}

	public Bitmap getBitmapForLocation(SpecialLocation location) {
		byte[] imageByteArray = getImageForLocation(location);
		Bitmap image = null;
		if (imageByteArray != null) {
			// decodeByteArray returns null for bytes it cannot decode, so callers must handle a
			// null bitmap even when a file was read.
			image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		} else {
			// No icon bytes means no ICON name was stored or the file could not be read; the
			// location is printed to standard output and null is returned.
			System.out.println(location);
		}
		return image;
	}

	private byte[] getImageForLocation(SpecialLocation location) {
		byte[] iconBlob = null;

		BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(context);
		synchronized (BuildingsDatabase.sDataLock) {

			SQLiteDatabase db = buildingsDB.getReadableDatabase();

			String[] columns = { ICON };
			String selection = OBJECT_ID + " = ?";
			String[] selectionArgs = { location.getObjectId() };

			// If several rows share the object id, the loop keeps the last row's file; with no
			// match, null is returned.
			Cursor dbLocationCursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
			while (dbLocationCursor.moveToNext()) {
				// ICON holds the name of the icon file that insertRecords saved
				int iconColumn = dbLocationCursor.getColumnIndex(ICON);
				iconBlob = readIconFile(context, dbLocationCursor.getString(iconColumn));
			}
			// The database stays open: getAllLocations calls this while its own cursor reads it
			dbLocationCursor.close();
		}
		return iconBlob;
	}

	// Replaces all rows of the table with the given locations.
	private void insertRecords(List<ParseObject> locationList) {

		// Counts locations, even though the message says routes.
		HydraLogger.d(TAG, "Retrieved " + locationList.size() + " routes");
		// Iterate through the locations
		BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(context);
		// Every database method here locks this same object, so a delete and the inserts that
		// follow never interleave with a reader.
		synchronized (BuildingsDatabase.sDataLock) {
			SQLiteDatabase db = buildingsDB.getWritableDatabase();

			// With a null where-clause every row is removed, so the table then holds exactly this
			// batch; there is no transaction, so if an insert fails the rows already inserted stay
			// and the older rows are already gone.
			db.delete(TABLE_NAME, null, null);

			for (ParseObject currentLocation : locationList) {
				// Create variables from the current Parse object
				String locationObjectId = currentLocation.getObjectId();
				String locationCommonName = currentLocation.getString(COMMON_NAME);
				double locationLatitude = currentLocation.getDouble(LATITUDE);
				double locationLongitude = currentLocation.getDouble(LONGITUDE);
				JSONArray routeIdsJSONArray = currentLocation.getJSONArray(ROUTE_IDS);
				// String.valueOf on a null Date gives the text "null", so a location with no
				// update time is stored as that four-letter string.
				String locationUpdatedAt = String.valueOf(currentLocation.getUpdatedAt());

				ParseFile imageParseFile = (ParseFile) currentLocation.get("icon");
				// 1 when the location has an icon file on Parse, else 0; this flag decides whether
				// a download is attempted.
				int iconIsAvailable = (imageParseFile != null ? 1 : 0);

				// Create record:
				ContentValues locationData = new ContentValues();
				locationData.put(OBJECT_ID, locationObjectId);
				locationData.put(UPDATED_AT, locationUpdatedAt);
				locationData.put(COMMON_NAME, locationCommonName);
				locationData.put(LATITUDE, locationLatitude);
				locationData.put(LONGITUDE, locationLongitude);
				// When there is no route array, the routeIds column is left out of the insert
				// entirely.
				if (routeIdsJSONArray != null) {
					locationData.put(ROUTE_IDS, routeIdsJSONArray.toString());
				}
				locationData.put(ICON_AVAILABLE, iconIsAvailable);
				locationData.put(COMPANY_ID, mCompanyId);
				try {
					HydraLogger.i(TAG, "Inserted location: " + locationObjectId);
					if (iconIsAvailable == 1) {
						// Downloads or reuses the icon file and stores only its name; when the
						// download fails the name is null and ICON is stored as null.
						String filename = getImageFromParse(locationObjectId, imageParseFile, context);
						locationData.put(ICON, filename);
					}
					db.insertOrThrow(TABLE_NAME, null, locationData);
				} catch (SQLException e) {
					// On the first failed insert the loop stops, onDataFailed runs, and the
					// preference flag and update date below are skipped.
					db.close();
					HydraLogger.d(TAG, "Error initializing database: " + e.getMessage());
					onDataFailed();
					return;
				}
			}
			db.close();
		}

		// Reached only when every insert succeeded; commit writes the flag synchronously before
		// dataLoaded runs.
		SharedPreferences settings = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("routesInitKey", true);
		editor.commit();

		dataLoaded();
		// The last-update date is stamped only once BuildingsDatabase reports that every table it
		// tracks is updated.
		if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
			buildingsDB.setLastUpdatedDate();
		}

	}

	/**
	 * Returns the icon's Parse file name once that file exists in app storage, or null when the
	 * download fails, throws ParseException or returns no bytes.
	 */
	private String getImageFromParse(String locationObjectId, ParseFile imageParseFile, Context appContext) {
		boolean fileExists = false;
		String filename = null;
		String[] fileList = appContext.fileList();

		// A file already saved under the same name is reused and nothing is downloaded.
		for (int i = 0; i < fileList.length; i++)
			if (fileList[i].equals(imageParseFile.getName())) {
				fileExists = true;
			}

		if (fileExists) {
			filename = imageParseFile.getName();
		} else {
			try {
				// getData fetches the file synchronously, blocking the calling thread until the
				// bytes arrive or it throws.
				byte[] imageData = imageParseFile.getData();
				if ((imageData != null) && (imageData.length > 0)) {
					filename = imageParseFile.getName();
					try (FileOutputStream fos = appContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
						fos.write(imageData);
					} catch (Exception e) {
						e.printStackTrace();
						// No name for a file that wasn't written whole; a partial one would be taken
						// for the icon on the next load
						appContext.deleteFile(filename);
						filename = null;
					}
				} else {
					HydraLogger.i(TAG, "Error retrieving route image: companyId = " + locationObjectId + ", image size = " + (imageData == null ? 0 : imageData.length));
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return filename;
	}

	// Use when updating
	private void updateRecords(List<ParseObject> locationList, ResultReceiver rec) {

		// With an empty list nothing is written, but the loaded and success signals still go out
		// as they do after a full update.
		int count = locationList.size();
		HydraLogger.d(TAG, "Retrieved " + count + " updated floors");
		if (count == 0) {
			dataLoaded();
			BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(context);
			if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
				rec.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
				buildingsDB.setLastUpdatedDate();
			}
		} else {
			BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(context);
			synchronized (BuildingsDatabase.sDataLock) {

				SQLiteDatabase db = buildingsDB.getWritableDatabase();

				// Iterate through the locations
				for (ParseObject currentLocation : locationList) {

					// Create variables from the current Parse object
					String locationObjectId = currentLocation.getObjectId();
					boolean isActive = currentLocation.getBoolean(ACTIVE);
					int active = (isActive ? 1 : 0);
					String building = currentLocation.getString(BUILDING);
					String floor = currentLocation.getString(FLOOR);

					ParseFile imageParseFile = (ParseFile) currentLocation.get(ICON);
					int iconIsAvailable = (imageParseFile != null ? 1 : 0);

					byte[] imageByteArray = null;

					// Create record:
					ContentValues locationData = new ContentValues();
					locationData.put(OBJECT_ID, locationObjectId);
					locationData.put(ACTIVE, active);
					locationData.put(BUILDING, building);
					locationData.put(FLOOR, floor);
					// imageByteArray is always null here, so the update or insert first clears
					// ICON; only an active location with an icon gets bytes written back
					// afterwards.
					locationData.put(ICON, imageByteArray);
					locationData.put(ICON_AVAILABLE, iconIsAvailable);

					// Check if record already exists
					String selection = OBJECT_ID + " = ?";
					String[] selectionArgs = { locationObjectId };
					// A row with this object id means update, otherwise insert; this cursor is
					// never closed in this loop.
					Cursor dbLocationCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
					if (dbLocationCursor.moveToNext()) {
						db.update(TABLE_NAME, locationData, selection, selectionArgs);
					} else {
						// If record doesn't exist
						try {
							// A failed insert closes the database, sends an error and returns,
							// skipping dataLoaded and any success message.
							db.insertOrThrow(TABLE_NAME, null, locationData);
						} catch (SQLException e) {
							db.close();
							HydraLogger.d(TAG, "Error updating database: " + e.getMessage());
							rec.send(DataService.STATUS_DATA_UPDATE_ERROR, Bundle.EMPTY);

							return;
						}
					}

					if (isActive && iconIsAvailable == 1) {
						try {
							updateRecordWithLocationImageFromParse(locationObjectId, imageParseFile, db);
						} catch (ParseException e) {
							// A failed icon download sends an error but the loop continues, so the
							// receiver can get this error and later the success result as well.
							rec.send(DataService.STATUS_DATA_UPDATE_ERROR, Bundle.EMPTY);
						}
					}
				}
				db.close();
			}

			dataLoaded();
			if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
				rec.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
				buildingsDB.setLastUpdatedDate();
			}
		}
	}

	/**
	 * Downloads the icon synchronously; empty or missing data is only logged and leaves ICON as
	 * the update set it.
	 */
	private void updateRecordWithLocationImageFromParse(String locationObjectId, ParseFile imageParseFile, SQLiteDatabase db) throws ParseException {
		byte[] imageData = imageParseFile.getData();
		if ((imageData != null) && (imageData.length > 0)) {
			updateIconForLocation(locationObjectId, imageData, db);
		} else {
			HydraLogger.i(TAG, "Error retrieving location image: objectId = " + locationObjectId + ", image size = " + (imageData == null ? 0 : imageData.length));
		}
	}

	/**
	 * Writes the raw icon bytes into the ICON column of the row with this id; returns true when at
	 * least one row changed and false when none matched or imageData is null.
	 */
	private boolean updateIconForLocation(String objectId, byte[] imageData, SQLiteDatabase db) {
		boolean updatedImage = false;
		if (imageData != null) {
			ContentValues locationData = new ContentValues();
			locationData.put(ICON, imageData);
			String selection = OBJECT_ID + " = ?";
			String[] selectionArgs = { objectId };

			int numRowsUpdated = db.update(TABLE_NAME, locationData, selection, selectionArgs);
			if (numRowsUpdated > 0) {
				HydraLogger.i(TAG, "Updated location image:  " + objectId);
				updatedImage = true;
			} else {
				HydraLogger.i(TAG, "Error updating route image:" + objectId);
			}
		}
		return updatedImage;
	}

	public ArrayList<SpecialLocation> getAllLocations(Context appContext) {

		ArrayList<SpecialLocation> locations = new ArrayList<SpecialLocation>();
		BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(appContext);

		synchronized (BuildingsDatabase.sDataLock) {

			SQLiteDatabase db = buildingsDB.getReadableDatabase();

			// ICON holds the saved icon's file name, which is passed to SpecialLocation and also
			// read again by getBitmapForLocation.
			String[] columns = { OBJECT_ID, LATITUDE, LONGITUDE, COMMON_NAME, ROUTE_IDS, ICON };
			String selection = null;

			// Get all locations
			Cursor dbLocationCursor = db.query(TABLE_NAME, columns, selection, null, null, null, null);
			while (dbLocationCursor.moveToNext()) {
				int idColumn = dbLocationCursor.getColumnIndex(OBJECT_ID);
				String objectId = dbLocationCursor.getString(idColumn);
				int latColumn = dbLocationCursor.getColumnIndex(LATITUDE);
				double latitude = dbLocationCursor.getDouble(latColumn);
				int lonColumn = dbLocationCursor.getColumnIndex(LONGITUDE);
				double longitude = dbLocationCursor.getDouble(lonColumn);
				int nameColumn = dbLocationCursor.getColumnIndex(COMMON_NAME);
				String name = dbLocationCursor.getString(nameColumn);
				int routeIdsColumn = dbLocationCursor.getColumnIndex(ROUTE_IDS);
				String routeIds = dbLocationCursor.getString(routeIdsColumn);
				int iconColumn = dbLocationCursor.getColumnIndex(ICON);
				String filename = dbLocationCursor.getString(iconColumn);

				ArrayList<String> routeIdsList = new ArrayList<String>();
				if (routeIds != null) {
					JSONArray routeIdsJSONArray;
					try {
						// A string that fails to parse is caught and logged, and the location gets
						// an empty route list.
						routeIdsJSONArray = new JSONArray(routeIds);
						int numRouteIds = routeIdsJSONArray.length();
						for (int i = 0; i < numRouteIds; i++) {
							routeIdsList.add(routeIdsJSONArray.get(i).toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				SpecialLocation location = new SpecialLocation(new LatLng(latitude, longitude), name, objectId, routeIdsList, filename, appContext);

				// Scale the icon to the screen density
				DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
				// This lookup locks sDataLock again on the same thread; Java monitors are
				// reentrant, so it does not block on the hold taken above.
				Bitmap bitmapOrg = getBitmapForLocation(location);
				if (bitmapOrg != null) {
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					// Both axes use the same factor, so the aspect ratio is kept: with a
					// scaledDensity of 2.0, a 24 by 24 icon becomes 48 by 48.
					float scaleWidth = metrics.scaledDensity;
					float scaleHeight = metrics.scaledDensity;

					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(scaleWidth, scaleHeight);
					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
					location.setLocationBitmap(resizedBitmap);
				}
				locations.add(location);
			}
			dbLocationCursor.close();
			// The database is closed only after the loop, because each row's icon lookup reads it
			// while this cursor is still open.
			db.close();
		}

		return locations;
	}

	/**
	 * Same as the single-argument version, except that only rows whose companyId is in the given
	 * list are returned.
	 */
	public ArrayList<SpecialLocation> getAllLocations(Context appContext, String companyIdsArray) {

		ArrayList<SpecialLocation> locations = new ArrayList<SpecialLocation>();
		BuildingsDatabase buildingsDB = BuildingsDatabase.getInstance(appContext);

		synchronized (BuildingsDatabase.sDataLock) {

			SQLiteDatabase db = buildingsDB.getReadableDatabase();

			String[] columns = { OBJECT_ID, LATITUDE, LONGITUDE, COMMON_NAME, ROUTE_IDS, ICON };
			// The string is inserted into the SQL as written, so it must already be a
			// comma-separated list of quoted literals: passing 'c1','c2' yields companyId IN
			// ('c1','c2'). An empty string makes the SQL invalid.
			String selection = COMPANY_ID + " IN (" + companyIdsArray + ")";

			// Get all locations for the company ids in this list
			Cursor dbLocationCursor = db.query(TABLE_NAME, columns, selection, null, null, null, null);
			while (dbLocationCursor.moveToNext()) {
				int idColumn = dbLocationCursor.getColumnIndex(OBJECT_ID);
				String objectId = dbLocationCursor.getString(idColumn);
				int latColumn = dbLocationCursor.getColumnIndex(LATITUDE);
				double latitude = dbLocationCursor.getDouble(latColumn);
				int lonColumn = dbLocationCursor.getColumnIndex(LONGITUDE);
				double longitude = dbLocationCursor.getDouble(lonColumn);
				int nameColumn = dbLocationCursor.getColumnIndex(COMMON_NAME);
				String name = dbLocationCursor.getString(nameColumn);
				int routeIdsColumn = dbLocationCursor.getColumnIndex(ROUTE_IDS);
				String routeIds = dbLocationCursor.getString(routeIdsColumn);
				int iconColumn = dbLocationCursor.getColumnIndex(ICON);
				String filename = dbLocationCursor.getString(iconColumn);

				ArrayList<String> routeIdsList = new ArrayList<String>();
				if (routeIds != null) {
					JSONArray routeIdsJSONArray;
					try {
						routeIdsJSONArray = new JSONArray(routeIds);
						int numRouteIds = routeIdsJSONArray.length();
						for (int i = 0; i < numRouteIds; i++) {
							routeIdsList.add(routeIdsJSONArray.get(i).toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				SpecialLocation location = new SpecialLocation(new LatLng(latitude, longitude), name, objectId, routeIdsList, filename, appContext);

				// Scale the icon to the screen density
				DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
				// Nested lock on the same thread, as in the version above, so the icon read does
				// not wait on this method's own hold.
				Bitmap bitmapOrg = getBitmapForLocation(location);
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
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
					location.setLocationBitmap(resizedBitmap);
				}
				locations.add(location);
			}
			dbLocationCursor.close();
			db.close();
		}

		return locations;
	}

}
